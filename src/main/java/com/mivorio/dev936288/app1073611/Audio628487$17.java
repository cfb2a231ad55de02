package com.mivorio.dev936288.app1073611;

// Fills in the track info fields and shows the track info dialog
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio628487 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio628487 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);

        audio.stopTrackInfoUpdates();

        audio.itemTitle = item.title;

        // A null trackInfo clears the track fields so values from an earlier track are not shown.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackTitle = trackInfo.title;
            audio.trackAlbum = trackInfo.album;
        } else {
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
        }

        audio.trackComment = "";
        audio.itemDescription = item.description;

        audio.startTrackInfoUpdates();

        audio.trackInfoReady = true;

        // All fields are set before this refresh, so it reads the new values.
        audio.refreshTrackInfo();

        //noinspection deprecation
        audio.showDialog(2);
    }
}
