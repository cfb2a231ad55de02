package com.mivorio.dev936288.app1073611;

/** Keeps audio files for offline play; tells a listener when an item's status changes. */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
