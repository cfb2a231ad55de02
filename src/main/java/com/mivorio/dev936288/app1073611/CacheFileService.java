package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/** A service that writes a cache file in the foreground, as it is started with startForegroundService. */
abstract class CacheFileService extends IntentService {
    CacheFileService(String name) {
        super(name);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.status_saving)).build());
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
