/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in a static field; expand and save read it, and
 * AudioService is told about each new one. Every step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is… helpers without binding. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or a generic error that carries the status name. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can reach a request that is still running.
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

public class Audio628485_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance while the process lives. A successful load, a
	 * successful expand or setCurrentPlaylist sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The worker thread writes this and onDestroy reads it on the main thread, hence volatile. The
	 * same holds in reverse for the three fields below, which onStartCommand and onDestroy touch
	 * while a request runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
		
	public Audio628485_PlaylistManager() {
		super("Audio628485_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast below can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {		           
		// A running load is only cancelled when no save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// Cancels by setting the loader's state field directly rather than calling a method on
			// it.
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
				
		super.onDestroy();
	}	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
				
	@Override
    protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service, and then nothing is done.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME");
				// With the extra absent the maximum age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, and loadPlaylist treats that as no expiry.
				final long expiryInMillisecs = intent.getLongExtra(
						"com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null filename also reaches broadcastError, whose intent then carries no
				// FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
												
				final Playlist playlist = loadPlaylist(filename, expiryInMillisecs);

				// Cancellation is checked after the load by three routes: the service flag, the
				// loader's state, and an expander left from an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra
					// tells receivers which one it was.
					if (playlist != null) {
						if (playlist != null) {
							final Intent notificationIntent = new Intent();
				    		notificationIntent.setAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							notificationIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", filename);
							notificationIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", playlist.id); 
							broadcastManager.sendBroadcast(notificationIntent);
	    				}
		    		} else {
		    			final Intent notificationIntent = new Intent();
			    		notificationIntent.setAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notificationIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS", status.name());
						notificationIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", filename); 
						broadcastManager.sendBroadcast(notificationIntent);
		    		}
				}		    		
					
			} else if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through the expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					final String originalPlaylistId = sourcePlaylist.id;
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String targetFilename = intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME");
					// An empty target filename disables saving. A null one passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(targetFilename) && 
						intent.getBooleanExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Storing the new expander in the field replaces any earlier one, so a
							// cancel or onDestroy reaches this expand. The source playlist's
							// metadata is copied onto it before its tracks are added.
							expander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesArrayId);
								final String[] titlesArray = resources.getStringArray(titlesArrayId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
								expander.annotation = sourcePlaylist.annotation;
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.image = sourcePlaylist.image;
								playlist = expander.addTracks(
										filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Cancellation wins even when build already returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else 	if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
							
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
							
						if (playlist != null) {
							final Intent notificationIntent = new Intent();
				    		notificationIntent.setAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load branch.
							currentPlaylist = playlist;
							notificationIntent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", playlist.id); 
							broadcastManager.sendBroadcast(notificationIntent);
						}
							
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the broadcast, so the EXPANDED
							// status is overwritten by SAVING and then by SAVED or ERROR_SAVING.
							savePlaylist(playlist, targetFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
					
			} else if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. onDestroy checks for
				// this status and leaves a running write alone.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME"));
					
			} else if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.CANCEL".equals(action)) {
				// Ignored - only handled in onStartCommand
			}
		}
    }			
	
	private Playlist loadPlaylist(String filename, final long expiryInMillisecs)  {
		Playlist playlist = null;
    	// Kept in the field so onStartCommand and onDestroy can cancel it.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	    		// The time is taken before open, and age is that time minus loader.savedTime. For
	    		// example, with an expiry of 86400000 and a save 90000000 ms earlier, the age
	    		// exceeds the expiry and the result is STALE with nothing read. A negative age is
	    		// also STALE, and an expiry of 0 or less always reads.
	    		final long updateMillisecs = System.currentTimeMillis();
	    		loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageInMillisecs = updateMillisecs - loader.savedTime;
					if (expiryInMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= expiryInMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so a cancel from onStartCommand can set its state while it writes.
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
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together. broadcastError reads the field, so
		// the status must be set before an error is broadcast.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", filename); 
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", filename); 
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return The current Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist read the saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				"com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.LOAD",
				null, context, Audio628485_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev936288.app1073611.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These helpers read the stored preference rather than a running instance, so they work while
	 * the service is stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;	
	}
		
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Falls back to UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			wrapper.getSharedPreferences("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String text = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(text); 
		}
		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast strings used above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev936288.app1073611.Audio628485.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing sets cancelled back to false, so it holds for the rest of this instance
				// and a later load or expand reports cancellation.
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
}
