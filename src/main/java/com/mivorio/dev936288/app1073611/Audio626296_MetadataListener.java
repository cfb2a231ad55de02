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
    public final void onError(String url, int errorCode)
    {
        // Only a malformed page or an unreachable server remembers the stream. Any other code leaves
        // lastBadUrl at its earlier value.
        if (errorCode == ShoutcastMetadataTask.ERROR_MALFORMED || errorCode == ShoutcastMetadataTask.ERROR_UNREACHABLE)
        {
            owner.lastBadUrl = url;
        }
    }
}
