/*
 * Closes the metadata progress dialog and shows a long toast saying the track info could not be
 * got.
 */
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
        owner.removeDialog(Audio626296.DIALOG_GETTING_METADATA);
        // Closes the progress dialog first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
