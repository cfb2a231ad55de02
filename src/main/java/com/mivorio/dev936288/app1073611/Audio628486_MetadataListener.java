package com.mivorio.dev936288.app1073611;

/**
 * Sends Shoutcast metadata results to the activity's track info display. Error codes -3 and -1
 * remember the stream whose status page failed; others are dropped.
 */
final class Audio628486_MetadataListener implements ShoutcastMetadataTask.ResultListener {
	final Audio628486 activity; 
	final AudioItem item;
	Audio628486_MetadataListener(Audio628486 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onPlaylistReady(PlaylistResult result) {
		activity.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
