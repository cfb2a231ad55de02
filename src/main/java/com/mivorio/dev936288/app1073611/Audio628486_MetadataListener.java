package com.mivorio.dev936288.app1073611;

/**
 * Sends Shoutcast metadata results to the activity's track info display. A malformed page and an
 * unreachable server remember the stream whose status page failed; other errors are dropped.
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
		if (code == ShoutcastMetadataTask.ERROR_MALFORMED || code == ShoutcastMetadataTask.ERROR_UNREACHABLE) {
			activity.lastBadUrl = url;
		}
	}
}
