package com.mivorio.dev936288.app1073611;

final class Audio628486_TrackInfoCallback implements TrackInfoCallback {
	final Audio628486 activity;
	final AudioItem item;
	Audio628486_TrackInfoCallback(Audio628486 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// The finished look-up is dropped, so a state save does not start it again.
		activity.metadataTask = null;
		activity.trackInfoItem = null;
		
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}		
}
