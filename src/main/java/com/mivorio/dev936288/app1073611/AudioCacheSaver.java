/*
 * Writes the cache map registered under the intent's file name to that file, then always
 * broadcasts the outcome locally as an action ending in SAVED or ERROR, with the file name carried
 * back.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the registered cache map of FILENAME to that file of the app's files folder. */
public class AudioCacheSaver extends CacheFileService {
    static final String EXTRA_FILENAME = "com.mivorio.dev936288.app1073611.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // ERROR is the default; it is sent when no map is registered under the name or when
        // writing fails.
        String reply = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast." + reply)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
