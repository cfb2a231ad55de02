package com.mivorio.dev936288.app1073611;

/** A live stream's statistics, as its server's status page gives them; status 0 is offline. */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
