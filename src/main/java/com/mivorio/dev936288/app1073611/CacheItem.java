package com.mivorio.dev936288.app1073611;

/** One cached URL: the name of its file in the cache folder, whether that file is there, its status. */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filename = "";
    public boolean saved;
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
