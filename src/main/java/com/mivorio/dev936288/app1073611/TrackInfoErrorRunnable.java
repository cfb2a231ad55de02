package com.mivorio.dev936288.app1073611;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class TrackInfoErrorRunnable implements Runnable {
    final Audio628487 audio;

    TrackInfoErrorRunnable(Audio628487 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track fields are changed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
