/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age, EXPAND rebuilds the in-memory playlist from string-array
 * resources, and SAVE writes the in-memory playlist to a file. Results go out as local broadcasts
 * carrying a filename, playlist id or status name. Each setStatus call also commits the status to
 * SharedPreferences so other components can poll it through readStatus and the is… helpers. The
 * static loadedPlaylist links the jobs, so EXPAND and SAVE need a prior successful LOAD or
 * setLoadedPlaylist, and CANCEL is acted on in onStartCommand, outside the queue.
 */
package com.zalmeno.didikempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load and expand a playlist of built-in audio resources.
 */
public class Audio554957_PlaylistManager extends IntentService {
	
	// PUBLIC intents
	
	public final static String
		PLAYLIST_MANAGER_ACTION_LOAD =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.LOAD";
	
	public final static String
		PLAYLIST_MANAGER_ACTION_CANCEL =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.CANCEL";
	
	public final static String
		PLAYLIST_MANAGER_ACTION_EXPAND =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.EXPAND";
	
	public final static String
		PLAYLIST_MANAGER_ACTION_SAVE =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.action.SAVE";
	
	public final static String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public final static String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public final static String
		PLAYLIST_MANAGER_BROADCAST_ERROR =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.ERROR";
	
	public final static String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public final static String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// PUBLIC intent extras
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.FILENAME";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.STATUS";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.PLAYLIST_ID";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String
		PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalmeno.didikempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * That is 86,400,000 ms, and one day is the default maximum playlist age for LOAD intents that
	 * carry no age extra.
	 */
	private final static long
		MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
	
	private final static long
		PLAYLIST_VALIDITY_PERIOD = MILLISECS_PER_DAY;
	
	/**
	 * These volatile fields cross threads: status and the loader and builder are written on the
	 * worker thread and read by onDestroy or onStartCommand, while cancelled is written on the
	 * main thread and read by the worker.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean
		cancelled;
	
	/**
	 * The loader and builder of the job in progress are kept so that a cancel or onDestroy can
	 * stop them.
	 */
	private volatile Playlist.PlaylistLoader
		loader;
	
	private volatile Playlist.PlaylistBuilder
		expander;
	
	/**
	 * This is static so it outlives the service instance, which an IntentService stops once its
	 * queue is empty. EXPAND and SAVE work on this playlist.
	 */
	private static Playlist
		loadedPlaylist;
	
	private LocalBroadcastManager
		broadcaster;
	
	/*
	 * Write the new value to the status field AND save it in SharedPreferences for easy access.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
			this.getSharedPreferences("com.zalmeno.didikempot.offline.Audio554957.PlaylistManager",
				MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/*
	 * Let clients know whether the PlaylistManager is currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Let clients know whether the PlaylistManager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Let clients know whether the PlaylistManager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Retrieve the current status from SharedPreferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.zalmeno.didikempot.offline.Audio554957.PlaylistManager", MODE_PRIVATE);
		
		// UNKNOWN is returned until some status has been stored.
		if (prefs != null && prefs.contains("STATUS"))
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// Broadcast an appropriate intent if the fresh playlist was loaded successfully.
	private void broadcastLoadedPlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist also becomes the shared loadedPlaylist before the broadcast, so
			// receivers calling getLoadedPlaylist find it.
			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	// Broadcast an Intent to the client if the fresh playlist was NOT loaded successfully.
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, or
		// LOADING when the loader failed or was cancelled without setting one.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with the current status name. Filename and playlist id extras are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
	
	public static String getPreferencesName() {
		return "com.zalmeno.didikempot.offline.Audio554957.PlaylistManager.";
	}
	
	/*
	 * The playlist previously loaded/expanded in the PlaylistManager.
	 */
	static Playlist getLoadedPlaylist() {
		// This is null until a LOAD, EXPAND or setLoadedPlaylist has set it.
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/*
	 * Create an Intent for loading a previously saved (possibly stale) playlist that needs
	 * to be refreshed in the PlaylistManager.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so the file is read however old
		// it is.
		final Intent loadIntent =
			new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
				Audio554957_PlaylistManager.class);
		
		loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Audio554957_PlaylistManager() {
		super("Audio554957_PlaylistManager");
	}
	
	/*
	 * Load a saved playlist from the given file. Returns NULL if the file was not found,
	 * could not be read, or is older than the maximum age (given in milliseconds; zero or
	 * less means no limit). The status is updated accordingly.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// The new loader is stored in the field before loading starts, so a cancel arriving on the
		// main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				// Example: a file modified two days ago under the one-day default gives
				// 172,800,000 > 86,400,000, so the result is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// A cancelled or failed loader yields null without a status change here, so the
				// status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					playlist = null;
				else {
					final long age = now - loader.lastModified;
					
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException exception) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				playlist = null;
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error status,
				// while an IOException does fall through.
				return;
			}
			catch(IOException exception) {
				exception.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Process the various types of Intent.
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so pollers see the job start even
				// if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				
				// Without the extra the age limit is one day, and createLoadIntent passes 0 to
				// lift it.
				final long maxAgeMilliseconds =
					intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
						PLAYLIST_VALIDITY_PERIOD);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation takes precedence over the result, so even a loaded playlist is
					// reported as CANCELLED_LOADING and is not made the shared playlist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastLoadedPlaylist(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				 * A playlist must already be loaded and IN MEMORY in order to be expanded.
				 */
				final Playlist sourcePlaylist = loadedPlaylist;
				String sourcePlaylistId = null;
				Playlist destinationPlaylist = null;
				
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
						
					// Get the Resource IDs for the expanded file/title/description/track type arrays
					final int filesResourceId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					
					final int titlesResourceId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResourceId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
							0);
					
					final int trackTypesResourceId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
							0);
					
					final String filename =
						intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						"".equals(filename) ? false : intent.getBooleanExtra(
							PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building starts ends the job, with the source
					// playlist id in the error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();
						
						if (resources != null) {
							// The builder is stored in the field first so onStartCommand or
							// onDestroy can cancel it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								sourcePlaylist.name);
							
							if (expander != null) {
								
								// Arrays to hold the expanded tracks and their associated data
								
								String[] resourceNames, displayTitles, descriptions, trackTypes;
								
								resourceNames =
									resources.getStringArray(filesResourceId);
								
								displayTitles =
									resources.getStringArray(titlesResourceId);
								
								descriptions =
									resources.getStringArray(descriptionsResourceId);
								
								trackTypes =
									resources.getStringArray(trackTypesResourceId);
								
								/*
								 * The playlist under construction copies its attributes
								 * from the source playlist.
								 */
								expander.description =
									sourcePlaylist.description;
								
								expander.category =
									sourcePlaylist.category;
								
								expander.author =
									sourcePlaylist.author;
								
								expander.artwork =
									sourcePlaylist.artwork;
								
								// build() runs only after all four arrays are added, and a null
								// result leads to ERROR_EXPANDING below.
								destinationPlaylist =
									expander.addTracks(resourceNames, displayTitles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A builder cancelled during addTracks takes precedence over any playlist it
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (destinationPlaylist != null) {
						// EXPANDED is committed first. An optional save afterwards moves the
						// stored status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it becomes loadedPlaylist
						// and is broadcast.
						AudioService.onPlaylistExpanded(destinationPlaylist);
						
						if (destinationPlaylist != null) {
							// Broadcast the fully expanded playlist that results from the built-in resources
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = destinationPlaylist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
								destinationPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Save the playlist if requested to do so by the client
						if (saveAfterExpanding)
							savePlaylist(destinationPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					// With no playlist in memory, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared, which may come from a LOAD, an
				// EXPAND or setLoadedPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for every
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// works through the queue one at a time. Handling CANCEL here reaches a job that is
		// already running instead of waiting behind it.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			this.stopSelf();
		}
		
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Attempt to interrupt the PlaylistLoader only if it was NOT saving a playlist
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Attempt to interrupt the PlaylistBuilder
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
}
