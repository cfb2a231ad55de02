package com.mivorio.dev936288.app1073611;

final class Audio626296_MetadataListener implements ShoutcastMetadataTask.ResultListener
{
    final Audio626296 owner;
    final AudioItem item;

    Audio626296_MetadataListener(Audio626296 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onPlaylistReady(PlaylistResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 remember the stream whose status page failed. Any other code leaves
        // lastBadUrl at its earlier value.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadUrl = html;
        }
    }
}
