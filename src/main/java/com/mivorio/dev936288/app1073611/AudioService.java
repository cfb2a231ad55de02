/*
 * Plays a playlist's tracks with one MediaPlayer, driven by PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * start commands, and reports track, text, state, position and errors as local broadcasts. A PLAY
 * for a playlist not yet held sends that playlist's load intent and waits; the loader hands the
 * playlist back through the static onPlaylistLoaded, which posts adopt() to the service's handler.
 * play() picks the data source and prepares asynchronously; onPrepared starts playback and
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which mirrors it on the playlist and restarts the once-a-second position broadcasts.
 */
package com.mivorio.dev936288.app1073611;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks (assets of its folder, URLs, live streams) with a MediaPlayer and tells
 * the screens through local broadcasts what it is doing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Playing, Paused, Preparing}

    private static final String P = "com.mivorio.dev936288.app1073611.";
    private static final String ACTION = P + "audio.action.";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static hand-over. */
    private static AudioService running;

    /** Where a paused or interrupted track resumes, in milliseconds. */
    public int savedPosition;
    private boolean resumeFromSavedPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean trackLoaded;
    /** The track the player holds. */
    private AudioItem loadedItem;
    private String nowPlayingText = "";
    /** A PLAY waiting for its playlist to be loaded: that playlist's id and the track. */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /** The offline cache while it is bound: a track it holds the file of is played from that file. */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache binds asynchronously, so a track played before this runs streams from its
            // URL.
            cache = (AudioCacheService) ((AudioBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };
    private final Handler handler = new Handler();
    /**
     * It reschedules itself only while Playing, so the broadcasts stop on their own in any other
     * state.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static playlist hand-over can reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound for the service's whole life and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only if no newer instance has taken the slot.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart delivers a null intent; its null action matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The track index defaults to 0.
            int track = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // A load is awaited only when a playlist id other than the current one comes with a
            // load intent; otherwise the track plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && load != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // skip ignores -1 and does nothing while Stopped, so NEXT and PREVIOUS only move a
            // player that is in use.
            skip(playlist != null ? playlist.next(Playlist.Advance.MANUAL) : -1);
        } else if (getPreviousAction().equals(action)) {
            skip(playlist != null ? playlist.previous() : -1);
        }
        // A killed service is not recreated to replay these commands.
        return START_NOT_STICKY;
    }

    /** A playlist manager loaded a playlist: the one a waiting PLAY needs, or the one playing. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && loaded != null) {
            // adopt runs on the handler's thread, the one the service was created on, so playlist
            // and player changes happen on one thread; a null playlist or no running service drops
            // the call.
            service.handler.post(() -> service.adopt(loaded));
        }
    }

    /** A playlist manager expanded a playlist: taken like a loaded one, keeping the track playing. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void adopt(Playlist loaded) {
        // The awaited playlist: take it and play the track the PLAY asked for.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrack);
        } else if (loaded.isSameAs(playlist) && loaded != playlist) {
            int index = loaded.indexOf(playlist.getCurrentItem());
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    private void skip(int index) {
        if (index != -1 && state != State.Stopped) {
            play(index);
        }
    }

    private void play(int index) {
        // No playlist or an invalid index only broadcasts an error; the state stays as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // A paused, still-prepared player on the same track resumes without a reload and keeps its
        // position.
        if (state == State.Paused && trackLoaded && item.matches(loadedItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        loadedItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset clears the previous source; trackLoaded stays false until onPrepared, so position
        // and duration read -1 meanwhile.
        player.reset();
        trackLoaded = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // E.g. folder music and uri a.mp3 open music/a.mp3, and an empty folder opens
                // a.mp3; the descriptor is closed once setDataSource has taken its offset and
                // length.
                try (AssetFileDescriptor asset = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else if (cache != null && !item.type.isLiveStream() && cache.isFileAvailable(item.uri)) {
                player.setDataSource(cache.getItemPath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            nowPlayingText = item.title;
            // Listeners learn the new track and text before the Preparing state.
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.TRACK_INDEX", index));
            broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source stops the player and reports the track's title.
            stop();
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void pause() {
        if (state == State.Playing) {
            // The position is saved so a later prepare with resumeFromSavedPosition can seek back
            // to it.
            player.pause();
            savedPosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        // player.stop is skipped when there is no player or it is already stopped, but Stopped is
        // still broadcast.
        if (player != null && state != State.Stopped) {
            player.stop();
        }
        trackLoaded = false;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // Seeks only once per setResumeFromSavedPosition(true) and only to a positive position;
        // the flag is cleared either way.
        if (resumeFromSavedPosition && savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }
        resumeFromSavedPosition = false;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose the next, if any. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // An index of -1 ends playback; any other index loads that track from scratch.
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        // The next track starts from its beginning.
        savedPosition = 0;
        if (next == -1) {
            stop();
        } else {
            trackLoaded = false;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to another track.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so readers of the playlist see the same state as the service.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always the ordinal of STREAM for this service.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        // Removing first keeps only one tick scheduled; running it now broadcasts the position at
        // once when Playing, and ends the ticking otherwise.
        handler.removeCallbacks(positionUpdate);
        positionUpdate.run();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, since a filter matches only if it holds
        // every category of the intent.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeFromSavedPosition(boolean resume) {
        resumeFromSavedPosition = resume;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while a live stream is actually playing; a paused or preparing stream does not
        // count.
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** The position in the current track in milliseconds, or -1 when none is loaded. */
    public int getCurrentPosition() {
        // trackLoaded is true only after onPrepared, so the player exists whenever it is read
        // here.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored with no playlist; the mode lives on the playlist, so an adopted playlist
            // brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL here and OFF for the repeat mode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared; the saved position follows the seek so a later
        // resume starts there.
        if (trackLoaded) {
            player.seekTo(position);
            savedPosition = position;
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public String getPlayAction() {
        // All five actions share the ACTION prefix, and onStartCommand compares incoming actions
        // against these getters.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
