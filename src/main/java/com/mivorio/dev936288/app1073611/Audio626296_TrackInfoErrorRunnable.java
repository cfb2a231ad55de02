package com.mivorio.dev936288.app1073611;

import android.widget.Toast;

final class Audio626296_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio626296 owner;

    Audio626296_TrackInfoErrorRunnable(Audio626296 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
