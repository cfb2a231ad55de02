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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * Implements the click, track-click and track-context-menu interfaces, so this one instance is
 * passed as listener to the control buttons and to PlaylistAdapter, and every user action ends up
 * in a method of this class.
 */
public class Audio626296 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog once and onPrepareDialog
     * fills it on every show. DIALOG_GETTING_METADATA starts a metadata task, and
     * DIALOG_TRACK_INFO displays what that task produced.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    /**
     * These codes double as the sound "type" kept in pendingType and as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set; 50 is kept apart for the
     * write-settings activity result handled in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu groups name the action while the menu item id carries the playlist row
     * position, so onContextItemSelected reads the track index back from getItemId; MENU_ID_NONE
     * fills the order argument of menu.add.
     */
    private static final int MENU_ID_NONE = 0;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_BASIC = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_ASAP = 13;
    private static final int MENU_GROUP_PLAY_IF_CACHED = 14;
    private static final int MENU_GROUP_PLAY_ONLINE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE_OFFLINE_FILE = 19;

    /**
     * File the playlist manager loads from and saves to, and the name given to every playlist
     * built on this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio626296_playlist.json";
    private static final String PLAYLIST_NAME = "Audio626296/playlist_1073611_936288_626296";
    /**
     * Max age passed with LOAD requests; 86400000 ms is one day. onCreate passes 0 instead when it
     * is restoring a track-info dialog or metadata fetch.
     */
    private static final long SAVE_PLAYLIST_AFTER_THIS_TIME_MILLISECS = 86400000L;
    /**
     * Shuffle and repeat modes live in this named preference file, while the list scroll position
     * uses getPreferences(MODE_PRIVATE), a separate activity-private file.
     */
    private static final String APP_PREFS = "com.mivorio.dev936288.app1073611.AudioActivity";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    private static boolean debug = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    private TextView trackTitle;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Binding callbacks for the audio service; connecting is where the local playlist and the
     * service's playlist are reconciled and where pending autoplay finally runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called on the main thread once binding completes; refreshes the controls first, then
        // settles which playlist instance the service and this screen share.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the later steps test
            // audioService for null before using it.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // Reconnecting to a service paused on this playlist restarts the blinking elapsed-time
            // display that marks the paused state.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // A same playlist already held by the service is adopted here, so the list shows the
            // service's current index and player state; an empty or missing service playlist is
            // replaced by the local one; a different non-empty one is left playing untouched.
            Playlist audioServicePlaylist = null;
            if (playlist != null && audioService != null) {
                audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Clearing the saved position keeps the service from resuming mid-track on
                        // the next play request.
                        audioService.savedPosition = 0;
                        audioService.setResumeFromSavedPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setResumeFromSavedPosition(false);
                }
                // An AutoPlayTrack index from the launching intent is played once the service
                // exists, then reset to -1 so a later rebind does not replay it; autoPlayPending
                // instead starts from track 0. Both need the local playlist to be present already.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes, which only now are reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service is bound, its records can be compared with the playlist, so a
        // cache sync starts right away.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the cache file "audio_cache.dat" and hands this screen's own cache file name
            // to mergeAndDelete, both before the first sync runs.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio626296_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheMap is dropped on disconnect; startCacheSync checks cacheBound, so no new sync
            // starts until the service is bound again.
            cacheBound = false;
            cacheMap = null;
        }
    };

    /** Reconciles the cache records with the playlist, run when either of them arrives. */
    private void startCacheSync() {
        // Each call starts a fresh task and replaces cacheSyncTask, which onStop cancels; a call
        // before the cache service is bound does nothing.
        if (cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;

    /**
     * doInBackground runs on a worker thread and reads the activity's playlist, audioService and
     * cacheService fields directly, returning whether any cache record changed; onPostExecute then
     * redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; every step of the task goes through it.
         */
        Audio626296 activity;

        /**
         * Walks every track of the playlist and updates its cache record; the branch taken depends
         * on whether the audio service is bound.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When the service plays this playlist, its current item marks the one row whose
                // status is forced below; otherwise currentTrack is AudioItem.empty() and the
                // later checks still require playingThisPlaylist before treating any row as
                // current.
                boolean playingThisPlaylist = false;
                boolean saveWhenCached = CacheSettings.isSaveEnabled();
                boolean downloadInBackground = CacheSettings.isBackgroundDownloadEnabled();
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved record stays saved only while saving is enabled and its
                                // non-empty filename exists in the cache directory; otherwise its
                                // saved flag is cleared and the list must redraw.
                                if (cacheItem.saved) {
                                    boolean cacheIsPresent = saveWhenCached
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (!cacheIsPresent) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unsaved record marked DOWNLOADED is promoted to saved
                                    // when its file is present, or reset to NONE when it is not;
                                    // either way the row changes.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean cacheIsPresent = saveWhenCached
                                                && activity.cacheService != null
                                                && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                        if (cacheIsPresent) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // A QUEUED item is downloaded now when background download is
                                // enabled, except for local or live-stream tracks; in every other
                                // case a PLAYING or STREAMING mark on a row that is not the
                                // service's current track of this playlist is turned into STOPPED.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (downloadInBackground && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else {
                                    if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as the steps above set it.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only saved and downloaded flags are reconciled;
                    // playback marks are left untouched because there is no current track to
                    // compare against.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean cacheIsPresent = saveWhenCached
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (cacheIsPresent) {
                                        // A saved record whose file is present needs no change, so
                                        // continue skips setting changed.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Records that are neither saved nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheIsPresent = saveWhenCached
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (cacheIsPresent) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after one of the flag or status updates above, so
                                // changed is never set for an untouched record.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is redrawn only when a record changed and the task was not cancelled,
            // which also covers a sync cut short by onStop.
            if (!this.isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The playlist shown in the list; after onServiceConnected or a sync it can be the same
     * instance the service holds, so mode and index changes on it then reach the service too.
     */
    private Playlist playlist;
    /**
     * Last text put into the track title, kept for instance state and compared with the no_track
     * string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Resource id of the app name used in share text when no track description is available;
     * resolved once in onCreate.
     */
    int shareFallbackId = -1;

    private AudioCacheMap cacheMap;
    /**
     * Track to start once both the playlist and the service exist, -1 for none; read from the
     * AutoPlayTrack intent extra and cleared after the first attempt whether or not playback
     * began.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private Toast toast = null;
    /**
     * Both colors start equal; applyThemeColor replaces them from the toolbar theme or from the
     * color it is given.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int swatchColor;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Sound type and track carried across the asynchronous write-settings and storage-permission
     * steps; -1 means nothing is pending, and the steps reset both once they finish or are
     * cancelled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Track-info dialog content, filled by showTrackInfo, rendered in onPrepareDialog and written
     * to instance state so the dialog survives recreation with the same text and scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched while the progress dialog is up; when it comes back
     * from saved state, onCreate treats the list as needing an update and asks for an immediate
     * save.
     */
    AudioItem gettingTrackInfo;
    MetadataTask metadataTask;

    /**
     * URL compared by isNewBadUrl; volatile so reads see writes made from other threads.
     */
    volatile String lastBadUrl;

    /**
     * True when the track list must be built by the playlist manager service rather than directly
     * from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * refreshItem is the toolbar refresh action, null until the options menu exists or whenever
     * refresh is not offered; startProgressWhenReady remembers a refresh animation requested
     * before the item existed, and needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean blinkOn = false;
    /**
     * Each tick flips the elapsed-time text between visible and invisible; the timer is started
     * while playback is paused and stopped by startBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used to move dialog changes out of the calls that trigger them.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once per second while it plays; it stops rescheduling itself once
     * isPlaying is false, and updateControls posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by a parenthesised artist, album and
     * year list that skips empty parts, so title "Song" with artist "A" and album "B" gives "Song
     * (A, B)", and with only album "B" gives "Song (B)". An item with no title uses just its uri.
     */
    private String formatNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description = description + album;

                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description = description + year;
                            }
                        }
                    }
                    description = description + ")";
                }
                // Audio casts get their uri appended after a space, giving for example "Song (A) "
                // followed by the uri.
                if (item.isAudioCast()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Even an empty description is wrapped in the listening_to string, so the returned text
        // always carries that template.
        return (getString(R.string.listening_to, description));
    }

    /**
     * Stores type and index first, because the permission result arrives later in
     * onRequestPermissionsResult, which receives only the request code.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, either a confirm dialog explains it and its OK button issues the
        // request, or the request goes out directly; in both cases the request code is the sound
        // type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626296.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the sound is applied at once and the pending fields cleared, so
            // onRequestPermissionsResult plays no part.
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
     * argument travels as the MAX_AGE_MILLISECS extra.
     */
    private void requestPlaylistLoad(long alsoSaveIfOlderThanMillis) {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.LOAD", null, this, Audio626296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", alsoSaveIfOlderThanMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and an optional stream result, then swaps the
     * progress dialog for the info dialog; the work is posted to the main-thread handler so it
     * also works when called off the main thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        // Clearing the task and item first means a later cancel of the progress dialog finds no
        // task to cancel.
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    // With no result, or the empty result, only the item title is shown and the
                    // stream section is blanked, which hides it in onPrepareDialog.
                    if (result == null || result == PlaylistResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A stream's song title is added below the item title after a blank line,
                        // so "Station" and "Song" give "Station", two line separators, then
                        // "Song".
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                            item.title + crlf + crlf + result.getSongTitle() :
                            item.title);
                        // Status 0 selects the offline text and any other value the online text;
                        // current and unique listeners, peak, maximum and bitrate follow one per
                        // line.
                        String shoutcast = getString((result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reports results of SetRingtoneService runs started by applySound: success toasts the sound
     * type, read as ringtone when the extra is absent, and an error toasts the message the service
     * sent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio626296.this, getString(R.string.sound_set, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio626296.this, intent.getStringExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * SHUFFLE only recolors the icon to the active color and keeps the current drawable;
     * SEQUENTIAL and any other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * stores the mode name with a synchronous commit, and toasts only a non-empty message, which
     * is why the options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the local
                // one or there is no local playlist, so a list already matching the freshly
                // shuffled local order is not shuffled a second time.
                boolean generateNewShuffle = (playlist != null ? !audioServicePlaylist.hasSameOrderAs(playlist) : true);
                if (generateNewShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadShuffleMode turns it back into a constant with
                // valueOf.
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the active color; ALL_TRACKS uses the plain
     * icon in the active color, and OFF or any other mode the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then updates the indicator, stores
     * the preference and shows the optional toast, in the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; back or a
     * touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause only while the service is playing this playlist, so playback of another playlist
     * still shows play. The buttons are looked up when still null because they live in the
     * inflated music controls.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl; with lastBadUrl null every non-null
     * URL counts as new, and a null URL never does.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to open the system write-settings screen for this package; the answer returns
     * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues with
     * requestStoragePermission using the stored type and index.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1073611"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Reuses one Toast so a new message replaces the visible text instead of queueing another
     * toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the audio service; every action is ignored unless the
     * service's playlist is this screen's, so events from another playlist never touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of an AudioService.State constant;
                    // valueOf throws on anything else.
                    AudioService.State state = AudioService.State.valueOf(sState);
                    switch (state) {
                        // Stopped: the seek bar and time reset, play is shown, blinking stops, and
                        // the title is blanked unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateControls reloads duration, position and title and
                        // restarts the progress poller.
                        case Playing:
                            updateControls();
                            updatePlayButtons(true);
                            startBlinking();
                            break;

                        // Paused: the elapsed time blinks until playback resumes or stops.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing: the service's now-playing text becomes the title, the pause
                        // button is shown and the position resets to 0:00 before the track is
                        // loaded.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    // Every state change redraws all rows, since rows reflect per-track playback
                    // state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; otherwise, while the service is stopped and
                    // the title is not no_track, the text is blanked so a stopped player keeps an
                    // empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.State.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev936288.app1073611.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the local one and
     * is shared with the service, a failed load falls back to expanding from resources, and an
     * expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service with
                // the old playlist: true when the service has no playlist or the same one.
                boolean isPlayingAudioServicePlaylist = (
                    (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist))
                    )
                );
                // The stored preference modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio626296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is saved back through the manager, with
                    // savePlaylistState first registering it as the manager's current playlist.
                    savePlaylistState();
                    if (isPlayingAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    updateControls();
                    // The blink resumes when the service sits paused on this playlist, matching
                    // what onServiceConnected does on a fresh bind.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the tracks are expanded from resources instead,
                // which also starts the refresh animation.
                refreshPlaylist();
            } else if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingAudioServicePlaylist = (
                    (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist))
                    )
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio626296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expand request already asked the manager to save afterwards, so unlike
                    // PLAYLIST_LOADED nothing is saved here.
                    if (isPlayingAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has handling, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio626296.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service has no playlist
        // yet, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.getDefault();
                // When the service's playlist is not identical to the activity's current one, it
                // must at least be the same playlist, or the service keeps playing its own and
                // nothing is handed over.
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Repairs the current index: if the service's index is -1 or no longer points
                    // at its current item, that item is looked up in the new playlist, first as an
                    // item and then by uri; a track at index 3 in the old order that sits at 5
                    // after reordering gives 5.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only an index that isValidIndex accepts is applied; otherwise the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state, so rows can show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting savedPosition keeps the service from resuming at an offset from before the
            // switch.
            audioService.savedPosition = 0;
        }
    }

    /**
     * color -1 means derive the active color from the toolbar theme, and any other value is used
     * as is; the inactive color is then derived from the active one through the same theme, or
     * simply equals it when the theme attribute is missing.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.wrap(this, style));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, style), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color;
        // shuffle and repeat start inactive until their update methods recolor them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView end = (TextView) findViewById(R.id.time_total);
        if (end != null) {
            end.setTextColor(activeColor);
        }
    }

    /**
     * swatch -1 means no swatch, leaving the controls background unchanged; the theme color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(color);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio; the first failing check toasts and stops.
     * Otherwise SetRingtoneService receives the item, asset folder and type, and reports back
     * through SetRingtoneReceiver.
     */
    private void applySound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeLabel(type);
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        setRingtone.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and keeps it for later calls.
     */
    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Each added item's id is the row position, which onContextItemSelected reads back as the
     * track index; long-pressing row 4 adds track info, ringtone on phones only, notification,
     * alarm and share entries, all with id 4.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs the item; without one the header falls back to a generic title,
                // but the sound and share entries are still offered.
                menu.add(MENU_GROUP_BASIC, position, MENU_ID_NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(MENU_GROUP_RINGTONE, position, MENU_ID_NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, MENU_ID_NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, MENU_ID_NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, MENU_ID_NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the item's group, with the item id as the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        // Id -1 is not a track position, so such items go straight to the superclass.
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case MENU_GROUP_BASIC:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;

                // Each sound group checks WRITE_SETTINGS first: when granted it continues to the
                // storage permission, otherwise the user is sent to system settings; either way
                // the type and index travel along.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_ALARM, index);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_ALARM, index);
                        }
                    }
                    break;

                // Shares the formatNowPlaying text, or the app name wrapped in listening_to if
                // that text is empty; no activity is started when the playlist or the item is
                // missing.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String message = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = formatNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    message = AppName.getString(this, shareFallbackId);
                                    message = getString(R.string.listening_to, message);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // For remote, non-live tracks, builds a PendingIntent that plays this track from
                // this playlist and passes it to the cache download, so playback begins once the
                // file is fetched.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes from UniqueIds.next keep each PendingIntent
                            // apart from earlier ones built from equal intents.
                            int requestCode = UniqueIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev936288.app1073611.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_MANAGER_PREFIX", Audio626296_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TITLE", title);
                            }
                            // A PendingIntent that loads PLAYLIST_FILENAME travels with the play
                            // intent as its PLAYLIST_LOAD_INTENT extra.
                            Intent loadIntent = Audio626296_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise AudioCacheService is started with the same uri and
                                // autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent cacheDownload = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownload.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                                    cacheDownload.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", true);
                                    cacheDownload.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(cacheDownload);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: remote, non-live tracks go through the bound cache service when
                // present, or a DOWNLOAD intent when it is not.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent cacheDownload = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownload.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                                    cacheDownload.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false);
                                    startService(cacheDownload);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; nothing happens while it is unbound.
                case MENU_GROUP_DOWNLOAD_ASAP:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;

                // Removes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case MENU_GROUP_REMOVE_OFFLINE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheDelete = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheDelete.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                                startService(cacheDelete);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // For the service's current track of this playlist, the service seeks to 0 and the
                // stored progress resets; for any other track only the cached progress resets,
                // which needs the cache service. The rows redraw only if something changed.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentMedia = (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index));
                        if (isCurrentMedia) {
                            audioService.savedPosition = 0;
                            audioService.setResumeFromSavedPosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the service's current track of this playlist and
                // clear its resume position first; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentMedia = (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index));
                        if (isCurrentMedia) {
                            audioService.savedPosition = 0;
                            audioService.setResumeFromSavedPosition(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentMedia = (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index));
                        if (isCurrentMedia) {
                            audioService.savedPosition = 0;
                            audioService.setResumeFromSavedPosition(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Both play groups just play the track, whether or not it is cached.
                case MENU_GROUP_PLAY_IF_CACHED:
                case MENU_GROUP_PLAY_ONLINE:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return (result);
    }

    /**
     * Back from the write-settings screen: with permission now granted and a type and track
     * pending, continues to the storage permission step; without it the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1) {
                    if (pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * statusText is updated even when the view is missing, so the text is kept for the no_track
     * checks and for instance state.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(newTitle);
        }
    }

    /**
     * Starts an EXPAND run: a playlist built by the expander with the current modes becomes the
     * manager's current playlist, and the resource array ids for files, titles, descriptions and
     * types go along with SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, either of which stops the animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626296_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio626296_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626296_track_files);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626296_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626296_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626296_track_types);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Runs whenever the local playlist changes: starts a cache sync, creates the adapter on first
     * use or swaps its playlist, restores the scroll position, then handles pending autoplay.
     */
    private void refreshAdapter() {
        startCacheSync();
        if (recycler == null) {
            return;
        }
        // The adapter receives this activity three times, as context, track-click listener and
        // context-menu listener.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio626296
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts current playback; the request is cleared either way. With
        // AutoPlayTrack 2 while the service plays another list, nothing plays and autoPlayTrack
        // becomes -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return (getSharedPreferences(APP_PREFS, MODE_PRIVATE));
    }

    /**
     * The stored preference wins; because loadShuffleMode defaults to SEQUENTIAL whenever the
     * preferences exist, the playlist and service fallbacks are reached only if
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return (result);
    }

    /**
     * Same order as getShuffleMode: stored preference, then local playlist, then service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return (result);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return (result);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return (result);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first completely visible row, 0 when none is, plus the playlist's player state
     * name and current index, all in one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstIndex);
                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with both a service and a local playlist, and the service's playlist isSameAs the
     * local one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Writing system settings needs an explicit user grant from Android M on; earlier versions
     * have no such check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return (result);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a device reporting
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return (result);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the remembered request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service: when it plays this playlist, enables the seek
     * bar, loads duration, position and title, installs the seek listener and restarts polling;
     * otherwise disables the bar and resets everything to 0:00 and no_track.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is set or
                    // it reads no_track, so an error or status message stays visible.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String current = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(current);
                    int totalTime = audioService.getDuration();
                    String total = "0:00";
                    // A duration of -1 means unknown and shows as 0:00.
                    if (totalTime != -1) {
                        total = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(total);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the user's drags seek; setProgress calls from the poller and
                        // broadcasts also fire this callback, with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Routes taps on the music-control buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the service when it plays this playlist; otherwise they
                // only move the local selection and redraw the list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Registers the local playlist as the manager's current playlist before sending SAVE for
     * PLAYLIST_FILENAME; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.SAVE", null, this, Audio626296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Playlist savePlaylist = playlist;
        Audio626296_PlaylistManager.setCurrentPlaylist(savePlaylist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible; nothing happens while the time
     * label has not been looked up yet.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (timeCurrent != null) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track locally, then, if the adapter has an item at that index and a service
     * exists, hands the playlist to the service, clears its resume position and sends a play
     * intent with the index; without a service nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem option = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (option != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;
                audioService.setResumeFromSavedPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing trackTitle makes setTrackTitle look the view up again.
                trackTitle = null;
                // When not yet bound, binding uses the play intent and the controls refresh from
                // onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio626296_activity_title));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the views, restores saved state, then obtains the playlist either directly from
     * resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626296_activity_title);
        // The music controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // layout keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // layoutManager is also what saveListPosition and restoreListPosition use to read and set
        // the scroll position.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) {
            shareFallbackId = AppName.getResourceId(this);
        }

        boolean needToUpdateList = false;
        // Restores dialog, permission and title state written by onSaveInstanceState; a showing
        // track-info dialog or an unfinished metadata fetch sets needToUpdateList.
        if (savedInstanceState != null) {
            needToUpdateList = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needToUpdateList;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingTrack", -1);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needToUpdateList = true;
            }
            String title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = title;
            String album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            String artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            String year = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcast;
            String description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = description;
            int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;
            String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            boolean start = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = start;
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, -1 when absent, is played once both the playlist and the service
            // exist.
            int autoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = autoPlay;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the playlist manager idle, an expandable playlist is loaded through the service
        // while a plain one is built from resources at once; with it busy, no request is made
        // here, the flags are set on a fresh start and the spinner is shown while it expands.
        if (!Audio626296_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626296_track_types, R.array.Audio626296_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring a track-info dialog or metadata fetch passes 0 as max age; otherwise
                // one day.
                long whenToSave = (showingTrackInfo || needToUpdateList ? 0 : SAVE_PLAYLIST_AFTER_THIS_TIME_MILLISECS);
                requestPlaylistLoad(whenToSave);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                    this,
                    R.array.Audio626296_track_files,
                    R.array.Audio626296_track_titles,
                    R.array.Audio626296_track_descriptions,
                    R.array.Audio626296_track_types
                );
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio626296_track_types, R.array.Audio626296_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            if (Audio626296_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Track info: OK and cancel both clear showingTrackInfo so the dialog is not restored after
     * recreation. Getting metadata: cancelling the progress dialog cancels the running task and
     * removes the dialog, so the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise; the refresh
     * item is kept only when needRefreshAction, and a refresh requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu actions report handled, or fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before refreshing, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the service's current index only when the service plays this playlist
                // and is not stopped.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one handled stays false
                // and the superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle items leave handled false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text is the service's now-playing text when a track is loaded, plus the uri
            // for audio casts; otherwise the local current item's description; otherwise the app
            // name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    boolean isAudioCast = (currentTrack != null ? currentTrack.isAudioCast() : false);
                    if (isAudioCast) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = formatNowPlaying(audioItem);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = AppName.getString(this, shareFallbackId);
                    message = getString(R.string.listening_to, message);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Runs before each display of a dialog created in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_METADATA: {
                // Picks a metadata task by item type and returns while it runs; each task receives
                // a listener built with this activity and the item.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams are queried through ShoutcastMetadataTask only for a URL
                    // isNewBadUrl accepts; otherwise the info dialog opens at once with the item's
                    // own fields.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            gettingTrackInfo = item;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio626296_MetadataListener(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, PlaylistResult.empty());
                        return;
                    }
                    gettingTrackInfo = item;
                    // Assets are opened from the playlist's asset folder, so folder "tracks" and
                    // uri "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new Audio626296_TrackInfoCallback(this, item));
                        metadataTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the progress
                            // dialog is removed on a later pass of the main loop.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any other item is read remotely from its uri.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio626296_TrackInfoCallback(this, item));
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is removed through the handler, after
                // this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream and description) is shown
                // with its heading and divider only when its text is non-empty; an empty title
                // shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        String text = trackInfoArtist;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        String text = trackInfoAlbum;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        String text = trackInfoYear;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        String text = trackInfoShoutcast;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        String text = trackInfoDescription;
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied via post, after layout, so it
                                // also works on a freshly inflated view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with a START intent unless bound or binding, binds the cache
     * service, registers the three local receivers (each only when not yet registered), then syncs
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev936288.app1073611.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntent = new IntentFilter("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED");
            audioServiceIntent.addAction("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntent.addAction("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED");
            audioServiceIntent.addAction("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED");
            audioServiceIntent.addAction("com.mivorio.dev936288.app1073611.broadcast.ERROR");
            audioServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntent);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntent = new IntentFilter("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET");
            ringtoneIntent.addAction("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR");
            ringtoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntent);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntent = new IntentFilter("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntent.addAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntent.addAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntent.addAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntent.addAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.ERROR");
            playlistManagerIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntent);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and clears view references so
     * they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio626296_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;

        }
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();

    }

    /**
     * Keys match those read in onCreate; the dialog's live scroll offset is captured only while
     * track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingTrack", pendingIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, a manager status of EXPANDED triggers a new expand and SAVED a
     * reload with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio626296_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(SAVE_PLAYLIST_AFTER_THIS_TIME_MILLISECS);
            }
        }
    }

    /**
     * retainingInstance is set while the instance is being retained across a configuration change
     * and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The request code is the sound type from requestStoragePermission; when granted, the sound is
     * applied to pendingIndex. The pending fields are cleared for any outcome, unrelated codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = subMenu.findItem(menuItemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }
}
