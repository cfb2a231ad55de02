/*
 * Runs a playlist screen for audio tracks: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService and follows download and cache state through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when those
 * arrays mark it expandable, loaded or expanded by the Audio628485_PlaylistManager service, which
 * hands the result back through a static current playlist and a local broadcast. onStart binds
 * both services and registers three local receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The service connection callbacks reconcile the
 * activity's playlist with the one the service already holds. Repeat and shuffle choices are
 * stored in shared preferences and pushed into both playlists, and the context menu sets system
 * sounds through a write-settings then storage permission chain and fetches track details into
 * dialogs 2 and 3.
 */
package com.mivorio.dev936288.app1073611;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and as both PlaylistAdapter callbacks, so
 * refreshPlaylistAdapter passes this activity to the adapter three times.
 */
public class Audio628485 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation; several paths compare it with R.string.no_track to decide whether to overwrite
     * or blank the title.
     */
    private String statusText;
    /**
     * Only replaced when onToolbarSwatchReady receives a color other than -1, and then painted
     * behind the music controls.
     */
    private int toolbarColor;
    int appNameRes;
    /**
     * Service instance taken from the binder; it stays null until the connection arrives, and
     * onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives and cleared on disconnect or unbind; startCacheSync
     * refuses to run while it is false.
     */
    private boolean serviceCacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Context menu group of the sound being set (1 ringtone, 2 notification, 3 alarm), or -1 when
     * no request is pending; it survives the settings screen round trip and recreation through the
     * saved state.
     */
    private int pendingPermissionType;
    /**
     * Playlist row the pending sound request applies to, or -1; it is cleared together with
     * pendingPermissionType on every refusal, cancel or completion.
     */
    private int pendingTrackIndex;
    private PlayerType streamType;
    /**
     * One toast reused by showToast so that each new message replaces the text of the previous
     * one.
     */
    private Toast toast;
    /**
     * Tint for the play, pause, prev and next icons and the time and title text;
     * applyToolbarColors overwrites the constructor value in onCreate.
     */
    private int defaultColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from defaultColor through ThemeUtils.getInactiveColor.
     */
    private int activeColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to choose between refreshing the UI and binding again.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called and cleared only in onStop, so that onStop also unbinds a
     * connection that never arrived.
     */
    private boolean serviceBinding;
    /**
     * The four can-set and can-share flags are set true in the constructor and not reassigned in
     * this class; each one gates an entry of the track context menu and its handler.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean canShareMenu;
    /**
     * Flipped on every blinker tick; its value before the flip decides whether the current time is
     * shown or hidden on that tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; dialog changes from metadata callbacks go through it.
     */
    private final Handler handler;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored after the dialog is laid out and reset to 0
     * for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; fillTrackInfo sets them and they are saved
     * and restored so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3; a non-null value restored in onCreate
     * counts as a lookup in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task; cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo drops the reference once a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose lookup returned a null result; onPrepareDialog skips a new
     * lookup for that same uri and shows empty details instead.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When no explicit track was requested, a true value makes the next playlist refresh or
     * service connection start track 0 once.
     */
    private boolean pendingAutoPlay;
    private int lastRotation;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose expanded action view shows progress while the playlist expands; null when
     * the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested while no refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, or -1; it is played once
     * when both a playlist and the service are ready and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * True while dialog 2 is meant to be showing; it is cleared by the dialog's OK and cancel
     * handlers and makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the activity shows; after a service connection it may be the very object the
     * service holds, so index changes made here can reach the service.
     */
    private Playlist playlist;
    private AudioCacheLoader pendingLoader;
    /**
     * Called when the AudioService binding completes; it wires the service to the activity's
     * playlist and performs any pending auto play.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Runs the toggle below on each tick to make the current time flash while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Progress loop that reschedules itself once a second while the service reports it is playing.
     */
    private Runnable progressRunnable;

    public Audio628485() {
        // -1 marks the app name resource as unresolved; onCreate fills it in.
        this.appNameRes = -1;
        // -1 in either pending field means no sound request is waiting.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        // Only a starting value; onStart replaces it with the value read from PodcastPreferences.
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Starting tint values until applyToolbarColors sets both from the theme in onCreate.
        this.defaultColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = true;
        this.canSetNotificationSound = true;
        this.canSetAlarmSound = true;
        this.canShare = true;
        this.canShareMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service, and its get() result can be null,
                // which is why every later use checks audioService first.
                Audio628485.this.audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
                // Marking the binding live before updateUi lets that call see the service and draw
                // its state.
                Audio628485.this.serviceBound = true;
                Audio628485.this.updateUi();
                // A connection made while the service is paused on this playlist restarts the
                // flashing time display, which a newly created activity would otherwise lack.
                if (Audio628485.this.audioService != null && Audio628485.this.isPlayingCurrentPlaylist()
                        && Audio628485.this.audioService.getState() == AudioService.State.Paused) {
                    Audio628485.this.startBlinking();
                }
                // Reconciles the two playlists: when the service's list is non-empty and the same
                // playlist, the activity adopts the service's object so both share one current
                // index; when the service has no tracks it receives the activity's list; a
                // different non-empty list is left playing untouched.
                if (Audio628485.this.playlist != null && Audio628485.this.audioService != null) {
                    Playlist serviceList = Audio628485.this.audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (Audio628485.this.playlist.isSameAs(serviceList)) {
                            Audio628485.this.playlist = serviceList;
                            // The saved position is zeroed and resuming from it turned off
                            // whenever the playlist changes hands, so the next play starts at the
                            // beginning of a track.
                            Audio628485.this.audioService.savedPosition = 0;
                            Audio628485.this.audioService.setResumeFromSavedPosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio628485.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                // The adapter must point at the adopted object as well, or the
                                // rows would keep showing the state of the replaced list.
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        Audio628485.this.audioService.setPlaylist(Audio628485.this.playlist);
                        Audio628485.this.audioService.savedPosition = 0;
                        Audio628485.this.audioService.setResumeFromSavedPosition(false);
                    }
                    // An explicit track from the launching intent wins over the generic auto play
                    // of track 0, and both requests are cleared so a later reconnection does not
                    // replay them.
                    if (Audio628485.this.autoPlayTrack >= 0) {
                        Audio628485.this.playTrack(Audio628485.this.autoPlayTrack);
                        Audio628485.this.autoPlayTrack = -1;
                        Audio628485.this.pendingAutoPlay = false;
                    } else if (Audio628485.this.pendingAutoPlay) {
                        Audio628485.this.playTrack(0);
                        Audio628485.this.pendingAutoPlay = false;
                    }
                }
                Audio628485.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is cleared; audioService keeps its last value, and
                // serviceBinding stays set until onStop.
                Audio628485.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName arg0, IBinder service) {
                // Same binder pattern as the audio service; the cache service instance comes from
                // the binder's reference.
                Audio628485.this.audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
                // Must be true before startCacheSync below, which does nothing while the flag is
                // false.
                Audio628485.this.serviceCacheBound = true;
                // Switches the cache service to the shared cache file first and then passes it the
                // activity's own file name, in that order, before the first cache sync runs.
                Audio628485.this.audioCacheService.switchCache("audio_cache.dat");
                Audio628485.this.audioCacheService.mergeAndDelete("Audio628485_cache.dat");
                Audio628485.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                Audio628485.this.serviceCacheBound = false;
                // Losing the cache service also drops any loader waiting on it.
                Audio628485.this.pendingLoader = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that arrive before the time view has been looked up change nothing.
                if (Audio628485.this.currentTimeView != null) {
                    // The visibility applied is the value from before the flip, so starting from
                    // false the first tick hides the time and the second shows it again.
                    if (Audio628485.this.blinkVisible) {
                        Audio628485.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio628485.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio628485.this.blinkVisible = !Audio628485.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Ends the loop once onStop has cleared seekBar, so a runnable already queued on
                // the view does nothing after the screen stops.
                if (Audio628485.this.audioService != null && Audio628485.this.seekBar != null) {
                    int pos = Audio628485.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; SeekBar clamps the -1 to its
                    // minimum, and the text shows 0:00 instead of a formatted negative time.
                    if (pos != -1) {
                        Audio628485.this.seekBar.setProgress(pos);
                        Audio628485.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio628485.this.seekBar.setProgress(pos);
                        Audio628485.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing makes the loop stop by itself on pause or
                    // stop; updateUi starts it again.
                    if (Audio628485.this.audioService.isPlaying()) Audio628485.this.seekBar.postDelayed(Audio628485.this.progressRunnable, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share and now playing text for one track, for example title T, artist A, no album
     * and year Y give "T (A, Y)", while album L and year Y with no artist give "T (L, Y)". Remote
     * tracks get their uri appended after a space, a track without a title falls back to its uri
     * alone, and a null track leaves the inserted part empty. The result is always passed through
     * the R.string.listening_to format.
     */
    private String getNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is built only when at least one of artist, album or year
                // is non-empty; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    text = name + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) text = text + ", " + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasYear) text = text + year;
                    text = text + ")";
                } else text = name;
                // Only remote items add the uri, so a shared message carries a link that the
                // receiver can open.
                if (track.isRemote()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps the three RingtoneManager type constants to their display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameRes);
    }

    /**
     * Applies playback broadcasts from AudioService to the controls; every broadcast is ignored
     * unless the service is playing this activity's playlist, so another screen's playback never
     * changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio628485.this.isPlayingCurrentPlaylist()) {
                String text;
                if ("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    // The state extra is the name of an AudioService.State constant; valueOf
                    // throws when the extra is missing or names no constant.
                    AudioService.State state = AudioService.State.valueOf(text);
                    switch (state) {
                        // Preparing shows the new track's text and the pause button and resets the
                        // position, because a new track is about to start.
                        case Preparing:
                            if (Audio628485.this.audioService != null)
                                Audio628485.this.setTrackTitle(Audio628485.this.audioService.getNowPlayingText());
                            Audio628485.this.updatePlayPauseButtons(true);
                            Audio628485.this.stopBlinking();
                            if (Audio628485.this.seekBar != null)
                                Audio628485.this.seekBar.setProgress(0);
                            Audio628485.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio628485.this.resetProgress();
                            Audio628485.this.updatePlayPauseButtons(false);
                            Audio628485.this.stopBlinking();
                            // When stopped, the title is blanked unless it already reads no track,
                            // so a stopped player never shows a stale track name.
                            if (Audio628485.this.statusText != null && !Audio628485.this.statusText.equals(Audio628485.this.getString(R.string.no_track)))
                                Audio628485.this.setTrackTitle("");
                            break;
                        case Playing:
                            // Playing runs a full updateUi so the seek bar maximum, the total time
                            // and the progress loop match the new track.
                            Audio628485.this.updateUi();
                            Audio628485.this.updatePlayPauseButtons(true);
                            Audio628485.this.stopBlinking();
                            break;
                        case Paused:
                            Audio628485.this.updatePlayPauseButtons(false);
                            Audio628485.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, because rows show which track is
                    // playing or paused.
                    adapter = Audio628485.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio628485.this.seekBar != null) {
                        // The position extra defaults to 0 when absent, which sends the bar to its
                        // start.
                        int pos = intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.SEEK_POSITION", 0);
                        Audio628485.this.seekBar.setProgress(pos);
                        Audio628485.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no track string; a non-empty text arriving while
                    // stopped becomes blank, unless the title already reads no track, matching the
                    // Stopped branch above.
                    if (text == null || text.length() == 0)
                        text = Audio628485.this.getString(R.string.no_track);
                    else if (Audio628485.this.audioService != null && Audio628485.this.audioService.getState() == AudioService.State.Stopped && Audio628485.this.statusText != null && !Audio628485.this.statusText.equals(Audio628485.this.getString(R.string.no_track)))
                        text = "";
                    Audio628485.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev936288.app1073611.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE");
                        if (message != null) Audio628485.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Turns results from SetRingtoneService into long toasts; a missing type extra is treated as a
     * ringtone when naming which sound was set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio628485.this, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio628485.this, intent.getStringExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the playlist manager's results; the loaded or expanded playlist itself is read from
     * the manager's static current playlist, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // match is computed against the old playlist before it is replaced: it becomes
                // true only when the service exists and either holds no list or holds this same
                // playlist.
                boolean match = false;
                if (Audio628485.this.audioService != null) {
                    Playlist serviceList = Audio628485.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(Audio628485.this.playlist)) match = true;
                }
                // The current modes are read before the swap and copied onto the loaded list, so a
                // reload never resets the user's repeat or shuffle choice.
                Playlist.RepeatMode repeatMode = Audio628485.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628485.this.getShuffleMode();
                Playlist loadedPlaylist = Audio628485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio628485.this.playlist = loadedPlaylist;
                    Audio628485.this.playlist.repeatMode = repeatMode;
                    Audio628485.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // and hands the list over when the service was playing this playlist.
                    Audio628485.this.syncServicePlaylist(Audio628485.this.playlist);
                    // Refreshing the adapter also starts a cache sync for the new items and
                    // restores the saved scroll position.
                    Audio628485.this.refreshPlaylistAdapter();
                    Audio628485.this.updateModeIcons();
                    // A freshly loaded list is saved back at once through the manager.
                    Audio628485.this.savePlaylist();
                    // When match holds, the service is given the new list even if it had none, so
                    // the next play uses the loaded tracks.
                    if (match) {
                        Audio628485.this.audioService.setPlaylist(Audio628485.this.playlist);
                        Audio628485.this.audioService.savedPosition = 0;
                    }
                    Audio628485.this.updateUi();
                    if (Audio628485.this.audioService != null && Audio628485.this.isPlayingCurrentPlaylist() && Audio628485.this.audioService.getState() == AudioService.State.Paused)
                        Audio628485.this.startBlinking();
                }
            } else if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved list could be loaded, the playlist is rebuilt from the resource
                // arrays.
                Audio628485.this.expandPlaylist();
            } else if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean match = false;
                if (Audio628485.this.audioService != null) {
                    Playlist serviceList = Audio628485.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(Audio628485.this.playlist)) match = true;
                }
                Playlist.RepeatMode repeatMode = Audio628485.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628485.this.getShuffleMode();
                Playlist loadedPlaylist = Audio628485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio628485.this.playlist = loadedPlaylist;
                    Audio628485.this.playlist.repeatMode = repeatMode;
                    Audio628485.this.playlist.shuffleMode = shuffleMode;
                    Audio628485.this.syncServicePlaylist(Audio628485.this.playlist);
                    Audio628485.this.refreshPlaylistAdapter();
                    Audio628485.this.updateModeIcons();
                    if (match) {
                        Audio628485.this.audioService.setPlaylist(Audio628485.this.playlist);
                        Audio628485.this.audioService.savedPosition = 0;
                    }
                }
                // Hidden even when no playlist came back, so the refresh progress never stays on
                // after an expansion ends.
                Audio628485.this.hideRefreshAction();
            } else if (!"com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio628485.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission; the decision uses a fresh canWriteSettings check, not
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int i = this.pendingTrackIndex;
                // With write access granted, the stored type and track continue to the storage
                // permission step; if either was lost, for instance set to -1 in the meantime,
                // nothing further happens.
                if (!(this.pendingPermissionType == -1 || i == -1)) requestRingtonePermission(this.pendingPermissionType, i);
            } else {
                // Refusing write access ends the request and clears both pending fields.
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper for the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each control id takes its own branch; a null view is ignored.
        if (v != null) {
            int id = v.getId();
            Intent intent;
            RecyclerView.Adapter adapter;
            if (id == R.id.play) {
                // Play works only once the service is bound: the activity hands over its playlist
                // and asks the service to play the playlist's current index, or index 0 without a
                // playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.savedPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // The analytics helpers are called here, but their results are not used.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, so the next play
                // starts there.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each choice shows a toast
                // describing the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer attached, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event", since "Audio" lowercases to "audio".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the track context menu: each item's id is the row position and its group encodes the
     * action, 6 for track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
     * Positions outside the playlist get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // Track info is offered only when the row has an item; without one a generic header is
            // used.
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires telephony, so devices without a phone radio only
            // see notification and alarm entries.
            if (this.canSetRingtone && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.canShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position that onCreateTrackContextMenu stored; -1 falls
        // through to the default handling.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 asks for track info and is handled after the switch; every other group is an
            // action on the track at position.
            if (groupId != 6) {
                Intent intent;
                switch (groupId) {
                    case 1:
                        if (this.canSetRingtone) {
                            // Setting any sound needs system write access first: with it the flow
                            // moves on to the storage permission, without it the user is sent to
                            // the system settings screen.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (this.canSetNotificationSound) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (this.canSetAlarmSound) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        // Share sends the track's text through ACTION_SEND; the app name version
                        // is used only if the built text is empty, and missing items or playlists
                        // end with a toast and no intent.
                        if (this.canShare) {
                            intent = null;
                            if (this.playlist != null) {
                                AudioItem base = this.playlist.getItem(position);
                                if (base != null) {
                                    String text = getNowPlayingText(base);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, AppName.getString(this, this.appNameRes));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (intent != null) startActivity(intent);
                        }
                        break;
                    // Group 11 downloads a remote, non-live track and plays it when it is ready: a
                    // play intent naming the track, playlist and manager is wrapped in a
                    // PendingIntent that the cache service fires after downloading.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem base = this.playlist.getItem(position);
                            if (base != null && base.isRemote() && !base.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from UniqueIds, so
                                // the play intent and the load intent are kept as separate
                                // PendingIntents instead of one replacing the other.
                                int intentId = UniqueIds.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = base.title;
                                intent = new Intent("com.mivorio.dev936288.app1073611.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_ID", currentPlaylist.id);
                                intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_MANAGER_PREFIX", Audio628485_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.TITLE", title);
                                // A second PendingIntent lets whoever fires it reload the saved
                                // playlist file through the playlist manager.
                                Intent loadIntent = Audio628485_PlaylistManager.createLoadIntent(this, "Audio628485_playlist.json");
                                intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested by starting the service with a
                                    // DOWNLOAD intent that carries the autoplay PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(base.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", base.uri);
                                        downloadIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem base = this.playlist.getItem(position);
                            // Group 12 downloads a remote, non-live track without playing it,
                            // either directly or through a DOWNLOAD intent when the cache service
                            // is not bound.
                            if (base != null && base.isRemote() && !base.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", base.uri);
                                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    this.audioCacheService.downloadFile(base.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Group 13 cancels a download only when the cache service is bound; there
                        // is no intent fallback for it.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem localItem = this.playlist.getItem(position);
                            if (localItem != null) this.audioCacheService.cancelDownload(localItem.uri);
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both play the chosen track.
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause applies only when the service holds this playlist and the row is
                        // its current track; other rows are ignored.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.savedPosition = 0;
                            this.audioService.setResumeFromSavedPosition(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.savedPosition = 0;
                            this.audioService.setResumeFromSavedPosition(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // Group 18 restarts the row: the playing current track is sought to 0
                            // and its stored progress zeroed, while any other row only has its
                            // stored progress zeroed in the cache; rows are redrawn only when
                            // something changed.
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.savedPosition = 0;
                                this.audioService.setResumeFromSavedPosition(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem localItem = this.playlist.getItem(position);
                            if (localItem != null) {
                                // Group 19 deletes the cached file, directly or through a DELETE
                                // intent when the cache service is not bound.
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", localItem.uri);
                                    startService(intent);
                                } else {
                                    this.audioCacheService.deleteCache(localItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups not handled here return the superclass result instead of true.
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered and progress dialog 3 is shown; its
                // onPrepareDialog starts the actual lookup.
                AudioItem localItem = this.playlist.getItem(position);
                if (localItem != null) {
                    this.gettingTrackItem = localItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isLoading;
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio628485_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not already cached, because other methods also fill
        // these fields lazily.
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // The playlist list must exist in the layout; later methods call methods on recyclerView
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) this.appNameRes = AppName.getResourceId(this);
        // Restoring state: isLoading becomes true when dialog 2 was showing or a lookup was
        // pending, which makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isLoading;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingPermissionType = savedInstanceState.getInt("PendingType", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrack", -1);
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) isLoading = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once, before any service broadcast arrives.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isLoading = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no track to start automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the playlist manager is already loading or expanding, no new request is started;
        // its broadcast will deliver the playlist.
        if (!Audio628485_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio628485_track_types, R.array.Audio628485_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The load uses a maximum age of 86,400,000 ms (24 hours) normally and 0 when
                // track info state was restored.
                startPlaylistLoad(!this.showingTrackInfo && !isLoading ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the file, title, description and
                // type arrays, carrying the stored repeat and shuffle modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio628485/playlist_1073611_936288_628485";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio628485_track_files, R.array.Audio628485_track_titles, R.array.Audio628485_track_descriptions, R.array.Audio628485_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With a busy manager, the expandable flags are recomputed only on a fresh start,
            // since a restored state already holds them.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio628485_track_types, R.array.Audio628485_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion already in progress shows the refresh progress again on the new screen.
            if (Audio628485_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // The volume keys adjust media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation time; nothing else in this class reads it.
        if (display != null) this.lastRotation = display.getRotation();
        // -1 asks for the theme's toolbar colors instead of a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it
            // each time it is shown.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio628485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio628485.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress shown while track details are fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio628485.this.metadataTask != null) {
                            Audio628485.this.metadataTask.cancel(true);
                            Audio628485.this.metadataTask = null;
                            Audio628485.this.gettingTrackItem = null;
                            Audio628485.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as an always-visible toolbar action, or removed when sharing is turned
        // off.
        if (this.canShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists; if progress was requested before
        // the menu existed, it is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again when a delayed load is signalled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current track only when the service holds this playlist
                // and is not stopped; otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can be restored after the
                // refreshed playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries count as handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Share prefers what the service is playing, adding the uri for remote tracks;
                // without a loaded track it uses the playlist's current item, and the app name
                // text is the last fallback.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppName.getString(this, this.appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the return value comes from the
            // superclass.
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, current track and player state into the activity's
        // preferences each time the screen pauses.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2: every field with empty text hides its heading, divider and value, while
        // the title falls back to R.string.track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTv != null) {
                    String title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    titleTv.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                    if (artistTv != null) artistTv.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistView != null) artistView.setVisibility(View.VISIBLE);
                    if (artistTv != null) {
                        artistTv.setText(this.trackInfoArtist);
                        artistTv.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                    if (albumTv != null) albumTv.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumView != null) albumView.setVisibility(View.VISIBLE);
                    if (albumTv != null) {
                        albumTv.setText(this.trackInfoAlbum);
                        albumTv.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                    if (yearTv != null) yearTv.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearView != null) yearView.setVisibility(View.VISIBLE);
                    if (yearTv != null) {
                        yearTv.setText(this.trackInfoYear);
                        yearTv.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    if (shoutcastTv != null) shoutcastTv.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
                    if (shoutcastTv != null) {
                        shoutcastTv.setText(this.trackInfoShoutcast);
                        shoutcastTv.setVisibility(View.VISIBLE);
                    }
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description comes last because the scroll restore needs it: with no
                // description, or no view to show it in, the method returns before restoring the
                // scroll.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                    if (descTv != null) descTv.setVisibility(View.GONE);
                    return;
                }
                if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                if (descView != null) descView.setVisibility(View.VISIBLE);
                if (descTv != null) {
                    descTv.setText(this.trackInfoDescription);
                    descTv.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                // Scrolling is posted so it runs after the dialog has been laid out, when the text
                // has its full height.
                if (scrollView != null) scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio628485.this.trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup matching the track kind: live streams query stream
            // metadata, assets read the bundled file and anything else fetches the remote uri.
            final AudioItem track = this.gettingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the query and shows empty
                    // details straight away.
                    if (isNewBadUrl(track.uri)) {
                        this.gettingTrackItem = track;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new PlaylistResultHandler() {
                            @Override
                            public final void onResult(PlaylistResult result) {
                                // A null result marks the uri as bad so the next request for it is
                                // skipped.
                                if (result == null) {
                                    Audio628485.this.lastBadUrl = track.uri;
                                }
                                Audio628485.this.showTrackInfo(track, result);
                            }
                        });
                        this.metadataTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, PlaylistResult.empty());
                    return;
                }
                this.gettingTrackItem = track;
                if (track.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(new Audio628485_TrackInfoCallback(this, track));
                    this.metadataTask = task;
                    try {
                        String uri = track.uri;
                        String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        // The asset path joins the playlist's asset folder with the uri, for
                        // example folder "a" and uri "t.mp3" give "a/t.mp3"; a null or empty
                        // folder leaves the uri as it is.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio628485.this.showTrackInfo(track, PlaylistResult.empty());
                            }
                        });
                    }
                    return;
                }
                RemoteMetadataTask task = new RemoteMetadataTask(new Audio628485_TrackInfoCallback(this, track));
                this.metadataTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // Without a track to look up, removing the dialog and showing the error are posted so
            // they run after this preparation returns.
            if (this.handler != null) this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio628485.this.removeDialog(3);
                    Audio628485.this.showToast(Audio628485.this.getString(R.string.error_loading_current_track_info));
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Starts at repeat off, which stays checked when the mode is OFF.
        int checkedId = R.id.repeat_mode_off;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                // Checks the shuffle entry that matches the current mode so the radio group
                // reflects it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending types 1 to 3 passed to requestPermissions. Code 3 sets
     * ringtone type 4 (TYPE_ALARM). An empty results array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                // A grant sets the sound for the stored track, while a denial or an empty result
                // array sets nothing.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending request is cleared whatever the outcome, including for request codes handled
        // by the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: an EXPANDED status expands again, and a
        // SAVED status reloads the saved file if it is at most one day old.
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio628485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being looked up is saved only when present, so a restored null means no lookup
        // was running.
        if (this.gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putInt("PendingType", this.pendingPermissionType);
        outState.putInt("PendingTrack", this.pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view only while dialog 2 is
                // showing; otherwise the last stored value is saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startService = new Intent("com.mivorio.dev936288.app1073611.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
            bindService(startService, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is up, on every start.
        if (!this.serviceCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none is registered, so repeated starts
        // do not register twice; onStop clears the fields.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        // Draws the controls straight away; the service connection calls updateUi again once the
        // service is available.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistIsExpandable && !Audio628485_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Stops a running cache sync so it does not keep reading activity fields after the screen
        // stops.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens once connected or while a bind is pending, and both bind flags are
        // reset together.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceCacheBound) {
            unbindService(this.cacheServiceConnection);
            this.serviceCacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the view references makes the progress loop exit and later calls look the views
        // up again.
        this.titleView = null;
        this.seekBar = null;
        // Hides the refresh progress and clears the replay request, so it does not come back on
        // the next start.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color: the controls keep their background and only the theme colors
        // are applied.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass's content setup.
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime write-settings check exists, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestRingtonePermission(int ringtonePermissionRequest, int trackIndex) {
        // The pending type and track are stored before asking, because the permission result
        // arrives later in onRequestPermissionsResult without them.
        this.pendingPermissionType = ringtonePermissionRequest;
        this.pendingTrackIndex = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When the system says a rationale is due, a dialog explains first and requests only
            // after OK; negative, other buttons and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio628485.this.pendingPermissionType = -1;
                                Audio628485.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio628485.this.pendingPermissionType);
                                return;
                            default:
                                Audio628485.this.pendingPermissionType = -1;
                                Audio628485.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628485.this.pendingPermissionType = -1;
                        Audio628485.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // The request code is the sound type 1 to 3, which onRequestPermissionsResult maps
                // back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtonePermissionRequest);
                return;
            }
        }

        // With storage access already granted, the sound is set at once and the pending request is
        // cleared.
        switch (ringtonePermissionRequest) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(requestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored before the dialog so onActivityResult can resume the same request after the
        // settings screen.
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio628485.this.pendingPermissionType = -1;
                        Audio628485.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings access; the
                        // answer comes back through onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1073611"));
                        Audio628485.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio628485.this.pendingPermissionType = -1;
                        Audio628485.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio628485.this.pendingPermissionType = -1;
                Audio628485.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(requestMessage, onClickListener, onCancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that telephony exists; each failure shows a
     * toast naming the problem. On success SetRingtoneService does the work and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem base = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    base = this.playlist.getItem(trackIndex);
                }
                if (base != null) {
                    if (base.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_ITEM", base);
                        // The asset folder travels with the item so the service can locate bundled
                        // files.
                        ringtoneIntent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getPrefs() {
        // Repeat is stored under REPEAT_MODE and shuffle under PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev936288.app1073611.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode already answers OFF when nothing is stored, so the playlist and service
        // fallbacks apply only if it returns null.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same chain as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the local playlist, the icon and preferences; commit
        // writes synchronously, so the choice is on disk before the toast shows.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the icon and preferences; choosing SHUFFLE
     * reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrderAs reports a different order from the local one.
                if (this.playlist == null || !servicePlaylist.hasSameOrderAs(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * Shows the repeat state: OFF takes the repeat drawable tinted with activeColor, ONE_TRACK
     * takes the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted with
     * defaultColor by the final call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.defaultColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.defaultColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            int color;
            // SEQUENTIAL tints the shuffle drawable with activeColor; SHUFFLE keeps the current
            // drawable and tints it with defaultColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.defaultColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewBadUrl(String url) {
        // A null uri is never looked up; any other uri is looked up unless it equals the last
        // failed one.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private void fillTrackInfo(AudioItem track, PlaylistResult info) {
        String shoutcastText;
        // Real metadata puts the song title under the track title with a blank line between them
        // and fills the stream status, listener counts and bitrate; an empty or null result shows
        // only the track title.
        if (info != null && info != PlaylistResult.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + nl + nl + info.getSongTitle() : track.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = track.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so the dialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    void showTrackInfo(final AudioItem track, final PlaylistResult info) {
        // The task fields are cleared at once, while the dialog work is posted to the handler so
        // it runs on the handler's thread whichever thread delivers the result.
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio628485.this.removeDialog(3);
                    Audio628485.this.fillTrackInfo(track, info);
                    // A new lookup always opens the details at the top.
                    Audio628485.this.trackInfoScrollY = 0;
                    Audio628485.this.showingTrackInfo = true;
                    Audio628485.this.showDialog(2);
                    Audio628485.this.isNewBadUrl(track.uri);
                }
            });
        }
    }

    /**
     * Pause shows only while this playlist plays, and exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Buttons are looked up lazily because this can run before onCreate has cached them.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 takes the text color from the toolbar theme, if one is set; any other value is used
        // directly.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.defaultColor = ThemeUtils.getActiveColor(ThemeUtils.wrap(this, toolbarThemeId));
            }
        } else {
            this.defaultColor = color;
        }
        // activeColor starts equal to defaultColor and is replaced by the theme's inactive variant
        // when a toolbar theme exists.
        this.activeColor = this.defaultColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.activeColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarThemeId), this.defaultColor);
        }
        // Transport icons and time and title text take defaultColor, while the shuffle and repeat
        // indicators take activeColor.
        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.defaultColor);
        }
        TextView curText = (TextView) findViewById(R.id.time_current);
        if (curText != null) {
            curText.setTextColor(this.defaultColor);
        }
        controlButton = (ImageView) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.defaultColor);
        }
    }

    /** Reconciles the cache records with the playlist, run when either of them arrives. */
    private void startCacheSync() {
        if (this.serviceCacheBound) {
            // A new task is created on each call; the field holds only the most recent one, which
            // is the one onStop cancels.
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistAdapter() {
        // Each playlist refresh first reconciles cache flags, then updates the list.
        startCacheSync();
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and later only receives the new playlist, which keeps the
        // list from being rebuilt.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the first fully visible row saved by saveListPosition.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or is paused on another
                // playlist; the && binds tighter than ||, so a paused service holding this
                // playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The explicit track request is used once, whether or not it played.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences file, where saveListPosition writes listIndex; a
        // missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, and is stored
            // as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are stored with the position when a
                    // playlist exists.
                    if (this.playlist != null) {
                        String state = this.playlist.playerState.name();
                        editor.putString("playerState", state);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The index is set before the item is read, so it moves even when nothing ends up
            // playing.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem base = null;
        if (adapter != null) {
            base = (AudioItem) adapter.getItem(trackIndex);
        }
        // Playback needs both an item at that row and a bound service; otherwise nothing more
        // happens.
        if (!(base == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.savedPosition = 0;
            this.audioService.setResumeFromSavedPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // Already bound: refresh the controls now; otherwise bind using the play intent and
            // let the connection callback refresh them.
            if (this.serviceBound) {
                updateUi();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (!(this.audioService == null || this.playlist == null)) {
            // True only when a service and a playlist exist and isSameAs reports the service's
            // list as this playlist.
            result = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return result;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even without a view, so it is saved and restored with the
        // instance state.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void showToast(String toastMessage) {
        // Null or empty messages show nothing.
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(toastMessage);
            this.toast.show();
        }
    }

    private void startBlinking() {
        // Restarts the blink timer; the time view is toggled only once it has been looked up.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time is forced visible so a hidden blink phase cannot stick; nothing
        // happens until the time view has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again when onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the name is non-empty and that file exists in
        // the cache directory.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the new playlist to the service, carrying over the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // When the service holds no list, the new list is handed over without copying any
            // index or state.
            if (servicePlaylist != null) {
                Playlist.getDefault();
                // If the service's list is identical to the current one, no index is carried over;
                // if it is a different playlist from the new one, the method returns and the
                // service keeps its list.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service reports; otherwise the item is found in the new list, first as an
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.savedPosition = 0;
        }
    }

    private void setCurrentTimeText(String time) {
        // Cached after the first lookup; the progress loop and the blinker use the same field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void updateUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service playing this playlist, the controls reset: bar disabled at 0, play
            // button shown, both times 0:00 and the no track title.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                this.seekBar.setEnabled(true);
                // With a loaded track the bar's maximum is the duration, so progress values are in
                // the same units as getCurrentPosition.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or it
                    // reads no track, so an error or blank title set by a broadcast stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && Audio628485.this.audioService != null) {
                            if (Audio628485.this.isPlayingCurrentPlaylist()) {
                                Audio628485.this.audioService.seekTo(progress);
                            }
                            Audio628485.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause while the service plays and play otherwise.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the saved playlist file if it is not older than maxAge; the
        // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.LOAD", null, this, Audio628485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628485_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628485_PlaylistManager.class);
        // Seeds the manager's static current playlist with an empty expander result carrying the
        // current modes before the manager fills it from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio628485/playlist_1073611_936288_628485";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio628485_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628485_track_files);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628485_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628485_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628485_track_types);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628485_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.SAVE", null, this, Audio628485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628485_playlist.json");
        // The playlist reaches the manager through its static current playlist; the intent carries
        // only the file name.
        Audio628485_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        boolean startWhenReady = true;
        // With the menu built, the refresh item's action view is expanded now; otherwise the
        // request is recorded for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Reconciles cache records with the playlist on a background thread and reports whether any
     * row needs redrawing; it reads the activity's fields directly through activity.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio628485 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean needUpdateView = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isSaveEnabled();
                boolean isCacheLoadingEnabled = CacheSettings.isBackgroundDownloadEnabled();
                if (this.activity.audioService != null) {
                    // isCurrentItem matters only together with isPlayingCurrentPlaylist: when the
                    // service plays another list, every PLAYING or STREAMING row is stopped and no
                    // row gets a playing status.
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem tempCurrentItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before every row so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.matches(tempCurrentItem);
                            if (this.activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                // Saved entries whose file is gone, or whose caching is disabled,
                                // lose their saved flag; DOWNLOADED entries that are not yet saved
                                // gain the flag when the file exists and otherwise fall back to
                                // status NONE.
                                if (cacheItem.saved) {
                                    if (!(isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename))) {
                                        this.activity.audioCacheService.setItemFlag(path, false);
                                        needUpdateView = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }
                                    needUpdateView = true;
                                }
                                // The status read before the flag updates decides the next step:
                                // queued remote, non-live items start downloading when background
                                // downloads are enabled, and rows marked playing or streaming that
                                // are not current become STOPPED.
                                CacheItem.Status currentStatus = cacheItem.status;
                                if (isCacheLoadingEnabled && currentStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((currentStatus == CacheItem.Status.PLAYING || currentStatus == CacheItem.Status.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                    needUpdateView = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.PLAYING);
                                    }
                                    needUpdateView = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.PAUSED);
                                    needUpdateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only saved flags and DOWNLOADED entries are
                    // reconciled, and playback statuses are left alone.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.saved) {
                                    if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }
                                }
                                needUpdateView = true;
                            }
                        }
                    }
                }
            }
            return needUpdateView;
        }

        @Override
        protected final void onPostExecute(Boolean updateView) {
            // Redraws the rows only for a pass that was not cancelled, reported a change and still
            // has a list.
            if (!isCancelled() && updateView && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
