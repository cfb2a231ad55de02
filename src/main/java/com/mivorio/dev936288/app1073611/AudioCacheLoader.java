/*
 * Reads the cache file named by the intent, registers its map with AudioCacheService under that
 * name, and reports the outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file FILENAME of the app's files folder and registers its map under that name. */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev936288.app1073611.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String reply;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        // The file name and the merge-and-delete flag, false when absent, are echoed back so the
        // receiver can tell which request finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
