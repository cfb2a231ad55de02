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

        audio.stopTrackInfoUpdates();

        // This refresh runs before the fields below are reset, so it sees the values from before
        // this call.
        audio.refreshTrackInfo();

        audio.itemTitle = item.title;

        audio.trackArtist = "";
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.itemDescription = item.description;

        audio.startTrackInfoUpdates();

        // Set only after the fields are filled and updates have restarted.
        audio.trackInfoReady = true;

        //noinspection deprecation
        audio.showDialog(2);
    }
}
