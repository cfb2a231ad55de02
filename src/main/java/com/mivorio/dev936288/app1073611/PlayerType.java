package com.mivorio.dev936288.app1073611;

/** How the audio service plays a track: streamed from its source. */
public enum PlayerType {
    STREAM
}
