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

        audio.trackInfoTitle = item.title;

        // A null trackInfo clears the track fields so values from an earlier track are not shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoTitle = trackInfo.title;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoTitle = "";
            audio.trackInfoAlbum = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // All fields are set before the dialog shows them.
        audio.showingTrackInfo = true;

        //noinspection deprecation
        audio.showDialog(2);
    }
}
