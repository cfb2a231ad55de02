package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one: KEY is downloaded, to
 * PATH, in the cache file AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev936288.app1073611.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving)).build());
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.KEY", key);
        if ((P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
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

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
