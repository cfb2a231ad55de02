package com.mivorio.dev936288.app1073611;

// Shows the track info dialog with empty track info
final class DefaultTrackInfoRunnable implements Runnable {
    final Audio628487 audio;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio628487 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Set only after the fields are filled.
        audio.showingTrackInfo = true;

        //noinspection deprecation
        audio.showDialog(2);
    }
}
