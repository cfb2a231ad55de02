/*
 * Shows one audio playlist as a list with transport controls, while playback runs in AudioService
 * and downloads run in AudioCacheService; both are bound in onStart and unbound in onStop. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio628486_PlaylistManager. That manager hands its result back through a static slot, and
 * PlaylistManagerReceiver picks it up from a local broadcast. Most methods reconcile the playlist
 * and audioService fields, and the activity adopts the service's object once both name the same
 * playlist. Shuffle and repeat modes persist in SharedPreferences, and context-menu sound actions
 * pass a settings-then-storage permission chain.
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
 * Acts as its own click, track-click and track-context-menu listener, so the buttons and the
 * playlist adapter call back into this instance. Most UI updates first check
 * isCurrentPlaylistPlaying, because the bound service may be playing a different playlist than the
 * one on screen.
 */
public class Audio628486 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Resource id of the app name used as the share-text fallback; -1 means not yet resolved, and
     * onCreate looks it up once.
     */
    int appNameRes = -1;
    private static boolean enabled = true;
    /**
     * Which sound a pending set-as request is for: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same value doubles as the requestPermissions request code, so onRequestPermissionsResult
     * can map the answer back, and it is saved in the instance state so the request survives
     * recreation.
     */
    private int pendingType = -1;
    /**
     * Playlist position for the pending set-as request, always cleared together with pendingType.
     */
    private int pendingTrack = -1;
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * material theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Muted swatch color last applied as the controls background.
     */
    private int toolbarColor;

    /**
     * One Toast reused by showToast, so quick repeated mode changes update its text instead of
     * building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, time labels and active indicators; the initial value is
     * replaced by applyThemeColor during onCreate.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when off, derived from activeColor in
     * applyThemeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a
     * bindService call whose connection may not have arrived yet. onStart checks both to avoid
     * binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected,
     * so turning one off hides the entry and also ignores a selection of it.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu then expands
     * the refresh item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; a saved true makes onCreate load the playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Request to start at track 0 once both playlist and service are ready; onCreate clears it,
     * and setupAdapter or onServiceConnected consume it.
     */
    private boolean startFromBeginning;
    private boolean retainingConfig;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand; it
     * drives loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, kept even when the view is absent so it can be saved and
     * compared against the no-track message.
     */
    private String statusText;
    /**
     * Root view of the track-info dialog, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog, filled by showTrackInfo or the tag callback and
     * carried through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. Its presence in the saved state tells onCreate that
     * a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose metadata fetch returned null; isNewBadUrl skips a second
     * fetch for it. Volatile, so a write made from the metadata callback, whatever thread runs it,
     * is visible to the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Playlist on screen. After onServiceConnected it may be the very object the service plays, so
     * changes to it then also reach the service.
     */
    private Playlist playlist;
    private AudioCacheMap cacheMap;
    /**
     * Views are looked up lazily on first use; onStop drops titleView and seekBar, and playTrack
     * drops titleView, forcing a fresh lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the paused blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; metadata
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none.
     * setupAdapter or onServiceConnected consumes it once, whichever first has both playlist and
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh item of the options menu; null before the menu exists or when the refresh item is
     * removed.
     */
    private MenuItem refreshItem;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers registered in onStart and unregistered and nulled in onStop; the null checks in
     * onStart prevent double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share sentence for one item. The title is followed by whichever of album, artist
     * and year are non-empty, in parentheses, and remote items also get their URI; without a title
     * only the URI is used. For example, title Song, no album, artist Band and year 1999 give Song
     * (Band, 1999). The result is always passed through the listening_to format, even when it is
     * empty or item is null.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length()>0) {
                String album = item.album;
                boolean hasAlbum = (album != null && album.length()>0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length()>0);
                String year = item.year;
                boolean hasYear = (year != null && year.length()>0);
                // Parentheses appear only when at least one of album, artist or year is present,
                // and commas separate only the parts present.
                if(hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if(hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        text += artist;
                        if(hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        // Reached only when the year alone is present.
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // Remote items get their URI appended after a space, so the shared text carries
                // the item's link.
                if(item.isRemote()) {
                    if(text.length()>0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title the URI stands alone, whether or not the item is remote.
                String url = item.uri;
                if(url != null && url.length()>0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Runs once the settings-write grant is available. It records the pending pair, then either
     * asks for storage permission or, when that is already held, applies the sound at once. Types
     * 1, 2 and 3 map to ringtone, notification and alarm; other values do nothing. When permission
     * is requested, the answer arrives in onRequestPermissionsResult with pendingType as its
     * request code.
     */
    private void setAsWithPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog runs first, and only
            // its OK button triggers the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any answer other than OK drops the pending request, so a later
                                // grant does not act on it.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628486.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
                // Returns without clearing the pending pair, because the permission result still
                // needs it.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Permission is already held, so the sound is applied now and the pending pair cleared,
        // since no callback will follow.
        switch(type) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxPlaylistAge in
     * milliseconds as the limit on its age. PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED broadcasts for this request; NOT_LOADED falls back to expanding from resources.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.LOAD",
                null, Audio628486.this, Audio628486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628486_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Called by the live-stream metadata callback, or directly with an empty result for a URL that
     * failed before. It clears the in-flight fetch state at once, then posts the dialog work to
     * the main thread: close the progress dialog, fill the track-info fields and open the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoItem = null;
        metadataTask = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // The empty result is recognised by reference, so only the instance returned
                    // by PlaylistResult.empty() counts as no data; any other result fills in the
                    // listener statistics.
                    if(result != null && result != PlaylistResult.empty()) {
                        String ls = System.getProperty("line.separator");
                        // A current song title reported by the stream goes below the item title,
                        // after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            Audio628486.this.trackInfoTitle = item.title + ls + ls + result.getSongTitle();
                        } else {
                            Audio628486.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        int srcId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(srcId);
                        shoutcast += ls;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += ls;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += ls;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += ls;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio628486.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio628486.this.trackInfoShoutcast = shoutcast;
                    // Live streams carry no tags, so artist, album and year are blanked, and
                    // onPrepareDialog hides their sections.
                    Audio628486.this.trackInfoArtist = "";
                    Audio628486.this.trackInfoAlbum = "";
                    Audio628486.this.trackInfoYear = "";
                    Audio628486.this.trackInfoDescription = item.description;
                    // The scroll resets to the top for new information; a saved value is reused
                    // only across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode set the plain shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then to the
     * indicator and the PLAYLIST_MODE preference, and shows the toast only when text was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = null;
        if(audioService != null) {
            playlistFromService = audioService.getPlaylist();
        }
        if(playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrderAs reports an order
            // different from the local one.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isIdentical = playlist != null && playlistFromService.hasSameOrderAs(playlist);
                if (!isIdentical) {
                    playlistFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name; loadShuffleMode reads it back with valueOf, so renaming a
                // constant breaks saved values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length()>0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon tinted with inactiveColor and return
     * early; ONE_TRACK and ALL_TRACKS both end with activeColor applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    color = activeColor;
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the local playlist, updates the indicator
     * and stores REPEAT_MODE by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length()>0) {
            showToast(toastText);
        }
    }

    /**
     * Runs when the AudioService binding completes: it takes the service instance, refreshes the
     * controls, then reconciles the two playlists and consumes any pending autoplay request.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            // updatePlayerUi needs audioService set first, or it would show the no-track state.
            serviceBound = true;
            updatePlayerUi();
            if(audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.State state = audioService.getState();
                // Reconnecting to a paused track of this playlist restarts the blinking time
                // display.
                if(state == AudioService.State.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs the local one,
                // the activity adopts the service's object so both share one current index. If the
                // service's playlist is null or empty, the service receives the local one instead.
                // A different non-empty playlist is left playing untouched.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Clearing the saved position and the resume flag makes the next play
                        // start at the beginning of the track.
                        audioService.savedPosition = 0;
                        audioService.setResumeFromSavedPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setResumeFromSavedPosition(false);
                }
                // An autoplay index takes precedence over startFromBeginning, and each request is
                // cleared after one use.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if(startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service switches to the shared cache file and merges this activity's
     * own cache file into it, then a sync starts. cacheBound is set before startCacheSync because
     * that method checks it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628486_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMap = null;
        }
    };

    /**
     * The time labels and the title are looked up on first use and skipped if the layout lacks
     * them.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view check, so the saved state and no-track comparisons
        // see the text even when the view is absent.
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes index current locally. If the adapter has that item and the service is connected, it
     * hands the playlist to the service and starts that index from position 0. startService keeps
     * the service running after the activity unbinds. Without a connected service only the local
     * index moves.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setResumeFromSavedPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio628486.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;
            // Binds only if not yet bound; a fresh binding refreshes the UI from
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns audio_event: the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        String strName = "Audio";
        return strName.toLowerCase() + "_event";
    }

    /**
     * Readable name of a RingtoneManager type for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. Before the service starts, an
     * empty shell carrying the current modes and this class name goes into the manager's static
     * slot. The intent carries the array resource ids and SAVE_AFTER_EXPANDING. The refresh
     * spinner shows now, and the EXPANDED or ERROR broadcast hides it.
     */
    private void startPlaylistExpand() {
        Intent intent;
        intent = new Intent("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio628486_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio628486/playlist_1073611_936288_628486";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.className = getClass().getName();
        Audio628486_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628486_track_files);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628486_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628486_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628486_track_types);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628486_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /** Reconciles the cache records with the playlist, run when either of them arrives. */
    private void startCacheSync() {
        // Runs only while bound; otherwise the cache connection starts the sync itself once it
        // connects. The field keeps the newest task so onStop can cancel it.
        if(cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Called whenever the playlist field is replaced. It starts a cache sync, creates the adapter
     * or gives the existing one the new playlist, restores the scroll position and consumes any
     * pending autoplay request. Without a recycler it stops after the sync.
     */
    private void setupAdapter() {
        startCacheSync();
        if(recycler == null) {
            return;
        }
        if(recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio628486);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay interrupts the service only while it is stopped, or paused on another
                // playlist. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            }
            else if(startFromBeginning) {
                // Same rule as autoplay, starting at track 0.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                startFromBeginning = false;
            }
        }
    }

    /**
     * Named preferences for the modes, separate from the activity preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev936288.app1073611.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the persisted repeat mode first. loadRepeatMode falls back to OFF when nothing is
     * stored, so the playlist and service fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE by enum name; valueOf throws if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 if none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Records the first fully visible row; findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully visible, which is stored as 0. Also records the playlist's player state and
     * current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service's playlist isSameAs the displayed one, whether
     * the service is playing, paused or stopped; false if either side is absent.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isSame = false;
        if(audioService != null && playlist != null) {
            isSame = playlist.isSameAs(audioService.getPlaylist());
        }
        return isSame;
    }

    /**
     * From API 23, writing system settings needs the user's special grant; earlier versions need
     * no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Blocks ringtones only on devices that report PHONE_TYPE_NONE, that is with no phone radio; a
     * null TelephonyManager allows them.
     */
    private boolean canSetRingtone() {
        boolean canSet = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            canSet = false;
        }
        return canSet;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that a phone radio exists. Each failure
     * shows its own toast. When all pass, SetRingtoneService receives the item, the playlist's
     * asset folder and the type, and SetRingtoneReceiver reports the outcome.
     */
    private void setAsSound(int position, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio628486.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, so read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Explains the need, then opens the system screen for this package's settings-write grant with
     * request code 50. onActivityResult rechecks the grant and resumes through
     * setAsWithPermission, so the storage check follows.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev936288.app1073611"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Receives playback broadcasts from AudioService and mirrors them on the controls and the
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isCurrentPlaylistPlaying()) {
                // Ignore broadcasts unless playing the currently displayed playlist.
                return;
            }
            if("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.STATE");
                intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; valueOf throws on a null or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title, the pause layout and a zeroed position before
                    // audio starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and blinks the time until a later state calls
                    // resetBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // Stopped clears the title, except that a null status or the no-track
                        // message is left in place.
                        if(statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            // Ignore this update.
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update the recycler.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlayerUi sets from getDuration.
                    int progress = intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message. While the service is stopped, a real
                // text blanks the title instead, unless the title already shows no track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                                // Ignore this update.
                            } else {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev936288.app1073611.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE");
                if(errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService results as long toasts; a missing type extra is read as a
     * ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio628486.this, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio628486.this, intent.getStringExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses activeColor and inactiveColor and tints the controls. A themeColor of -1 means
     * resolve the active color from the toolbar theme; any other value is used directly. The
     * inactive color derives from the active one through the same theme, or equals it when no
     * toolbar theme resolves.
     */
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                activeColor = ThemeUtils.getActiveColor(
                        ThemeUtils.wrap(this, themeResId));
            }
        }
        else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrap(this, themeResId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        playImage = (ImageView) findViewById(R.id.prev);
        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.next);
        if(playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start tinted as inactive here; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the actual modes.
        playImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if(playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.indicator_repeat);
        if(playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628486_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent activity can be reached, as judged by the shared checker for the material
     * theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] activityClassNames = getResources().getStringArray(
                R.array.activity_000_classes);
        return activityClassNames;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips the current-time label between visible and invisible. It is started while
     * paused and stopped by resetBlink, and ticks do nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible
                                ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Acts only once the label is cached; it then stops the timer and leaves the label visible.
     */
    private void resetBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays, updating the bar and the time. It
     * reschedules itself only while isPlaying is true, so pausing ends the loop, and a position of
     * -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Places the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.action.SAVE",
                null, Audio628486.this, Audio628486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628486_playlist.json");
        Audio628486_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes every player control from the service. Without a service, or when the service
     * plays another playlist, it disables the seek bar, zeros the times and shows no track.
     * Otherwise it sets the bar range and times from the loaded track, starts the progress loop if
     * playing, and installs the seek listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if(audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // Don't override a no track message.
                if(titleView != null
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore this update.
                } else {
                    // Reached when the title view is not cached yet, statusText is null, or the
                    // no-track message is showing; any other text already shown is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = 0;
                String currentTime = "0:00";
                position = audioService.getCurrentPosition();
                // A position or duration of -1 means unknown and shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if(duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only drags by the user seek, and only on the displayed playlist; the label
                    // follows the thumb either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // SeekBar touched.
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // SeekBar released.
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL returns false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Handles the transport buttons and the two mode indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts from position 0 at its
                // current index, or at index 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio628486.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio628486.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio628486.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it changes tracks itself. Otherwise only
                // the local cursor moves and the list redraws, without starting playback. A true
                // isCurrentPlaylistPlaying guarantees audioService is non-null here.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio628486.this, audioService.getClass());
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio628486.this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only if isPlaying is true and the service
     * plays this playlist. A button absent from the layout is skipped.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action and the item id the track
     * position, which onContextItemSelected decodes. Track info appears only for a real item, and
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(showRingtoneMenu && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a track menu choice, with the item id as the track position and the group id as
     * the action. Cases that set intent leave it to be started at the end. An item id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        int action = menuItem.getGroupId();
        switch(action) {
            // Sound actions 1 to 3 first need the settings-write grant. With it they move on to
            // the storage-permission step; without it the system settings screen is requested.
            case 1:
                if(!showRingtoneMenu) {
                    break;
                }
                if(canWriteSettings()) {
                    setAsWithPermission(1, position);
                }
                else {
                    requestSettingsPermission(1, position);
                }
                break;
            case 2:
                if(!showNotificationMenu) {
                    break;
                }
                if(canWriteSettings()) {
                    setAsWithPermission(2, position);
                }
                else {
                    requestSettingsPermission(2, position);
                }
                break;
            case 3:
                if(!showAlarmMenu) {
                    break;
                }
                if(canWriteSettings()) {
                    setAsWithPermission(3, position);
                }
                else {
                    requestSettingsPermission(3, position);
                }
                break;
            case 4:
                if(!showShareMenu) {
                    break;
                }
                Intent shareIntent = null;
                String text = "";
                // Share builds the listening-to text for the chosen item, falling back to the app
                // name when the text is empty.
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        text = getListeningToText(item);
                        if(text.length() == 0) {
                            String appName = AppName.getString(this, appNameRes);
                            text = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6:
                // Track info remembers the item and opens the progress dialog; onPrepareDialog
                // starts the fetch.
                AudioItem item = null;
                if(playlist != null) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
                break;
            case 11:
                // Downloads a remote, non-live item and plays it when done. The autoplay
                // PendingIntent targets AudioService's play action with the track, playlist id,
                // manager prefix and title, plus a nested PendingIntent that reloads the playlist
                // file. Each gets its own UniqueIds request code, since PendingIntents differing
                // only in extras would otherwise match and reuse one another.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int cacheRequestCode = UniqueIds.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev936288.app1073611.audio.action.PLAY",
                                null, Audio628486.this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_ID", pl.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628486_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TITLE", title);
                        }
                        Intent plIntent = Audio628486_PlaylistManager.createLoadIntent(Audio628486.this, "Audio628486_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio628486.this, UniqueIds.next(), plIntent, 0));
                        PendingIntent autoplayPi = PendingIntent.getService(Audio628486.this, cacheRequestCode, autoplayIntent, 0);
                        if(autoplayPi != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay data.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayPi);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT", autoplayPi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio628486.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // For a remote non-live item: when the cache service is unbound, a plain download
                // intent is prepared and started below; when bound, the item's download is
                // cancelled.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false);
                        }
                        else {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Deletes the cached copy only while bound.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        cacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if(audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause or stop is sent only when the service plays this playlist and the item
                    // is its current track.
                    if (playingSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.savedPosition = 0;
                        audioService.setResumeFromSavedPosition(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio628486.this, audioService.getClass());
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.savedPosition = 0;
                        audioService.setResumeFromSavedPosition(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio628486.this, audioService.getClass());
                    }
                }
                break;
            case 18:
                // Resets playback progress to 0. For the service's current track it also seeks to
                // the start, and the cache service's stored progress for the item is cleared when
                // bound. The list redraws whenever something changed.
                if(audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean invalidateList = false;
                    if (playingSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.savedPosition = 0;
                        audioService.setResumeFromSavedPosition(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        invalidateList = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        invalidateList = true;
                    }
                    if(invalidateList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy: directly when bound, otherwise through the DELETE
                // intent started below.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(cacheService == null) {
                            intent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if(intent != null) {
            startService(intent);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list and restores saved state, then obtains a playlist. It waits
     * on the manager if the manager is already busy, asks it to load an expandable playlist, or
     * builds a plain one from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628486_activity_title);
        // The controls stub is inflated before the button lookups below, because findViewById does
        // not see views that are not yet in the hierarchy. With View.NO_ID as the inflated id, the
        // inflated layout keeps its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes its clicks to onClick in this activity.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its contents, so adapter changes need not
        // relayout it.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if(appNameRes == -1) {
            appNameRes = AppName.getResourceId(this);
        }

        boolean retainedConfig = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved trackInfoItem
        // means a fetch was in progress, which retainedConfig records.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            retainedConfig = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status goes straight back onto the title.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent, is consumed once service
            // and playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. On a fresh start the expandable flag and the refresh item are
        // still computed, and the spinner shows while the manager expands.
        if(Audio628486_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628486_track_types, R.array.Audio628486_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if(Audio628486_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628486_track_types, R.array.Audio628486_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day
                long maxAge = 86400000L;
                // While track info is shown or was being fetched, the load passes a maximum age of
                // 0 instead.
                if (showingTrackInfo || retainedConfig) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and the adapter is set up at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio628486/playlist_1073611_936288_628486";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio628486_track_files,
                        R.array.Audio628486_track_titles, R.array.Audio628486_track_descriptions,
                        R.array.Audio628486_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeOrDefault();
                trackBuilder.repeatMode = getRepeatModeOrDefault();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 resolves the accent from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step. The
     * AudioService bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
     * creates the service if needed. updatePlayerUi runs now and again once the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while an earlier one has not connected yet.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev936288.app1073611.audio.action.START", null,
                    Audio628486.this, AudioService.class);
            intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * The muted swatch colors the controls background and the vibrant one becomes the accent; -1
     * means no color, and applyThemeColor then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if(mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(vibrantColor);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores, under the same keys. trackInfoItem is written only
     * when set, so its presence alone tells onCreate a fetch was running; the dialog's scroll is
     * read from its live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingTrack", pendingTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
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

    /**
     * The share item is forced into the action bar. The refresh item is kept only when
     * needRefreshAction is set, and if showRefresh ran before the menu existed, the spinner starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(!showShareAction) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                int shuffleId = R.id.shuffle_mode_on;
                if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                int repeatId = R.id.repeat_mode_off;
                switch(repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices apply only when a playlist exists. Shuffle choices do not set handled, so the
     * superclass also sees them and supplies the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if(id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if(id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if(id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if(id == R.id.goto_current_track) {
            // Scrolls to the service's current index only when the service plays this playlist and
            // is not stopped.
            if(isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio628486.this, audioService.getClass()));
            }
            handled = true;
        } else if(id == R.id.refresh) {
            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter's data and setupAdapter restores that position.
            saveListPosition();
            startPlaylistExpand();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        } else if(id == R.id.share) {
            String text = "";
            // Sharing prefers what the service is playing: its now-playing text unless it is the
            // no-track message, plus the URI of a remote item. Otherwise it uses the local current
            // item, and finally the app name.
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length()>0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.isRemote()) {
                    if(text.length()>0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getListeningToText(playlist.getCurrentItem());
            }
            if(text.length() == 0) {
                String appName = AppName.getString(this, appNameRes);
                text = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so setupAdapter can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * When the activity returns with an expandable playlist, the manager's last status decides the
     * next step. EXPANDED re-expands from resources, SAVED reloads the file with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio628486_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio628486_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding covers a bind that has not connected; its connection is still registered
        // and must be unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch still running before the activity goes away.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view; if the menu does not exist yet,
     * startProgressWhenReady remembers the request.
     */
    private void showRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back presses
     * and outside taps go to cancelListener.
     */
    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length()>0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the settings-write screen opened by requestSettingsPermission. If the
        // grant is now present and a request is pending, the storage step runs next; otherwise the
        // pending request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingTrack != -1) {
                    setAsWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, so 1, 2 and 3 apply ringtone, notification and
        // alarm to pendingTrack when the first result is a grant. An empty result array, as after
        // an interrupted request, counts as denied. The pending pair is cleared in every case.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and scroll saving;
            // closing by OK or by cancel clears showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // rebuilt next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows title, artist, album, year, live statistics and description. Each
        // section's heading, line and text show only when its text is non-empty; otherwise all
        // three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied after layout through post, and only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The progress dialog starts a fetch each time it is prepared. Live streams query
            // stream metadata unless the URL is the last failed one, in which case an empty result
            // opens the info dialog at once; other items read their tags.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        PlaylistResultHandler callback = new PlaylistResultHandler() {
                            @Override
                            public void onResult(PlaylistResult result) {
                                // A null result marks the URL as failed so the next request for it
                                // skips the network, and posts Audio628486_TrackInfoErrorRunnable
                                // to the main thread.
                                if(result != null) {
                                    lastBadUrl = null;
                                    showTrackInfo(item, result);
                                }
                                else {
                                    lastBadUrl = item.uri;
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    if(handler != null) {
                                        handler.post(new Audio628486_TrackInfoErrorRunnable(Audio628486.this));
                                    }
                                }
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // Tag results go to Audio628486_TrackInfoCallback; a null result clears the
                    // fetch state and posts the error runnable instead.
                    final TrackInfoCallback showTags = new Audio628486_TrackInfoCallback(this, item);
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            if(trackInfo == null) {
                                metadataTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Audio628486_TrackInfoErrorRunnable(Audio628486.this));
                                }
                            }
                            else {
                                showTags.onTrackInfo(trackInfo);
                            }
                        }
                    };
                    // Assets are opened inside the playlist's asset folder when it has one; for
                    // example, folder sounds and uri a.mp3 give sounds/a.mp3. An IOException ends
                    // in the error runnable.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio628486_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if(handler != null) {
                // With no item to fetch, the progress dialog is removed and a toast reports the
                // failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio628486.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread, reading the activity's
     * playlist, cacheService and audioService directly, so activity must be set before execute. It
     * returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio628486 activity;
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean dataSetChanged = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isSaveEnabled();
                boolean deleteOnComplete = CacheSettings.isDeleteOnComplete();
                // With the service present, besides tidying saved and downloaded files, it clears
                // stale PLAYING or STREAMING marks and marks the service's current item as
                // streaming, playing or paused.
                if(activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different playlist an empty item is used, so no row matches as
                    // current.
                    AudioItem currentItem = playingSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled for each item so onStop can end it early.
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean matchesCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A saved item stays saved only if auto-save is on and its file
                                // exists in the cache directory; otherwise its flag is cleared.
                                if (cacheItem.saved) {
                                    boolean keep = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (!keep) {
                                        activity.cacheService.setItemFlag(key, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download is marked saved when the same conditions
                                    // hold, for example auto-save on and file a.mp3 present;
                                    // otherwise its status goes back to NONE.
                                    boolean keep = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (keep) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With delete-on-complete, queued downloads of remote non-live
                                // items are cancelled.
                                if (deleteOnComplete && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.cancelDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    if (!playingSamePlaylist || !matchesCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            if (playingSamePlaylist && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the saved and downloaded tidy-up runs; continue
                    // skips items that need no change, so dataSetChanged is set only after a
                    // change.
                    int size = activity.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.saved) {
                                    boolean keep = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (keep) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean keep = autoCache
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.cacheService.getCacheDirectory(), cacheItem.filename).exists();
                                    if (keep) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataSetChanged;
        }

        /**
         * Redraws the list only for a changed result from an uncancelled task with a recycler
         * present.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean dataSetChanged = (Boolean)o;
            if(!isCancelled() && dataSetChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the one now on screen, so the new version should replace it
                // there too.
                boolean playlistUsedByService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio628486_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes rather than its saved ones.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // The loaded playlist is written straight back to the file through
                    // savePlaylist.
                    savePlaylist();

                    if(playlistUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                    updatePlayerUi();
                    if(audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.State state = audioService.getState();
                        if(state == AudioService.State.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from resources.
                startPlaylistExpand();
            }
            else if("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save is requested, since the expand
                // intent carries SAVE_AFTER_EXPANDING. The spinner is hidden afterwards even if no
                // playlist came back.
                boolean playlistUsedByService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio628486_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (playlistUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }
                hideRefresh();
            }
            else if("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev936288.app1073611.Audio628486.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other statuses are ignored, and valueOf
                // throws on an unknown name.
                String stateStr = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS");
                if(stateStr != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch(state) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over into the given playlist and hands it to the service.
        private void expandInto(Playlist loadedPlaylist) {
            // Does nothing without a service or a playlist.
            if(audioService == null || loadedPlaylist == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.getDefault();
                // Callers have already stored loadedPlaylist in the playlist field, so this
                // compares the service's playlist with the new one. A service playlist that is not
                // the same as the new one keeps playing untouched.
                if(!servicePlaylist.isIdenticalTo(playlist)) {
                    if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // If the service's index is unset or no longer points at its current item, the
                    // item is located in the new list, first by indexOf and then by URI. For
                    // example, a track at 4 in the old list, with one new track inserted before
                    // it, is found at 5, which becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if(currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }

                }
                // When the service had a playlist, the new one takes over its player state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Every path that gets here gives the service the new playlist with its saved position
            // reset.
            audioService.setPlaylist(loadedPlaylist);
            audioService.savedPosition = 0;
        }

    }
}
