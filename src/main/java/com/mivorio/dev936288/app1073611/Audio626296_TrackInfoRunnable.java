/*
 * Closes the metadata progress dialog and opens the track info dialog with only the item's title
 * and description.
 */
package com.mivorio.dev936288.app1073611;

final class Audio626296_TrackInfoRunnable
    implements Runnable
{

    final Audio626296 owner;
    final AudioItem item;

    Audio626296_TrackInfoRunnable(Audio626296 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only title and description; showDialog fills the dialog's views.
        owner.removeDialog(Audio626296.DIALOG_GETTING_METADATA);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Unlike the tag callback, this leaves metadataTask, gettingTrackInfo and trackInfoScrollY
        // as they were.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio626296.DIALOG_TRACK_INFO);
    }
}
