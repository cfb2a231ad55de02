package com.mivorio.dev936288.app1073611;

final class Audio628485$18
    implements Runnable
{

    final Audio628485 owner;
    final AudioItem item;

    Audio628485$18(Audio628485 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only title and description. The refresh runs before the fields are
        // filled, so it sees the cleared state.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
