/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev936288.app1073611;

import android.widget.Toast;

final class Audio628486_TrackInfoErrorRunnable implements Runnable {
	final Audio628486 activity;
	Audio628486_TrackInfoErrorRunnable(Audio628486 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
