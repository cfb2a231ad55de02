/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records progress as a PlaylistStatus, both in a field and in private SharedPreferences, so other
 * components can poll it through the static getters. LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it, and SAVE
 * writes the current playlist. The playlist that is loaded or expanded is kept in a static field
 * shared with callers. Results and failures are announced through LocalBroadcastManager, with the
 * file name or playlist id as extras. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the worker and marks the running loader or expander cancelled before
 * stopping the service.
 */
package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626296_PlaylistManager extends IntentService
{

    /**
     * The string names the worker thread. The status starts as UNKNOWN only in memory; the stored
     * copy is not written until setStatus runs.
     */
    public Audio626296_PlaylistManager()
    {
        super("Audio626296_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.LOAD", null, context, Audio626296_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, stale, missing or unreadable. The
     * cancelled case sets no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist;
// The labelled block lets the stale, not-found and I/O-error paths leave early and still reach the
// single return, where playlist is still null for them.
loading:
        {
            // The loader is kept in a field so onDestroy, or a CANCEL in onStartCommand, can mark
            // it cancelled while open or read runs on the worker thread.
            loader = new com.mivorio.dev936288.app1073611.Playlist.PlaylistLoader();
            playlist = null;
            if (loader != null)
            {
                try
                {
                    // The clock is read before open, so the time spent opening the file does not
                    // count toward its age.
                    long now = System.currentTimeMillis();
                    loader.open(this, fileName);
                    if (!loader.isCancelled() && !loader.isFailed())
                    {
                        long age = now - loader.savedTime;
                        // An age below zero, a saved time in the future, also counts as stale. For
                        // example, maxAge 1000 and a savedTime 1500 ms ago give age 1500 > 1000,
                        // so the status is STALE and the result is null.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                            break loading;
                        }
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent publishes
                        // it in currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // FileNotFoundException is a subclass of IOException, so it must be caught
                    // first to report NOT_FOUND instead of ERROR_LOADING.
                    setStatus(PlaylistStatus.NOT_FOUND);
                    break loading;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    break loading;
                }
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the field, so any component holding a context can poll
     * it even when no service instance exists. With nothing stored the result is UNKNOWN. A stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    /**
     * Prefix shared by the action and broadcast names in this class; the extra keys do not start
     * with it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips writing and falls through to
     * ERROR_SAVING with an error broadcast. On success the method returns before those lines, so a
     * save reports PLAYLIST_SAVED or ERROR, never both.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a later CANCEL or
            // onDestroy acts on this write.
            loader = new com.mivorio.dev936288.app1073611.Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored copy in step. The field feeds the status extras of the
     * broadcasts; the stored copy feeds the static getters. commit writes before returning, so a
     * getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status field is sent as the reason, so setStatus has to run first. The file name
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        // LOADING and EXPANDING count as busy; SAVING does not.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up in onCreate, before any intent reaches onHandleIntent, so each broadcast method
        // has a manager to send through.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone and a write in progress can finish; a read or
        // write under any other status is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.state = com.mivorio.dev936288.app1073611.Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // cancel is called only on an expander that has started or is still running.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the file name is checked, so pollers see the request
                // even if it is rejected straight after.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is missing; createLoadIntent always
                // puts 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                Playlist playlist;
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The check runs after loadPlaylist returns. A CANCEL that arrived during the read
                // ends the request as CANCELLED_LOADING, currentPlaylist keeps its old value and
                // no loaded broadcast is sent.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries the reason set in loadPlaylist, such as STALE or
                    // NOT_FOUND.
                    notLoadedIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null)
                {
                    String playlistId = current.id;
                    // Each extra names a string array resource, and a missing extra becomes 0. The
                    // four arrays are read together and passed in this order to addTracks.
                    int filesResId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // getStringExtra returns null for a missing extra, and null is not equal to
                    // "", so the boolean extra still decides. savePlaylist then rejects a null
                    // name with ERROR_SAVING.
                    if (!"".equals(saveFileName))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded;
                    // A CANCEL that came before expansion started ends the request, and the error
                    // broadcast carries the current playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                        return;
                    } else
                    if (current != null)
                    {
                        Resources resources = getResources();
                        expanded = null;
                        if (resources != null)
                        {
                            // The expander goes into the field before it builds, so onStartCommand
                            // and onDestroy can cancel it. It takes the id, title, creator, image,
                            // annotation and info from the current playlist and its tracks from
                            // the four arrays.
                            expander = new com.mivorio.dev936288.app1073611.Playlist.PlaylistExpander(this, current.id, current.title);
                            expanded = null;
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.creator = current.creator;
                                expander.image = current.image;
                                expander.annotation = current.annotation;
                                expander.info = current.info;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // The cancel check comes before the result is used, so a cancelled expansion
                    // never replaces currentPlaylist, even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, saveFileName);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    // With no playlist loaded there is nothing to expand, and the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            {
                if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.SAVE".equals(action))
                {
                    setStatus(PlaylistStatus.SAVING);
                    // With no current playlist, or no file name, savePlaylist ends in
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME"));
                    return;
                }
                if ("com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.CANCEL".equals(action));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker.
        // Cancellation is therefore applied here rather than waiting its turn in the queue, and
        // the volatile fields make these writes visible to the worker.
        if (intent != null && "com.mivorio.dev936288.app1073611.Audio626296.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = com.mivorio.dev936288.app1073611.Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // super.onStartCommand still hands the intent to the IntentService queue, as it does for
        // every action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile com.mivorio.dev936288.app1073611.Playlist.PlaylistExpander expander;
    private volatile com.mivorio.dev936288.app1073611.Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status given to setStatus; it is the value reported in the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status;

}
