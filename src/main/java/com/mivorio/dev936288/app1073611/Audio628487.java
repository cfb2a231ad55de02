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
 * Acts as the click listener for every control-bar button and as both PlaylistAdapter callbacks,
 * so the adapter built in refreshList routes row taps to onTrackClick and row long-presses to
 * onCreateTrackContextMenu.
 */
public class Audio628487 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean debugEnabled;
    /**
     * -1 means not resolved yet; onCreate fills it from AppName.getResourceId, and both share
     * paths use it for the fallback text when no track text is available.
     */
    int appNameRes = -1;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls; it
     * keeps its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Pending sound type (1 ringtone, 2 notification, 3 alarm) while a permission step is in
     * progress, or -1 for none. It is saved as "PendingType" so the request survives recreation
     * while the system settings screen or a permission prompt is showing. Local variables and
     * parameters named requestCode shadow it in onActivityResult, onRequestPermissionsResult and
     * the download case.
     */
    private int requestCode = -1;
    /**
     * Playlist position that goes with requestCode; -1 means none, and both are cleared together
     * once the request ends.
     */
    private int permissionTrack = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Local (in-process) broadcast hub used to register and unregister the three receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receiver fields are non-null only between onStart and onStop, so the null check in
     * onStart both avoids double registration and marks the receiver as registered for onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A single Toast reused by showToast, so quick repeated mode toggles replace the shown text
     * rather than queue several toasts.
     */
    private Toast toast = null;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; it stays null
     * until the first bind completes, which is why clicks and menu actions do nothing before that.
     */
    private AudioService audioService;
    /**
     * Becomes true in cacheConnection.onServiceConnected, so startCacheSync runs only once the
     * cache service has really connected.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Defaults for the active and inactive tint until applyColors replaces them from the swatch or
     * the toolbar theme.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Protected so subclasses can reach the list; onCreate sets both, and many handlers call
     * recyclerView.getAdapter without a null check on the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is true from bindService until onServiceConnected sets serviceBound; onStop
     * unbinds when either is set, because a bind still in progress has to be released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context-menu entries are added and whether the matching handler
     * in onContextItemSelected acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Latest cache sync started by startCacheSync; onStop cancels it so its background loop stops
     * and onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text put into the track title. It is saved and restored across recreation, and several
     * handlers compare it with the no_track string to decide whether the title may be overwritten
     * or blanked.
     */
    private String statusText;
    /**
     * Phase of the paused-state blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so the runnables posted from metadata callbacks switch dialogs on
     * the thread that created it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The seek bar, time labels, title and play and pause buttons are looked up lazily and cached.
     * onStop drops trackTitleView and seekBar so they are fetched again, and updatePlayback
     * fetches the seek bar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item whose action view is expanded to show progress; null before the menu
     * exists or when the menu removes the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made while refreshItem did not exist yet, so onCreateOptionsMenu
     * can start the progress once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; refreshList
     * and onServiceConnected consume it and reset it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played once and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playlist shown in the list. After a bind it may become the service's own playlist object
     * when both describe the same playlist, so the two share index and state.
     */
    private Playlist currentPlaylist;
    /**
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the track list comes from expanding resource arrays through the playlist manager
     * rather than being built directly; it decides whether onRestart and onStop talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Content view of info dialog 2, inflated when that dialog is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are what dialog 2 displays. They are written by metadata callbacks or
     * fillTrackInfo, saved in onSaveInstanceState and read back in onCreate, so the dialog can be
     * redrawn after recreation without a new lookup.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose metadata lookup is running; non-null only while progress dialog 3 is up, and
     * saved so a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Stream URL whose status lookup last gave no result. Dialog 3 then shows basic info for that
     * URL without querying again. It is volatile because the result callback may write it off the
     * UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Metadata lookup task in flight, kept so cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask metadataTask;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
        debugEnabled = true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio628487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the shared checker using the "material" key.
        return Audio628487.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // com.mivorio.dev936288.app1073611.MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // com.mivorio.dev936288.app1073611.MivorioActivity
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the activity_000_classes resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * vibrantColor of -1 means no swatch color, so the controls keep their background;
     * vibrantTitleColor is still passed on, and -1 there makes applyColors take colors from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
        if(vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(vibrantTitleColor);
    }

    /**
     * Code 50 is the request code requestWriteSettings uses to open the system write-settings
     * screen. On return the pending request resumes through setSoundWithPermission only if the
     * permission is now granted and both pending fields are set; otherwise the request is dropped.
     * The parameter shadows the field, so this.requestCode here is the pending sound type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.requestCode != -1 && this.permissionTrack != -1) {
                    this.setSoundWithPermission(this.requestCode, this.permissionTrack);
                }
            } else {
                this.requestCode = -1;
                this.permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes every control-bar button by view id. A null view or an unknown id does nothing.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the service this playlist and starts its play action at the
                // playlist's current index, or 0 without a playlist; for example, current index 3
                // sends TRACK_INDEX 3. Before the service binds the tap has no effect.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.savedPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio628487.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service is playing this playlist, previous is sent to it. Otherwise
                // only the local cursor moves and the list redraws, so the highlighted row changes
                // without starting playback.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Same split as previous: the service steps through its own playlist, or the local
                // cursor advances with a MANUAL advance and nothing is played.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL. The toast text confirms the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The context menu encodes the playlist position as the item id and the action as the group
     * id, as added in onCreateTrackContextMenu; an item id of -1 is not a track entry and goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; the lookup itself starts in
        // onPrepareDialog(3). A missing playlist or item shows nothing, yet the selection still
        // counts as handled.
        if(group == 6) {
            if(this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(position);
                if(audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch(group) {
            // Each sound type needs write-settings access first. With it, the flow moves on to the
            // storage permission in setSoundWithPermission; without it, requestWriteSettings asks
            // the user and the flow resumes in onActivityResult. Groups 1, 2 and 3 double as the
            // pending type codes.
            case 1: {
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Shares plain text built by formatTrackText for the chosen row, falling back to a
                // listening_to text with the app name; a missing item or playlist shows a toast
                // and sends nothing.
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if(audioItem != null) {
                            String shareText = this.formatTrackText(audioItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppName.getString(this, this.appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it when the download finishes. The play
            // PendingIntent carries the position, playlist id, manager action prefix, optional
            // title and a nested PendingIntent that reloads the saved playlist file. Each
            // PendingIntent gets a fresh UniqueIds request code, because PendingIntents that
            // differ only in extras would otherwise match the same one.
            case 11: {
                if(this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = UniqueIds.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev936288.app1073611.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_MANAGER_PREFIX", Audio628487_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio628487_PlaylistManager.createLoadIntent(this, "Audio628487_playlist.json");
                        playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service receives the play intent directly; otherwise the
                        // same request goes out as a DOWNLOAD start intent with AUTOPLAY set,
                        // which also starts the cache service.
                        if(this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent autoPlay = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            autoPlay.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                            autoPlay.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", true);
                            autoPlay.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(autoPlay);
                        }

                        Audio628487.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if(this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download of a remote, non-live track with no autoplay, through the
                        // bound service or a DOWNLOAD start intent with AUTOPLAY false.
                        if(this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev936288.app1073611.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; when it is not bound the selection does
                // nothing.
                if(this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if(audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(position);
                Audio628487.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pauses only when the chosen row is the current track of the playlist the service
                // holds. Clearing the saved position and the resume flag keeps the later play from
                // jumping to an old offset.
                if(this.audioService != null && this.currentPlaylist != null) {
                    boolean isPlaySong = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if(isPlaySong) {
                        this.audioService.savedPosition = 0;
                        this.audioService.setResumeFromSavedPosition(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Same condition as pause, but sends the stop action.
                if(this.audioService != null && this.currentPlaylist != null) {
                    boolean isPlaySong = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if(isPlaySong) {
                        this.audioService.savedPosition = 0;
                        this.audioService.setResumeFromSavedPosition(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                // Rewinds the row's stored progress to 0. The current track is also sought to 0 in
                // the player; any other row only has its cache progress reset, which needs a bound
                // cache service. The list redraws only when something changed.
                if(this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    boolean isPlaySong = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position);
                    if(isPlaySong) {
                        this.audioService.savedPosition = 0;
                        this.audioService.setResumeFromSavedPosition(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy of the row's file through the bound service, or through
                // a DELETE start intent when not bound.
                if(this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if(audioItem != null) {
                        if(this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev936288.app1073611.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev936288.app1073611.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The order matters: the control stub is inflated before the buttons are looked up because
     * they live in the inflated layout, saved state is read before the playlist source is chosen,
     * and colors are applied last so they reach the inflated controls.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio628487_activity_title);
        ViewStub playerControlViewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(playerControlViewStub != null) {
            playerControlViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id they have in their own layout.
            playerControlViewStub.setInflatedId(View.NO_ID);
            View controlsContainerView = playerControlViewStub.inflate();
            if(controlsContainerView == null) {
                // The stub is hidden when inflation yields no view.
                playerControlViewStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView the list's size does not depend on adapter contents,
        // which lets it skip full relayouts when items change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameRes == -1) {
            this.appNameRes = AppName.getResourceId(this);
        }

        // loaded becomes true when a metadata lookup was pending at save time; together with
        // showingTrackInfo it picks the age limit for the playlist load below.
        boolean loaded = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.requestCode = savedInstanceState.getInt("PendingType", -1);
            this.permissionTrack = savedInstanceState.getInt("PendingTrack", -1);
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                loaded = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the extra is absent, so no autoplay happens.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, for example across a rotation, no new
        // request is sent and the result arrives later through PlaylistManagerReceiver. Otherwise
        // an expandable playlist is requested from the manager, and a plain one is built at once
        // from the resource arrays and shown.
        if(!Audio628487_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628487_track_types, R.array.Audio628487_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the normal maximum age of the saved playlist; 0 is
                // passed instead while the info dialog is showing or a lookup was pending.
                this.loadPlaylist(!this.showingTrackInfo && !loaded ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
                playlist.name = "Audio628487/playlist_1073611_936288_628487";
                playlist = playlist.fromResources(this, R.array.Audio628487_track_files, R.array.Audio628487_track_titles, R.array.Audio628487_track_descriptions, R.array.Audio628487_track_types);
                playlist.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlist.shuffleMode = this.getShuffleMode();
                playlist.repeatMode = this.getRepeatMode();
                // The class name is recorded. expandPlaylist records the same, so both paths produce
                // the same playlist.
                playlist.className = this.getClass().getName();
                this.currentPlaylist = playlist.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandable and refresh flags are worked out here; after
            // recreation they were already restored from the saved state.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628487_track_types, R.array.Audio628487_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio628487_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current screen rotation is recorded in displayRotation.
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the colors from the toolbar theme until a swatch arrives.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both are managed dialogs: the activity creates each id once and calls onPrepareDialog
        // before every show. removeDialog(3) discards the progress dialog so the next
        // showDialog(3) creates and prepares a new one.
        switch(id) {
            case 2: {
                // Dismissing the info dialog either way clears showingTrackInfo, which stops
                // onPrepareDialog from refilling it and makes onSaveInstanceState skip its scroll
                // offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio628487.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio628487.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets its item, so a
                // recreated activity will not see a pending lookup, and removes the dialog so the
                // next request starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(Audio628487.this.metadataTask != null) {
                            Audio628487.this.metadataTask.cancel(true);
                            Audio628487.this.metadataTask = null;
                            Audio628487.this.trackInfoItem = null;
                            Audio628487.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed entirely. Refresh is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed starts here
     * once refreshItem exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into contentAdLayout once the base class signals a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata lookup and drops the item and service references; the service
     * bindings themselves were already released in onStop.
     */
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true for actions fully dealt with here. Shuffle items always, and repeat
        // items without a playlist, set it false so the base class also receives them.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current index only while this playlist is loaded in the
                // service and not stopped; otherwise a toast says there is no current track.
                if(this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                this.saveScroll();
                this.expandPlaylist();
                Audio628487.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text unless it is empty or
                // equals the no_track string, and for an audio-cast item the stream URI is
                // appended; for example "Song A" with URI u gives the listening_to text for "Song
                // A" followed by " u". Without a loaded track the local current item is used, and
                // if the text is still empty the app name fills it.
                String shareText = "";
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    String sourceText = this.audioService.getNowPlayingText();
                    if(sourceText != null && sourceText.length() > 0 && !sourceText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, sourceText);
                    }

                    AudioItem sourceItem = this.audioService.getCurrentItem();
                    if(sourceItem != null && sourceItem.isAudioCast()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + sourceItem.uri;
                    }
                } else if(this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackText(this.currentPlaylist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppName.getString(this, this.appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playback index each time the screen goes to the
     * background.
     */
    public void onPause() {
        super.onPause();
        this.saveScroll();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3's prepare is what starts the metadata
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled when the info dialog is not meant to be showing or its view was
            // never inflated.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
                // An empty or null title shows the track_has_no_title text.
                String pageTitle = this.trackInfoTitle;
                if(pageTitle == null || pageTitle.length() <= 0) {
                    pageTitle = this.getString(R.string.track_has_no_title);
                }

                title.setText(pageTitle);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when the value is non-empty; otherwise all three are GONE, so
            // empty sections leave no gap.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied through post, so it runs after the dialog
                    // content has been laid out; scrolling before layout would have nothing to
                    // scroll.
                    final ScrollView s = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(s != null) {
                        s.post(new Runnable() {
                            @Override
                            public void run() {
                                s.scrollTo(0, Audio628487.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // A live stream is queried through ShoutcastMetadataTask unless its URL matches
            // lastBadUrl, in which case basic info appears at once with an empty result. Other
            // items have their tags read from the bundled asset or the remote URI.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new PlaylistResultHandler() {
                            @Override
                            public void onResult(PlaylistResult result) {
                                // remember a stream whose status page gave nothing usable
                                if(result == null || result == PlaylistResult.empty()) {
                                    Audio628487.this.lastBadUrl = item.uri;
                                }

                                // showTrackInfo swaps the progress dialog for the info dialog on
                                // the handler's thread.
                                Audio628487.this.showTrackInfo(item, result);
                            }
                        });
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Shared by the asset and remote tasks: it closes the progress dialog, clears
                    // the pending lookup, and fills the fields from the tags, falling back to the
                    // item's own title when the tag title is empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A file without tags, or one that can't be read, has blank tags.
                            TrackInfo tags = trackInfo != null ? trackInfo : new TrackInfo();
                            String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            Audio628487.this.removeDialog(3);
                            Audio628487.this.metadataTask = null;
                            Audio628487.this.trackInfoItem = null;
                            Audio628487.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            Audio628487.this.trackInfoAlbum = album;
                            Audio628487.this.trackInfoArtist = artist;
                            Audio628487.this.trackInfoYear = year;
                            // The stream section stays hidden for files because its text is empty.
                            Audio628487.this.trackInfoShoutcast = "";
                            Audio628487.this.trackInfoDescription = item.description;
                            Audio628487.this.trackInfoScrollY = 0;
                            Audio628487.this.showingTrackInfo = true;
                            Audio628487.this.showDialog(2);
                        }
                    };
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are prefixed with the playlist's asset folder when one
                            // is set; for example folder "audio" and file "a.mp3" open
                            // "audio/a.mp3".
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.assetFolder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio628487.this.removeDialog(3);
                                        Audio628487.this.fillTrackInfo(item, null);
                                        Audio628487.this.trackInfoScrollY = 0;
                                        Audio628487.this.showingTrackInfo = true;
                                        Audio628487.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio628487.this.removeDialog(3);
                        Audio628487.this.trackInfoTitle = Audio628487.this.getString(R.string.unable_to_get_track_info);
                        Audio628487.this.trackInfoArtist = "";
                        Audio628487.this.trackInfoAlbum = "";
                        Audio628487.this.trackInfoYear = "";
                        Audio628487.this.trackInfoShoutcast = "";
                        Audio628487.this.trackInfoDescription = "";
                        Audio628487.this.trackInfoScrollY = 0;
                        Audio628487.this.showingTrackInfo = true;
                        Audio628487.this.showDialog(2);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                MenuItem shuffleMode = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuId;
                switch(mode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId = R.id.repeat_mode_off;
                    }
                }

                MenuItem repeatSubMenuItem = repeatModeSubMenu.findItem(menuId);
                if(repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the ringtoneType passed to requestPermissions (1, 2 or 3). Case 3 maps to
        // sound type 4, the same mapping setSoundWithPermission uses. An empty grantResults (an
        // interrupted request) counts as denied.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int track = this.permissionTrack;
                    this.setSound(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int track = this.permissionTrack;
                    this.setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int track = this.permissionTrack;
                    this.setSound(track, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared whatever the result, so a denied or interrupted request
        // doesn't linger for a later one.
        this.requestCode = -1;
        this.permissionTrack = -1;
    }

    /**
     * When an expandable playlist's screen comes back, the manager's recorded status decides the
     * next step: EXPANDED triggers a new expansion and SAVED reloads the file with the 24-hour age
     * limit; any other status does nothing. The ad state is reset first.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio628487_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair with the reads in onCreate. The pending lookup item is saved only while a
     * lookup runs, and the info dialog's scroll offset is read from its live view only while the
     * dialog is shown.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putInt("PendingType", this.requestCode);
        outState.putInt("PendingTrack", this.permissionTrack);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference change applies when
        // returning to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first is still connecting;
        // onServiceConnected then sets serviceBound.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev936288.app1073611.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE also creates the service when it is not running.
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // All three receivers use LocalBroadcastManager, so they only receive broadcasts sent
        // inside this app's process.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1073611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may not be bound yet, so this usually shows the idle state;
        // onServiceConnected calls updatePlayback again once the service is available.
        this.updatePlayback();
    }

    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // avoids a second write racing the first.
        if(this.playlistExpandable && !Audio628487_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancels the sync, unbinds both services, unregisters the receivers and drops cached
        // views, mirroring what onStart set up so the next onStart starts clean.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears any deferred progress request.
        this.stopRefreshProgress();
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        // The screen's layout is audio_main; the control stub, list and ad container that onCreate
        // looks up are found in it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; a valid row plays at once through playTrack.
        if(position >= 0) {
            this.playTrack(position);
            Audio628487.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the action as its group id and the position as its item id,
        // which onContextItemSelected decodes. An invalid index adds nothing. The ringtone entry
        // needs a phone, and the info entry needs a non-null item.
        if(this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts; for example title "Song",
     * artist "Ann" and year "Y" give "Song (Ann, Y)", and title "Song" with only year "Y" gives
     * "Song (Y)". Audio-cast items get their URI appended after a space, and an item with no title
     * uses its URI alone. The result is always wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String trackInfo = "";
        if(item != null) {
            String text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(text);
                            sb.append(", ");
                            sb.append(year);
                            text = sb.toString();
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(text);
                            sb.append(", ");
                            sb.append(year);
                            text = sb.toString();
                        }
                    } else if(hasYear) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(text);
                        sb.append(year);
                        text = sb.toString();
                    }

                    text = text + ')';
                }

                if(item.isAudioCast()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }

                trackInfo = text;
            } else {
                text = item.uri;
                if(text != null && text.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second permission step. The pending type and position are recorded first, so they survive
     * the asynchronous permission prompt. Without storage permission, a rationale dialog may come
     * first, and the system request uses the sound type as its request code, which
     * onRequestPermissionsResult maps back. With permission, types 1, 2 and 3 map straight to
     * ringtone, notification and alarm, and the pending request is cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        this.requestCode = ringtoneType;
        this.permissionTrack = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative answer or any other value drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio628487.this.requestCode = -1;
                                Audio628487.this.permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio628487.this.requestCode);
                                break;
                            default:
                                Audio628487.this.requestCode = -1;
                                Audio628487.this.permissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio628487.this.requestCode = -1;
                        Audio628487.this.permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    this.setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.requestCode = -1;
            this.permissionTrack = -1;
        }

    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a track that is not a
     * live stream, and a phone for ringtones. Each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, asset folder and type, and its reply comes back
     * through SetRingtoneReceiver.
     */
    private void setSound(int position, int ringtoneType) {
        if(!Audio628487.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if(this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if(this.currentPlaylist.isValidIndex(position)) {
                    audioItem = this.currentPlaylist.getItem(position);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.assetFolder);
                    intent.putExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and the flow resumes in onActivityResult.
     * Cancel, any other button or dismissal drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        this.requestCode = ringtoneType;
        this.permissionTrack = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio628487.this.requestCode = -1;
                        Audio628487.this.permissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1073611"));
                        Audio628487.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio628487.this.requestCode = -1;
                        Audio628487.this.permissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio628487.this.requestCode = -1;
                Audio628487.this.permissionTrack = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view isn't found, so it can be restored and compared
        // later.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and the service holds this playlist; in every other
        // case play is shown.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the whole control bar from the service state. When the service holds this playlist
     * the seek bar is enabled, its range set from the duration, and the title set only when it is
     * empty or shows no_track. The position and time follow, and while playing, progressUpdater is
     * scheduled to run again every 1000 ms. Otherwise everything is reset to the idle state and
     * the list is redrawn.
     */
    private void updatePlayback() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    String time;
                    // A position or duration of -1 means not available and shows "0:00" with the
                    // bar at 0; for example pos 65000 shows the time TimeFormatter gives for 65
                    // seconds.
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek the player, and only while this playlist is the service's;
                // progress set in code has fromUser false and is ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio628487.this.audioService != null) {
                            if(Audio628487.this.isPlayingThisPlaylist()) {
                                Audio628487.this.audioService.seekTo(progress);
                            }

                            Audio628487.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the bar and current time back to zero without touching the total time or the title.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The blink timer flashes the current-time text while paused; the runnable it runs is
     * blinkTimer's callback.
     */
    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time label is forced visible because the blink may have stopped on its hidden phase.
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.setShuffleIcon(this.getShuffleMode());
        this.setRepeatIcon(this.getRepeatMode());
    }

    /**
     * Result callback for stream lookups. The task and item are cleared at once so a save during
     * the switch records no pending lookup. The dialog swap is posted to the handler, so it runs
     * on that handler's thread after the callback returns.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio628487.this.removeDialog(3);
                    Audio628487.this.fillTrackInfo(item, result);
                    Audio628487.this.trackInfoScrollY = 0;
                    Audio628487.this.showingTrackInfo = true;
                    Audio628487.this.showDialog(2);
                    Audio628487.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With a non-empty stream result, the title becomes the item title, a blank line and the
     * current song title, and the stream text gets five lines: online or offline (status non-zero
     * counts as online), current and unique listeners, peak, maximum and bitrate. Without one,
     * only the item title is used. Tag fields are always blanked, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        String shoutcastInfo;
        if(result != null && result != PlaylistResult.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + property + property + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(property)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a newly arrived playlist to the service while keeping the playing position. If the
     * service holds a different playlist, nothing is replaced. If it holds the same playlist in a
     * different object, the current index is carried over: the service's index when it still
     * points at the playing item, otherwise the playing item found in the new list by item and
     * then by URI. For example, an item found at 5 makes 5 the new current index.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.getDefault();
                if(!servicePlaylist.isIdenticalTo(this.currentPlaylist)) {
                    if(!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // A -1 index or one whose item no longer matches the service's current item
                    // falls back to looking up the playing item; with nothing playing the index
                    // stays -1 and the new playlist keeps its own.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if(index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied, so row rendering reflects what is actually
                // playing.
                playlist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.savedPosition = 0;
        }
    }

    private void setShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                // Sequential shows the icon in the dimmer accent color and shuffle in the full
                // icon color, so the tint alone signals the mode.
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

    }

    /**
     * The local playlist is reshuffled at once. The service's playlist is reshuffled only when its
     * order differs from the local one, which avoids shuffling twice when both fields point at the
     * same object after a bind. The mode is stored under PLAYLIST_MODE with commit, which writes
     * before returning. Menu paths pass a null message, so only the button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        boolean reshuffle;
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                reshuffle = true;
                if(this.currentPlaylist != null) {
                    reshuffle = !audioServicePlaylist.hasSameOrderAs(this.currentPlaylist);
                }

                if(reshuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.setShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF uses the plain repeat icon in the accent color; ONE_TRACK switches to the repeat-one
     * icon, and both ONE_TRACK and ALL_TRACKS end up in the full icon color.
     */
    private void setRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(mode) {
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }

    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the mode
     * name under REPEAT_MODE so getRepeatMode finds it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        this.setRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means derive the active color from the toolbar_theme attribute; when that attribute is
     * absent, iconColor keeps its previous value. accentColor is the theme's inactive variant of
     * iconColor, or iconColor itself without a theme. Transport buttons and time and title text
     * take iconColor, and the shuffle and repeat indicators take accentColor until
     * updateModeIndicators tints them by mode.
     */
    private void applyColors(int vibrantTitleColor) {
        if(vibrantTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                vibrantTitleColor = ThemeUtils.getActiveColor(ThemeUtils.wrap(this, toolbarTheme));
                this.iconColor = vibrantTitleColor;
            }
        } else {
            this.iconColor = vibrantTitleColor;
        }

        this.accentColor = this.iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarTheme), this.iconColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }

        TextView time = (TextView)this.findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(this.iconColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.iconColor);
        }

    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException, so callers must pass one of them. SetRingtoneReceiver defaults a
     * missing type to TYPE_RINGTONE for this reason.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRes;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(nameRes);
    }

    /**
     * The playlist is handed over through the manager's static setter rather than inside the
     * intent, so it must be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.action.SAVE", null, this, Audio628487_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628487_playlist.json");
        Audio628487_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.action.LOAD", null, this, Audio628487_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628487_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * The playlist shell gets the same name, modes and class name as the direct build in onCreate,
     * so both paths describe the same playlist. The manager receives the resource array ids to
     * expand and is asked to save the result. The answer comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast, and both stop the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628487_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio628487/playlist_1073611_936288_628487";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio628487_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628487_track_files);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628487_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628487_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628487_track_types);
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", "Audio628487_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * With a menu item, progress shows at once; without one, startProgressWhenReady is set so
     * onCreateOptionsMenu can show it, and the flag is saved across recreation.
     */
    private void startRefreshProgress() {
        boolean recreate = true;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            recreate = false;
        }

        this.startProgressWhenReady = recreate;
    }

    private void stopRefreshProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /** Reconciles the cache records with the playlist, run when either of them arrives. */
    private void startCacheSync() {
        // Runs only with a bound cache service. Each call starts a new task and keeps the latest
        // one in cacheSyncTask for onStop to cancel.
        if(this.cacheBound) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * The adapter is created on first use and later only given the new playlist, then the saved
     * scroll is restored. With a bound service, a pending autoplay runs only if the service is
     * stopped, or paused on a different playlist, since || binds looser than &&; the explicit
     * autoPlayTrack takes priority over the track-0 request. Both requests are consumed even when
     * nothing plays. Without a pending request the method returns before clearing anything.
     */
    private void refreshList() {
        this.startCacheSync();
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio628487));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            this.restoreScroll();
            if(this.currentPlaylist != null && this.audioService != null) {
                boolean auto;
                if(this.autoPlayTrack >= 0) {
                    auto = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !auto) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.pendingAutoPlay) {
                        return;
                    }

                    auto = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !auto) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }

        }
    }

    /**
     * The stored preference wins and defaults to OFF, so the playlist and service fallbacks apply
     * only when no preferences are available. The same order holds for getShuffleMode with
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A stored value must be a RepeatMode constant name, as setRepeatMode writes it, because
     * valueOf rejects any other string with IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Mode settings live in a named file that any screen can open by the same name, while the
     * scroll data in restoreScroll and saveScroll uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev936288.app1073611.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first row, or to the top when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int scroll = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scroll);
            }
        }

    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * playlist's player state and current index are written alongside.
     */
    private void saveScroll() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Compares by isSameAs rather than by identity, and ignores the player state, so it stays true
     * while the service is stopped on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The file name is relative to the cache service's directory; without a bound service or with
     * an empty name the answer is false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URL counts as the bad one, so such a stream is never queried.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Moves the local cursor first, then plays only if the adapter has an item at that index and
     * the service is bound; otherwise only the cursor moves. trackTitleView is dropped so the next
     * update looks it up again. Without a finished bind, the play intent is also bound, and
     * onServiceConnected updates the controls later.
     */
    private void playTrack(int index) {
        if(this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.savedPosition = 0;
            this.audioService.setResumeFromSavedPosition(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev936288.app1073611.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayback();
            }
        }

    }

    /**
     * Before API 23 write-settings access is granted at install, so no request is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * If there is no TelephonyManager at all, the device is treated as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Lowercasing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connect the service is taken from the binder's reference and the controls are refreshed,
     * with the blink started if this playlist is paused. A non-empty service playlist that matches
     * this one replaces the local object, so both share one index and state; an empty or missing
     * service playlist is given the local one instead. Pending autoplay then runs, autoPlayTrack
     * taking priority over track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio628487.this.audioService = (AudioService)((AudioBinder)binder).serviceReference.get();
            Audio628487.this.serviceBound = true;
            Audio628487.this.updatePlayback();
            if(Audio628487.this.audioService != null && Audio628487.this.isPlayingThisPlaylist() && Audio628487.this.audioService.getState() == AudioService.State.Paused) {
                Audio628487.this.startBlinking();
            }

            if(Audio628487.this.currentPlaylist != null && Audio628487.this.audioService != null) {
                Playlist currentAudioPlaylist = Audio628487.this.audioService.getPlaylist();
                if(currentAudioPlaylist != null && currentAudioPlaylist.size() != 0) {
                    if(Audio628487.this.currentPlaylist.isSameAs(currentAudioPlaylist)) {
                        Audio628487.this.currentPlaylist = currentAudioPlaylist;
                        Audio628487.this.audioService.savedPosition = 0;
                        Audio628487.this.audioService.setResumeFromSavedPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio628487.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentAudioPlaylist);
                        }
                    }
                } else {
                    Audio628487.this.audioService.setPlaylist(Audio628487.this.currentPlaylist);
                    Audio628487.this.audioService.savedPosition = 0;
                    Audio628487.this.audioService.setResumeFromSavedPosition(false);
                }

                if(Audio628487.this.autoPlayTrack >= 0) {
                    Audio628487.this.playTrack(Audio628487.this.autoPlayTrack);
                    Audio628487.this.autoPlayTrack = -1;
                    Audio628487.this.pendingAutoPlay = false;
                } else if(Audio628487.this.pendingAutoPlay) {
                    Audio628487.this.playTrack(0);
                    Audio628487.this.pendingAutoPlay = false;
                }
            }

            Audio628487.this.updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService stays set, so later calls still reach the
        // old reference.
        public void onServiceDisconnected(ComponentName name) {
            Audio628487.this.serviceBound = false;
        }
    };
    private AudioCacheLoader trackLoader;
    /**
     * On connect the service switches to the shared cache file and merges this screen's own cache
     * file into it, then starts a sync so the rows show current cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheService service = (AudioCacheService)((AudioBinder)binder).serviceReference.get();
            Audio628487.this.cacheService = service;
            Audio628487.this.cacheBound = true;
            Audio628487.this.cacheService.switchCache("audio_cache.dat");
            Audio628487.this.cacheService.mergeAndDelete("Audio628487_cache.dat");
            Audio628487.this.startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            Audio628487.this.cacheBound = false;
            Audio628487.this.trackLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; blinkOn starts false,
     * so the first tick hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if(Audio628487.this.currentTimeView != null) {
                Audio628487.this.currentTimeView.setVisibility(Audio628487.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio628487.this.blinkOn = !Audio628487.this.blinkOn;
            }

        }
    });
    /**
     * Moves the bar and time forward and reschedules itself every 1000 ms while the service plays;
     * the loop ends once playback stops or onStop drops seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(Audio628487.this.audioService != null) {
                if(Audio628487.this.seekBar != null) {
                    int pos = Audio628487.this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        Audio628487.this.seekBar.setProgress(pos);
                        Audio628487.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio628487.this.seekBar.setProgress(pos);
                        Audio628487.this.setCurrentTime("0:00");
                    }

                    if(Audio628487.this.audioService.isPlaying()) {
                        Audio628487.this.seekBar.postDelayed(Audio628487.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Success shows which sound type was set, using the type sent back by the service; errors show
     * the service's message text.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_SET".equals(action)) {
                int type = intent.getIntExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio628487.this, Audio628487.this.getString(R.string.sound_set, Audio628487.this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio628487.this, intent.getStringExtra("com.mivorio.dev936288.app1073611.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * LOADED and EXPANDED both take the playlist from the manager's static slot, apply the stored
     * modes, sync it with the service, refresh the list and indicators, and hand it to the service
     * if the service had none or held the same playlist. preparingPlaylist is computed before
     * currentPlaylist is replaced, because it compares against the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean preparingPlaylist = Audio628487.this.audioService != null && (Audio628487.this.audioService.getPlaylist() == null || Audio628487.this.audioService.getPlaylist().isSameAs(Audio628487.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio628487.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628487.this.getShuffleMode();
                Playlist newPlaylist = Audio628487_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio628487.this.currentPlaylist = newPlaylist;
                    Audio628487.this.currentPlaylist.repeatMode = repeatMode;
                    Audio628487.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio628487.this.syncServicePlaylist(Audio628487.this.currentPlaylist);
                    Audio628487.this.refreshList();
                    Audio628487.this.updateModeIndicators();
                    // A loaded playlist is written back at once. An expanded one is not, since the
                    // expand request already asked the manager to save after expanding.
                    Audio628487.this.savePlaylist();
                    if(preparingPlaylist) {
                        Audio628487.this.audioService.setPlaylist(Audio628487.this.currentPlaylist);
                        Audio628487.this.audioService.savedPosition = 0;
                    }

                    Audio628487.this.updatePlayback();
                    if(Audio628487.this.audioService != null && Audio628487.this.isPlayingThisPlaylist() && Audio628487.this.audioService.getState() == AudioService.State.Paused) {
                        Audio628487.this.startBlinking();
                    }
                }
            } else if("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio628487.this.expandPlaylist();
            } else if("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preparingPlaylist = Audio628487.this.audioService != null && (Audio628487.this.audioService.getPlaylist() == null || Audio628487.this.audioService.getPlaylist().isSameAs(Audio628487.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio628487.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio628487.this.getShuffleMode();
                Playlist newPlaylist = Audio628487_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio628487.this.currentPlaylist = newPlaylist;
                    Audio628487.this.currentPlaylist.repeatMode = repeatMode;
                    Audio628487.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio628487.this.syncServicePlaylist(Audio628487.this.currentPlaylist);
                    Audio628487.this.refreshList();
                    Audio628487.this.updateModeIndicators();
                    if(preparingPlaylist) {
                        Audio628487.this.audioService.setPlaylist(Audio628487.this.currentPlaylist);
                        Audio628487.this.audioService.savedPosition = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist, so the refresh
                // indicator never stays on.
                Audio628487.this.stopRefreshProgress();
            } else if("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio628487.this.stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback can't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if(Audio628487.this.isPlayingThisPlaylist()) {
                if("com.mivorio.dev936288.app1073611.broadcast.STATE_CHANGED".equals(action)) {
                    String player = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.PLAYER_TYPE", 0);
                    // Preparing shows pause and zeroes the time; Stopped resets progress and
                    // blanks the title unless it shows no_track; Playing rebuilds the whole bar;
                    // Paused shows play and starts the blink. The list always redraws afterwards
                    // so row states follow.
                    switch(AudioService.State.valueOf(player)) {
                        case Preparing: {
                            if(Audio628487.this.audioService != null) {
                                Audio628487.this.setTrackTitle(Audio628487.this.audioService.getNowPlayingText());
                            }

                            Audio628487.this.updatePlayButtons(true);
                            Audio628487.this.stopBlinking();
                            if(Audio628487.this.seekBar != null) {
                                Audio628487.this.seekBar.setProgress(0);
                            }

                            Audio628487.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio628487.this.resetProgress();
                            Audio628487.this.updatePlayButtons(false);
                            Audio628487.this.stopBlinking();
                            if(Audio628487.this.statusText != null && !Audio628487.this.statusText.equals(Audio628487.this.getString(R.string.no_track))) {
                                Audio628487.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio628487.this.updatePlayback();
                            Audio628487.this.updatePlayButtons(true);
                            Audio628487.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio628487.this.updatePlayButtons(false);
                            Audio628487.this.startBlinking();
                            break;
                        }
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio628487.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev936288.app1073611.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio628487.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int pos = intent.getIntExtra("com.mivorio.dev936288.app1073611.extra.SEEK_POSITION", 0);
                        Audio628487.this.seekBar.setProgress(pos);
                        Audio628487.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if("com.mivorio.dev936288.app1073611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Real text is blanked while the
                    // service is stopped and the title already shows something other than
                    // no_track, so a stopped player does not bring a stale title back.
                    if(message != null && message.length() != 0) {
                        if(Audio628487.this.audioService != null && Audio628487.this.audioService.getState() == AudioService.State.Stopped && Audio628487.this.statusText != null && !Audio628487.this.statusText.equals(Audio628487.this.getString(R.string.no_track))) {
                            message = "";
                        }
                    } else {
                        message = Audio628487.this.getString(R.string.no_track);
                    }

                    Audio628487.this.setTrackTitle(message);
                } else if("com.mivorio.dev936288.app1073611.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev936288.app1073611.extra.ERROR_MESSAGE");
                    if(message != null) {
                        Audio628487.this.setTrackTitle(message);
                    }
                }

            }
        }
    }

    /**
     * Runs doInBackground off the UI thread and reads the activity's fields directly. It returns
     * whether any cache record changed, and onPostExecute, on the UI thread, redraws the rows only
     * then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio628487 activity;

        protected Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean needNotify = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if(playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isSaveEnabled();
                boolean cleanupEnabled = CacheSettings.isBackgroundDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean trackPlaying = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, trackPlaying is false, which keeps
                    // the status update for the playing row below from running at all.
                    AudioItem playingItem = trackPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean trackPlayable = audioItem.matches(playingItem);
                            if(this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A saved record whose file is gone, or whose caching is turned
                                // off, loses its saved flag. A DOWNLOADED record becomes saved
                                // when caching is on and its file exists, and otherwise drops back
                                // to NONE.
                                if(cacheItem.saved) {
                                    if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        needNotify = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    needNotify = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // cleanupEnabled holds CacheSettings.isBackgroundDownloadEnabled(). Queued
                                // items resume downloading only when that is true, and never for
                                // live streams or items that cannot be downloaded.
                                if(cleanupEnabled && status == CacheItem.Status.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!trackPlaying || !trackPlayable)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    needNotify = true;
                                }
                            }

                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if(trackPlaying && trackPlayable) {
                                CacheItem.Status newStatus;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.Status.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(uri, newStatus);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded records are checked;
                    // statuses tied to playback are left alone.
                    int count = this.activity.currentPlaylist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.saved) {
                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filename)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                needNotify = true;
                            }
                        }
                    }
                }
            } else if(this.activity.currentPlaylist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return needNotify;
        }

        protected void onCancelled() {
        }

        /**
         * Cancelled tasks and runs that changed nothing leave the list as it is.
         */
        protected void onPostExecute(Boolean result) {
            if(!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
