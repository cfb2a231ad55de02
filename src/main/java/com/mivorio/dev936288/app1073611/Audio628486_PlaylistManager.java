/*
 * Runs as a background service that loads a playlist from a file, adds tracks from string-array
 * resources to the loaded playlist, and saves playlists, reporting each outcome as a local
 * broadcast. Work intents are handled one at a time on the worker thread in onHandleIntent. A
 * cancel intent is caught earlier, on the main thread in onStartCommand, and signals the worker
 * through volatile fields. The current playlist lives in a static field shared by the load, expand
 * and save actions. Every status change is also written to shared preferences, so other components
 * can read progress through readStatus and the is* helpers without binding to the service.
 */
package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628486_PlaylistManager extends IntentService {
    /**
     * Actions this service accepts; the four below are broadcast actions it sends back through
     * LocalBroadcastManager.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.ERROR";


    public static final String EXTRA_FILENAME = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used as the max age when a load intent carries no EXTRA_MAX_AGE_MILLISECS, so such a load
     * accepts a file saved up to 86,400,000 ms earlier.
     */
    private static final long ONE_DAY_MILLISECS = (1000L * 60L * 60L * 24L);

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance while the process lives, and expand and
     * save act on whatever a previous load or expand stored here.
     */
    private static Playlist loadedPlaylist;
    /**
     * These four are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    public Audio628486_PlaylistManager() {
        super("Audio628486_PlaylistManager");
        // UNKNOWN is held only in memory here; preferences are untouched until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts the file
     * whatever its saved time.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio628486_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so only a read or write outside a save
        // is marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This check runs on the main thread before the intent is queued, so a cancel takes
            // effect while another intent is still running on the worker. The cancel intent is
            // still passed on and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default of one day applies; 0 or below skips the age check
                // entirely.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty name fails at once; with a null name the error broadcast carries
                // no filename extra.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and never stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist == null) {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
                        // status goes out in EXTRA_STATUS so receivers can tell the cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist gets the new playlist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a setLoadedPlaylist call from
                // elsewhere during expansion does not change the source.
                final Playlist srcPlaylist = loadedPlaylist;
                if (srcPlaylist != null) {
                    Playlist destPlaylist = null;
                    String playlistId = srcPlaylist.id;
                    // All four resource ids must be supplied; the default 0 is not a valid id, and
                    // getStringArray would throw Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel is checked before an expander exists, so no work starts once a
                    // cancel has arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (srcPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this, srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist takes the source's metadata; only the tracks
                                // come from the resource arrays.
                                expander.annotation = srcPlaylist.annotation;
                                expander.image = srcPlaylist.image;
                                expander.creator = srcPlaylist.creator;
                                expander.info = srcPlaylist.info;
                                destPlaylist = expander.addTracks(files, titlesArray, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A null expander means resources were unavailable; destPlaylist is then null
                    // and the result is ERROR_EXPANDING rather than a cancel.
                    if (expander == null || !expander.isCancelled()) {
                        if (destPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist before it replaces the
                            // source one here.
                            AudioService.onPlaylistExpanded(destPlaylist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(destPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save runs on the same worker thread after the expanded
                            // broadcast. Status moves on to SAVING and then SAVED or ERROR_SAVING,
                            // with a separate broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(destPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored; a null playlist or name ends in
                // ERROR_SAVING.
                final Playlist srcPlaylist = loadedPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(srcPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the load is cancelled, has failed, is stale, is missing or cannot be read.
     * Each of these except a cancel sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is now minus the saved time. For example, with a max age of 86,400,000
                // and a file saved two days earlier, the age of 172,800,000 gives STALE and null.
                // A saved time later than now gives a negative age, which also counts as stale
                // unless max age is 0 or below.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.savedTime;
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel and stores it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Set once after the try, so each failed load records exactly one error status.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy and a cancel intent act on this
            // writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                // Returning here skips the generic failure below, which only handles a rejected
                // playlist or name.
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Memory and preferences are updated together. broadcastError reads the field, so each error
     * path calls this first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Returns the prefix shared by the action and broadcast strings; the EXTRA_ keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.";
    }

    private static final String PLAYLISTMANAGER_PREFS_FILENAME = "com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been saved. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String strStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    /**
     * These helpers reflect the last saved status, so a LOADING or EXPANDING left by a killed
     * process stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus entry) {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, entry.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present; filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so code outside the service can replace the playlist that expand and save will use
     * next.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio628486_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
