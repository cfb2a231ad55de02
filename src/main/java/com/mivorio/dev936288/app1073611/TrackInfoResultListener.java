package com.mivorio.dev936288.app1073611;

// Callbacks from ShoutcastMetadataTask
final class TrackInfoResultListener implements ShoutcastMetadataTask.ResultListener {
    final Audio628487 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio628487 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(PlaylistResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a malformed page or an unreachable server keeps the url for later. All other codes
        // are ignored.
        if (errorCode == ShoutcastMetadataTask.ERROR_MALFORMED || errorCode == ShoutcastMetadataTask.ERROR_UNREACHABLE) {
            audio.lastBadUrl = url;
        }
    }
}
