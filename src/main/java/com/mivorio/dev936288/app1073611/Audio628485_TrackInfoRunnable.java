/*
 * Closes dialog 3 and opens dialog 2 from the trackInfo fields, filled with only the item's title
 * and description.
 */
package com.mivorio.dev936288.app1073611;

final class Audio628485_TrackInfoRunnable
    implements Runnable
{

    final Audio628485 owner;
    final AudioItem item;

    Audio628485_TrackInfoRunnable(Audio628485 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only title and description; showDialog fills the dialog's views.
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Unlike the tag callback, this leaves metadataTask, gettingTrackItem and trackInfoScrollY
        // as they were.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
