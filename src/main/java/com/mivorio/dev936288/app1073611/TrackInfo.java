package com.mivorio.dev936288.app1073611;

/** The tags of an audio file; a tag the file lacks is "". */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
