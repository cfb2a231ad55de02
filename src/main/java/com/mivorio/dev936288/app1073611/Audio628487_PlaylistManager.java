/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist into tracks from string-array resources, and saves it back, reporting each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can check progress without a service instance. The static
 * current playlist links the intents: a successful LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it. A CANCEL intent is handled in onStartCommand on the main thread, which flags the
 * running loader and expander and stops the service.
 */
package com.mivorio.dev936288.app1073611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628487_PlaylistManager extends IntentService {
	/**
	 * Also serves as the SharedPreferences file name for the stored status; getActionPrefix
	 * appends a dot before the action and broadcast suffixes.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev936288.app1073611.Audio628487.PlaylistManager";
	
	private final static String STATUS_KEY = "STATUS";
	
	/**
	 * ACTION_PREFIX is a compile-time constant, so it is already set when these initializers call
	 * getActionPrefix.
	 */
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so only receivers in this
	 * process get them.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so receivers must use these constants
	 * rather than build keys from the action prefix.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev936288.app1073611.PlaylistManager.extra.";
	
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio628487_PlaylistManager() {
		super("Audio628487_PlaylistManager");
	}
	
	/**
	 * Creates an intent that tells the service to load a playlist.
	 * @param context
	 * @param file
	 * @see IntentService
	 */
	static Intent createLoadIntent( Context context, String file) {
		// Zero overrides the one-day default in onHandleIntent, so loadPlaylist accepts a file of
		// any age.
		long maxAgeMilliSecs = 0; 
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628487_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		return intent;
	}
	
	/**
	 * Loads and returns a Playlist from a file.
	 * @param file the name of the file containing the playlist.
	 * @param maxAgeMilliSecs the maximum age of the playlist file, no limit if not positive.
	 * @return the Playlist loaded from the file, {@code null} if it was not loaded.
	 */
	private Playlist loadPlaylist( String file, long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if( loader!=null) {
			try {
				// Taken before opening, so the age is measured from when the load started.
				long time = System.currentTimeMillis();
				
				loader.open( this, file);
				
				// If the header read is cancelled, the status is left as LOADING and null is
				// returned; a failed read is ERROR_LOADING.
				if( (!loader.isCancelled())&&(!loader.isFailed())) {
					// Example: maxAge 86,400,000 (one day) and a file saved two hours earlier
					// gives plAge 7,200,000, so the body is read. A negative age, meaning a saved
					// time in the future, counts as STALE unless maxAge is zero or less.
					long plAge = time - loader.savedTime;
					if( (maxAgeMilliSecs<=0)||((plAge>=0)&&(plAge<=maxAgeMilliSecs))) {
						pl = loader.read(this);
						this.setStatus( PlaylistStatus.FRESH);
						// Notifies AudioService directly; the LOADED broadcast is sent later by
						// onHandleIntent.
						AudioService.onPlaylistLoaded( pl);
					} else {
						// Returning null makes onHandleIntent send NOT_LOADED with STALE as the
						// status.
						this.setStatus(PlaylistStatus.STALE);
						pl = null;
					}
				} else if( loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch( FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the status of the PlaylistManager.
	 * @return the stored status, {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that writeStatus writes.
		SharedPreferences settings = context.getSharedPreferences( ACTION_PREFIX, MODE_PRIVATE);
		if( settings!=null) {			
			if( settings.contains(STATUS_KEY)) {		
				// The stored string must be an enum constant name, as writeStatus stores it;
				// valueOf throws for any other string.
				status = PlaylistStatus.valueOf( settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist the new playlist.
	 */
	static void setCurrentPlaylist( Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist pl, String plFileName) {
		boolean saved = false;
		// A null playlist or a null or empty name skips writing and falls through to ERROR_SAVING.
		if( (pl!=null)&&(plFileName!=null)&&(!"".equals(plFileName))) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if( loader!=null) {
				try {
					loader.write( this, plFileName);
					saved = true;
				} catch( IOException e) {
					e.printStackTrace();
				}
				if( saved) {
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved( plFileName);
				}
			}
		}
		// On failure plFileName may be null; broadcastError then leaves out the file extra.
		if( !saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(plFileName, null);			
		}
	}
	
	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// Updates the in-memory copy and the persisted copy; commit is synchronous, so static
		// readers see the new value once this returns.
		this.status = status;
		this.writeStatus( STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved( String plFileName) {
		Intent saveIntent = new Intent();
		saveIntent.setAction( BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory( Intent.CATEGORY_DEFAULT);		
		saveIntent.putExtra( EXTRA_FILENAME, plFileName);
		broadcastManager.sendBroadcast( saveIntent);
	}
	
	/**
	 * Writes a status to the preferences of the PlaylistManager.
	 * @param key
	 * @param status
	 */
	private void writeStatus( String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences( ACTION_PREFIX, MODE_PRIVATE);
		if( settings!=null) {		
			SharedPreferences.Editor settingsEditor = settings.edit();
			if( settingsEditor!=null) {
				settingsEditor.putString(key, status.name());
				settingsEditor.commit();
			}
		}
	}
	
	private void broadcastError( String file, String plId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so each caller calls setStatus before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if( file!=null) {
			errorIntent.putExtra( EXTRA_FILENAME, file);
		}
		if( plId!=null) {
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the next two helpers, this checks the persisted status, not a service field, so any
	 * component can call it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the stored status says that loading or expanding is in progress.
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the write can finish; a read or write otherwise
		// is stopped by setting the loader state directly.
		if(status!=PlaylistStatus.SAVING) {
			if((loader!=null)&&(loader.isReading()||loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if((expander!=null)&&(expander.isRunning()||expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the name is checked, so isLoadingOrExpanding reports true while
				// this intent runs.
				this.setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra( EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;
				if( (file==null)||("".equals(file))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError( file, null);
				} else {
					pl = loadPlaylist( file, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that was read but
					// cancelled is reported as CANCELLED_LOADING and does not become current.
					if( (cancelled)||
					   ((loader!=null)&&loader.isCancelled())||
					   ((expander!=null)&&expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError( file, null);
					} else if (pl!=null) {
						if( pl!=null) {						
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful load.
							currentPlaylist = pl;
							loadIntent.putExtra( EXTRA_FILENAME, file);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra( EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl!= null ) {
					String plId = pl.id;
					// The ids default to 0, so the sender must supply all four valid array ids for
					// getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String plFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a name that is not empty; a null name passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(plFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl.id);
						return;
					} else {
						Resources res = this.getResources();
						if( res!=null) {
							// Stored in the field so a CANCEL intent or onDestroy can stop it
							// while addTracks and build run.
							expander = new Playlist.PlaylistExpander( this, pl.id, pl.title);
							if( expander!=null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);
								
								// Copies metadata from the current playlist so the expanded
								// playlist keeps its title, creator, annotation and image.
								expander.title = pl.title;
								expander.creator = pl.creator;
								expander.annotation = pl.annotation;
								expander.image = pl.image;
								
								expanded = expander.addTracks( fileNames, titles, descrs, types).build();
							}
						}
					}
					// a cancelled expansion still falls through to the checks below
					if( (expander!=null)&&expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError( null, plId);
					} else if(expanded!=null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded( expanded);
						if( expanded!=null) {
							Intent expIntent = new Intent();
							expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;	
							expIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expIntent);
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners see the
						// expansion before the status moves to SAVING.
						if(save) {
							savePlaylist( expanded, plFile);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError( null, plId);
					}
				} else {
					// No current playlist exists, for example if no LOAD has succeeded in this
					// process.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError( null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag cancellation while onHandleIntent is busy on the
		// worker thread; stopSelf then leads to onDestroy, and the CANCEL intent passed to super
		// does nothing when it is handled.
		if(intent!=null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander!=null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
