package com.mivorio.dev936288.app1073611;

/** Receives a metadata task's result on the main thread. */
public interface PlaylistResultHandler {
    void onResult(PlaylistResult result);
}
