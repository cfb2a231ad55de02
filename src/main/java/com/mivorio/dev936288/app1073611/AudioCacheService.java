/*
 * Runs an Android service that keeps one current AudioCacheMap of audio items keyed by URI,
 * downloads items into it through FileDownloader, and has caches saved, loaded and merged by the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Requests arrive as start
 * intents in onStartCommand or as calls on the service, which onBind wraps in an AudioBinder.
 * Results come back as local broadcasts to four inner receivers, which update the cache and
 * re-broadcast AudioCache events. Caches are kept in a static registry keyed by file name that
 * findCache reads, and work in flight is tracked by savingFileName, loadingFileName, the
 * pendingDownloads set and activeDownloadCount. The service stays in the foreground while
 * downloads it queued are open, and when the last one ends it saves the cache if anything changed
 * since the last confirmed save.
 */
package com.mivorio.dev936288.app1073611;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache at a time in currentCache, named by currentFileName; most public methods
 * act on that cache and do nothing or return a neutral value when it is null, which is the state
 * uninitialize leaves.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Size given to each AudioCacheMap created here: in the field initializer, in onCreate when
     * the cache is missing or the EMPTY sentinel, and in setCurrentFile for a name with no
     * registered cache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so the registry is shared by all instances and outlives a destroyed service; it is
     * created lazily by the first registerCache call and stays null until then, which findCache
     * treats as no entry. ConcurrentHashMap rejects null keys and values, and registerCache never
     * passes either.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of a file to load once the running save finishes; the saver receiver loads it and
     * clears it, and loadFile clears it when asked for the same name. Empty means none.
     */
    private String pendingFileName = "";
    /**
     * Name under which currentCache is registered and saved. Empty means no file has been chosen
     * yet, which switchCache and the SAVE_CACHE and LOAD_CACHE defaults treat specially.
     */
    private String currentFileName = "";
    /**
     * Keys whose download result is still expected. It is null rather than empty when nothing is
     * pending: every removal sets it to null once the last key goes, and addPendingDownload
     * recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Name passed to the running AudioCacheSaver, or empty. Result broadcasts for other names are
     * ignored, and startSaving will not start a second save for this name while it is set.
     */
    private String savingFileName;
    /**
     * Same role for loads started by loadFile; merge-and-delete loads never set it.
     */
    private String loadingFileName;

    /**
     * Carries every broadcast this service sends and receives; it is set in onCreate, so no
     * receiver or broadcast helper may run before that.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update, so each update only changes its text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloadCount;

    private AudioCacheSaverReceiver saverReceiver;

    private void startDownloadForeground(Notification notification) {
        // activeDownloadCount counts calls to download() that queue a download. Each
        // finished, cancelled or failed pending download subtracts one, and the count is clamped
        // at zero. At zero the cache is saved if it changed and foreground mode ends.
        ++activeDownloadCount;
        // Repeated calls while already in the foreground use the same notification id, so the
        // shown notification is replaced rather than added.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Puts cache under fileName, or removes the entry when cache is null; null or empty names are
     * ignored. A later call with the same name replaces the earlier cache, which is how a loaded
     * or merged cache takes over a name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Records in the private preferences file, under the key notfound_ plus the name, that
     * fileName should not be merged again; isNotFound reads the same key and mergeAndDelete skips
     * names that have it. apply updates the in-memory preferences at once and writes to disk in
     * the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each of the three results counts only when its
     * FILENAME equals savingFileName; it then clears savingFileName and starts the load waiting in
     * pendingFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime forward, and hasChangedSinceSave
                    // compares lastChangeTime against it.
                    lastSaveTime = System.currentTimeMillis();

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(bcastIntent);

                    // Cleared so startSaving accepts a new save for this name again.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadFile also clears pendingFileName when the names match; the
                        // assignment below covers the case where loadFile skipped the request
                        // because that name is already loading.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChangedSinceSave stays
                    // true and the next check tries to save again.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The error is reported without a file name, since broadcastError sends an
                    // empty FILE extra; lastSaveTime is left unchanged here as well.
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null cache, or a name already being saved. The cache is
     * registered under the name before the saver starts, so findCache returns it for that name;
     * ContextCompat starts the saver with startForegroundService on API 26 and above.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cache);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
                    // Set here so the saver receiver accepts the result for this name and a second
                    // request for it is refused until then.
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Results carrying MERGE_AND_DELETE come from
     * mergeAndDelete and are told apart by that flag; the others come from loadFile and are
     * matched against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge result: the cache registered under the loaded name takes over as the
                    // current cache under currentFileName, and the loaded file is deleted and
                    // marked so it is not merged again. Nothing happens when the name is the
                    // current file or no cache is registered under it.
                    if (intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.MERGE_AND_DELETE", false)) {
                        boolean switched = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cache = findCache(fileName);
                            if (cache != null) {
                                // merge the loaded cache into the current one and drop its file
                                cache.deleteListener = cacheDeleteListener;
                                cache.changeListener = cacheStatusListener;

                                // merge is called on the loaded cache with the current cache as
                                // argument, and the loaded object then becomes currentCache; when
                                // both are the same object no merge is done.
                                if (cache != currentCache && currentCache != null)
                                    cache.merge(currentCache);

                                currentCache = cache;
                                // Re-registers under currentFileName so the current file's name
                                // now maps to the merged cache, while the loaded file's own entry
                                // is removed below.
                                registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Deletion runs asynchronously and its result is ignored;
                                    // markNotFound follows in any case, so a failed delete still
                                    // keeps this name out of later merges.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);

                                // Removing the entry leaves the merged cache reachable only
                                // through currentFileName.
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                switched = true;
                            }
                        }
                        if (switched) {
                            // Marking a change makes hasChangedSinceSave true, so the merged cache
                            // is saved at the next check even though no item status changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Ordinary load result: applied only if the loaded file is still the
                        // current one; a result for a file switched away from is dropped.
                        if (fileName.equals(currentFileName)) {
                            // If the registry entry for the name is a different object from
                            // currentCache, the current cache is merged into it before it becomes
                            // current.
                            setCurrentFile(fileName, true);

                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Cleared only after setCurrentFile, so if no cache is registered for
                            // the name, the loadFile call inside setCurrentFile sees the name
                            // still loading and does not start a repeat load.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                // Cancellation and errors of ordinary loads count only for the file being loaded;
                // the current cache stays as it was.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                // A merge source that does not exist is marked so mergeAndDelete skips it next
                // time; nothing is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
                // Errors of merge-and-delete loads are ignored, so such a file is neither merged
                // nor marked and a later mergeAndDelete tries it again.
                if (!intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name never passed to markNotFound.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_"+fileName, false);
        }
        return false;
    }

    /**
     * Makes fileName current. With no cache registered for it, a new empty cache of default size
     * is made current and registered at once and a load is started, so the items arrive later
     * through the loader receiver. With a registered cache, this service's listeners are attached
     * to it, and when switchOnly is true the cache held until now is merged into it first; with
     * false the previous cache is replaced without merging.
     */
    private void setCurrentFile(String fileName, boolean switchOnly) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            currentCache.changeListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.changeListener = cacheStatusListener;
            if (switchOnly) {
                if (currentCache != null && cache != currentCache)
                    cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, also while a load is still running, so the LOADED result for this
        // name is accepted by the loader receiver.
        currentFileName = fileName;
    }

    /**
     * Saves only when a status change, merge or load came after the last confirmed save; the save
     * is written under currentFileName.
     */
    private void saveCurrentCacheIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Registering first makes the registry entry for currentFileName point to the cache being
     * saved; saveCache then saves currentCache under that name.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Receivers are unregistered first, so results arriving afterwards are no longer handled here;
     * then a final save is started if needed and the listeners are detached.
     */
    private void uninitialize() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting the name here also means the final save below is never refused as a
            // duplicate of an unfinished one.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The result broadcast of this save is not received by this instance, because the saver
        // receiver is already unregistered.
        saveCurrentCacheIfChanged();

        // The caches, the current one and those switched away from, stay in the static registry
        // after this service is gone. Their listeners are cleared so later changes no longer call
        // back into this instance.
        if (currentCache != null) {
            currentCache.changeListener = null;
            currentCache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap cache : cacheMaps.values()) {
                cache.changeListener = null;
                cache.deleteListener = null;
            }
        }
        // With currentCache null, the item getters return their empty values, the setters do
        // nothing and download starts nothing.
        currentCache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder holding this service.
        return new AudioBinder<>(this);
    }

    /**
     * Must run before any receiver or public method: it sets localBroadcastManager, the
     * CacheSettings directory, the notification channel and the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Stored in a static field, so it applies process-wide; it points to an audio folder
        // inside the app's cache directory.
        CacheSettings.directory = new File(getCacheDir(), "audio").getAbsolutePath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel id audio_cache matches the one
        // getNotificationBuilder uses. Low importance with no lights, vibration, badge or
        // lockscreen content keeps download notifications quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a cache; this only replaces a missing one or the
        // EMPTY sentinel. cacheStatusListener is attached here and not in the initializer because
        // it is declared after currentCache, and instance fields are initialized in textual order,
        // so it is still null there.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        currentCache.changeListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is still null, so one
        // instance never registers the same kind twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with empty names means no earlier saver or loader result is matched.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered and a final save started before the base class teardown.
     */
    @Override
    public void onDestroy() {
        uninitialize();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles start intents on the main thread; returning START_NOT_STICKY means the system does
     * not recreate the service after killing it unless new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START has no body: starting the service is enough to run onCreate and register the
        // receivers. SET_ITEM likewise does nothing here.
        if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name when there is one;
            // otherwise the name stays empty and startSaving does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED true the save happens only when hasChangedSinceSave holds; for
            // example lastChangeTime 5000 against lastSaveTime 4800 saves, while equal values
            // skip. Without the extra saveCache is always called. saveCache writes currentCache
            // under the chosen name even when that name is not the current file.
            if (!intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FILENAME");
            // Same fallback as SAVE_CACHE; the load does not change the current file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD")) {
            // The URI, overwrite flag and autoplay data are passed straight to download, whose
            // return value is dropped here.
            download(intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev936288.app1073611.AudioCache.action.DELETE")) {
            // DELETE takes the item key from the FROM_URI extra.
            deleteCache(intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one. The KEY and PATH extras are read from these results,
     * and a key counts toward activeDownloadCount only while it is in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.PATH");

                    // Autoplay is sent only once the updater reports SAVED; a cancelled autoplay
                    // intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key is taken out of the set and closes one foreground download;
                    // for example with activeDownloadCount 2 this leaves 1 and the service stays
                    // in the foreground, while with 1 it reaches 0, saves if changed and removes
                    // the notification through stopForeground(true).
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets the DOWNLOADED broadcast but leaves
                        // the counter alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates only release a pending key and its count; no
                    // broadcast is sent for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentCache says whether the broadcast's
     * AUDIO_CACHE_FILENAME extra names the file that is current now; a result for another file is
     * still applied to the current cache when that cache contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH");

                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Marks the key as pending even when the download was started elsewhere,
                        // so its later result releases it; this does not add to
                        // activeDownloadCount, which only download increments.
                        addPendingDownload(key);

                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.DOWNLOADING");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
                        bcastIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            // This starts a separate if chain after the DOWNLOADING check; the actions differ, so
            // at most one branch runs.
            if ("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH");

                        // Flag and status are set before autoplay and the DOWNLOADED broadcast, so
                        // anything reacting to either already sees the item as downloaded.
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because isPending would be
                        // false afterwards; a result for the current file counts even when the key
                        // was never marked pending.
                        boolean isPending = isCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (isPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded by the updater service
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH");
                        // All four values must be non-empty for the updater to be started;
                        // otherwise the result for the other file is not recorded.
                        if (fileName != null && fileName.length() > 0 &&
                                key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev936288.app1073611.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All original downloader extras are copied, so the updater also gets
                            // AUTOPLAY and AUTOPLAY_INTENT. Its SAVED broadcast sends the autoplay
                            // intent from AudioCacheUpdaterReceiver, unless it was sent above for a
                            // key of the current cache.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // This is the case where both blocks ran: the key is in the current
                            // cache but the download belongs to another file.
                            if (currentCache.contains(key))
                                updaterIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false);
                            // KEY and PATH are the extras AudioCacheUpdaterReceiver reads from the
                            // updater's result broadcasts.
                            updaterIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev936288.app1073611.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        // Progress only updates the shared foreground notification; no item status
                        // or broadcast changes.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev936288.app1073611.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev936288.app1073611.extra.TOTAL_BYTES", 0);
                        String label = "";
                        String path = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH");
                        // The label is the last segment of the target path, split at the last
                        // slash or, if there is none, at the last backslash; for /x/audio/song.mp3
                        // it is song.mp3. A missing path leaves an empty label.
                        if (path != null) {
                            label = path;
                            int idx = label.lastIndexOf('/');
                            if (idx < 0)
                                idx = label.lastIndexOf('\\');
                            if (idx >= 0)
                                label = label.substring(idx + 1);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(label);
                        // Byte counts default to 0 when the extras are missing, and setProgress(0,
                        // 0, false) shows no progress bar.
                        builder.setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        // Notifying under the foreground notification id replaces the notification
                        // shown by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        // The status is set for any matching key, but the counter and pending set
                        // change only for the current file or a pending key, as in the DOWNLOADED
                        // branch.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1073611.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);

                        // The downloader's ERROR_MESSAGE text is forwarded as the FILE extra of
                        // the AudioCache ERROR broadcast; when it is missing or empty,
                        // broadcastError sends an empty FILE instead.
                        String file = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE");

                        if (file != null && file.length() > 0) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.ERROR");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FILE", file);
                            localBroadcastManager.sendBroadcast(bcastIntent);
                        } else
                            broadcastError();

                        if (isCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver fields are null until onCreate and again after uninitialize, which checks them to
     * know what to unregister.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional extra listener that cacheStatusListener forwards each status change to when it is
     * set.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * Milliseconds from System.currentTimeMillis. lastChangeTime moves on every status change,
     * merge and accepted load; lastSaveTime moves only on a confirmed save of savingFileName. Both
     * start at 0, so nothing counts as changed before the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Whatever name is given, the cache saved is currentCache.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading; empty names are
     * ignored. It does not change currentFileName, so the result is applied only if the name is
     * current when it arrives.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
                loadingFileName = fileName;
                // A plain startService, unlike the saver and updater, which are started as
                // foreground services.
                startService(intent);

                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * The four item setters delegate to the current cache and do nothing when it is null, as after
     * onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean hasFile) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, hasFile);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.update(key, progress, status);
        }
    }

    /**
     * False for a null key and whenever no download is pending, since the set is null then.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Switching to the current name does nothing. With a current file, its cache is saved under
     * its own name and the new file replaces it without merging. With no current file yet, the
     * cache built so far is merged into the new file's cache when one is registered. An empty name
     * is ignored.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;

                // persistCurrent starts the save before currentCache is replaced, since saveCache
                // saves whatever currentCache holds at the call.
                if (currentFileName != null && currentFileName.length() > 0)
                    persistCurrent();
                else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }

            // Also reached when currentCache is null: the new file is then made current without
            // saving anything.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Only a key queued or downloading in the current cache gets a cancel request; the pending set
     * and counter are released later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null &&
                key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev936288.app1073611.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
                // The timestamp and current file name travel with the request as they do with
                // download's requests.
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, when a downloaded file still exists on disk,
     * or when a new download was queued; false when there is no current cache, the key is empty,
     * or CacheSettings reports the cache unavailable. A key flagged downloaded whose file is gone
     * is downloaded again.
     */
    public final boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a key in flight changes nothing, so it does not raise
        // activeDownloadCount again.
        if (isPending(key))
            return true;

        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwriteExisting && currentCache.isDownloaded(key)) {
                String path = currentCache.getPath(key);
                // The item is reset to READY and reported as ALREADY_IN_CACHE; no download or
                // foreground work starts.
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                // QUEUED is one of the two statuses cancelDownload accepts, covering the time
                // before the downloader reports DOWNLOADING.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created before the target path is handed to the
                // downloader; mkdirs does nothing when it already exists.
                new File(currentCache.getDirectory()).mkdirs();
                // The target name is stored on the item first, so getPath returns the new target
                // for the TO_PATH extra.
                String targetName = currentCache.createFileName(key);
                currentCache.setFileName(key, targetName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", autoplay);
                // The current file name comes back on the downloader's broadcasts and lets the
                // receiver tell whether the result still belongs to the current cache.
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev936288.app1073611.extra.OVERWRITE", false);
                // Accepted and refused MIME types are passed to the downloader as extras.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev936288.app1073611.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Enters the foreground and counts the download before the downloader starts; the
                // notification has empty text until the first PROGRESS broadcast sets the file
                // name.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Marked pending after the downloader starts; the DOWNLOADING broadcast adds the
                // same key again, which the set ignores.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * True only when a change is newer than the last confirmed save; for example a change at 5300
     * after a save at 5200 gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created on first use with the audio_cache channel; callers change its content text and
     * progress, and setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a key already present, so repeated adds keep one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Receives delete results from the AudioCacheMap it is attached to and turns them into DELETED
     * or ERROR broadcasts. It is declared before currentCache because that field's initializer
     * passes it, and fields are initialized in textual order.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Replaced in onCreate only when null or EMPTY; reassigned by setCurrentFile and merges, and
     * set to null by uninitialize.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    /**
     * These getters return false, CacheItem.empty() or an empty string when there is no current
     * cache.
     */
    public final boolean containsItem(String key) {
        if (currentCache != null)
            return currentCache.contains(key);
        return false;
    }
    public final boolean isFileAvailable(String key) {
        if (currentCache != null)
            return currentCache.isDownloaded(key);
        return false;
    }
    public final CacheItem getCacheItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }
    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }
    public final String getItemUrl(String key) {
        return currentCache != null ? currentCache.getUrl(key) : "";
    }
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Attached to each cache this service makes current. Each status change stamps lastChangeTime,
     * so hasChangedSinceSave becomes true, then broadcasts STATUS_CHANGE with the status name and
     * the key in the FILE extra, and finally calls listener if one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener =
            new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Returns true whenever the current cache has the key flagged downloaded and the cache is
     * available, even before the asynchronous delete finishes or when the stored path is empty;
     * false in every other case.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                if (CacheSettings.isCacheAvailable()) {
                    if (currentCache.isDownloaded(key)) {
                        final String path = currentCache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        // On success the item is unflagged and set to READY before
                                        // DELETED is broadcast; on failure the item keeps its
                                        // flag.
                                        if (success) {
                                            currentCache.setDownloaded(key, false);
                                            currentCache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                currentCache.setDownloaded(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to load fileName for merging into the current cache; skipped for an
     * empty name, a name marked by markNotFound, or the current file. loadingFileName is not
     * touched, so an ordinary load can run at the same time.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(AudioCacheService.this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The broadcast helpers send local AudioCache events with CATEGORY_DEFAULT; item events carry
     * the key as FROM_URI, file events the name as FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * An error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the item key as FILE and the text as ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by download instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1073611.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev936288.app1073611.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
}
