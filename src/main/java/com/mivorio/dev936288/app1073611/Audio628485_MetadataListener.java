/*
 * Passes a Shoutcast look-up's result for one item to its screen's showTrackInfo, and on an error
 * records the failing URL for only two codes.
 */
package com.mivorio.dev936288.app1073611;

final class Audio628485_MetadataListener implements ShoutcastMetadataTask.ResultListener
{
    final Audio628485 owner;
    final AudioItem item;

    Audio628485_MetadataListener(Audio628485 audio, AudioItem audioItem)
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
        // Every other error code leaves lastBadUrl at its earlier value.
        if (errorCode == ShoutcastMetadataTask.ERROR_MALFORMED || errorCode == ShoutcastMetadataTask.ERROR_UNREACHABLE)
        {
            owner.lastBadUrl = url;
        }
    }
}
