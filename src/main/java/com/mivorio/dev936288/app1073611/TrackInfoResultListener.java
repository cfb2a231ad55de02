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
        // Only codes -3 and -1 keep the message for later. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
