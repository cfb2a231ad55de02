package com.mivorio.dev936288.app1073611;

final class Audio626296_TrackInfoCallback implements TrackInfoCallback
{
    final Audio626296 owner;
    final AudioItem item;

    Audio626296_TrackInfoCallback(Audio626296 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is closed before the track info dialog opens. A null trackInfo leaves
        // artist, album and year blank rather than null.
        owner.removeDialog(Audio626296.DIALOG_GETTING_METADATA);
        // The finished look-up is dropped, so a state save does not start it again.
        owner.metadataTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // showDialog fills the dialog's views from these fields.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio626296.DIALOG_TRACK_INFO);
    }
}
