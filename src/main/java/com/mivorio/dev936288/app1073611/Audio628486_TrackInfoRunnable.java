/*
 * Replaces the activity's dialog 3 with dialog 2 after filling its track info fields from the
 * item.
 */
package com.mivorio.dev936288.app1073611;

/**
 * Shows only the item's title and description with the other fields blank.
 */
final class Audio628486_TrackInfoRunnable implements Runnable {
	final Audio628486 activity;
	final AudioItem item;
	Audio628486_TrackInfoRunnable(Audio628486 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// removeDialog discards the dialog rather than hiding it, so it is rebuilt the next time
		// it is shown.
		activity.removeDialog(3);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Setting the flag alongside dialog 2 lets the activity know track info is on show.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
