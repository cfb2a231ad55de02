/*
 * Describes one playlist track by URI, title, description and type, with optional artist, album
 * and year, and carries it between components as a Parcelable. Type parses track-types entries and
 * tells how the track is played, and matches() decides sameness by URI, title and type alone.
 */
package com.mivorio.dev936288.app1073611;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of entry of a track-types array. */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        /** Parses an entry of a track-types array: asset, url, live or playlist. */
        public static Type parse(String name) {
            // Case and surrounding spaces don't matter: null, "", "asset" and any unknown word
            // give ASSET, while " URL " gives REMOTE.
            switch (name == null ? "" : name.trim().toLowerCase()) {
                case "url":
                    return REMOTE;
                case "live":
                    return LIVE_STREAM;
                case "playlist":
                    return PLAYLIST;
                default:
                    return ASSET;
            }
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one shared instance every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == null ? b == null : a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // Artist, album, year and description are not compared, so copies of a track with other
        // tags still match.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    public boolean isRemote() {
        // Live streams count as remote as well as plain URLs.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote recording (not a live stream), whose address is worth showing. */
    public boolean isAudioCast() {
        return type == Type.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields go out as one string array in this order, and createFromParcel reads them
        // back by position, so both must change together.
        out.writeStringArray(new String[]{uri, title, artist, album, year, description, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // The constructor takes description before type, which are elements 5 and 6 of the
            // array.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[5], Type.valueOf(fields[6]));
            item.artist = fields[2];
            item.album = fields[3];
            item.year = fields[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
