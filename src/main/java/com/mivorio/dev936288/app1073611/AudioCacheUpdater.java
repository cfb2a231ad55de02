/*
 * Handles SET_DOWNLOADED: it takes the named cache map (the registered one, else the one in the
 * file, else a new empty one), marks the key as downloaded at the given path's file and writes the
 * map back. A local broadcast always follows, ending in SAVED with the path and autoplay extras,
 * or in ERROR with only the key.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one: KEY is downloaded, to
 * PATH, in the cache file AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends CacheFileService {
    private static final String P = "com.mivorio.dev936288.app1073611.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        // The reply starts as ERROR with the key, so any other action, a read failure or a write
        // failure sends that.
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.KEY", key);
        if ((P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no file yet the update starts from an empty map, and the write
                        // below creates the file.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the file's name is stored, e.g. /dir/abc_a.mp3 gives abc_a.mp3; getPath
                // joins it with the cache folder again.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // On a registered map this may call its change listener; a map read from the file
                // here is not registered, so the change reaches only the file.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, fileName);
                reply.setAction(P + "AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.PATH", path)
                        .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                        .putExtra(P + "extra.AUTOPLAY_INTENT", intent.<android.os.Parcelable>getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
