package com.mivorio.dev936288.app1073611;

/** Receives a file's tags on the main thread, or null when the file has none or can't be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
