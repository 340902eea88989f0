package com.zaldedex.Classic.Country.Music;

import android.app.AlarmManager;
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
 * An {@link IntentService} that loads, expands and saves playlists.
 */
public class Radio75620_PlaylistManager extends IntentService {
	/**
	 * The last status set by this instance; broadcasts copy its name, while readStatus reads the
	 * persisted copy written by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so every later load or
	 * expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/*
	 * The playlist currently held by the manager. Being static, it is lost whenever the process is killed;
	 * setCurrentPlaylist(Playlist playlist) puts a playlist back.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75620.PlaylistManager.";
	}

	// Actions this IntentService can perform and their parameters
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = 		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";	// Required
	private static final String EXTRA_PLAYLIST_ID = 	"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";	// Sent with broadcasts about a playlist
	private static final String EXTRA_MAX_AGE = 		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";	// Optional when loading a playlist

	// Broadcasts that can be sent by this IntentService
	public final static String BROADCAST_PLAYLIST_LOADED = 	getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private final static String ACTION_EXPAND_TRACKS = 		getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST= 		getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL= 				getActionPrefix() + "action.CANCEL";

	// Broadcasts that can be sent by this IntentService
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = 	getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = 			getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = 			"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	// The following extras are in support of track expansion, it is done by reading parallel String[] arrays of filenames, titles, descriptions and track types
	private static final String EXTRA_FILES_RESOURCE_ID = 	"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";		// The array of filenames from XML string resource
	private static final String EXTRA_TITLES_RESOURCE_ID = 	"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";		// The array of titles from XML string resource
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";// The array of descriptions from XML string resource
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =   "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";// The array of track types from XML string resource
	// The following extra is only for when the playlist is expanded then saved
	private static final String EXTRA_SAVE_AFTER_EXPANDING ="com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	// Save the playlist once expanded
	

	/**
	 * Creates the service and names its worker thread.
	 */
	public Radio75620_PlaylistManager() {
		super("Radio75620_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for the given file; the explicit zero maximum age means the file is
	 * read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Radio75620_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not interrupted when the service is destroyed, but a running expander is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Leave a save in progress alone; otherwise stop a running loader
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if ((expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service.
	 * 
	 * @param intent Intent describing the work to be done
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)	return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is one day; createLoadIntent always sends zero,
			// which disables the limit.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);
			// Load a playlist and cancel any current tasks if necessary
			if (filename != null && !"".equals(filename)) {
				// Runs synchronously on the worker thread, so the cancellation checks below see
				// any flag set while it ran.
				final Playlist playListToLoad = loadPlaylist(filename, maxAge);
				// Cancellation wins even when a playlist was read, so a cancelled load never
				// replaces currentPlaylist.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playListToLoad != null) {
					if (playListToLoad != null){
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(Radio75620_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playListToLoad;
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playListToLoad.id);
						localBroadcastManager.sendBroadcast(broadCastIntent);
					}
				} else {
					// The playlist could not be loaded, so broadcast the status
					final Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(
							Radio75620_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why the load failed, e.g. NOT_FOUND, STALE or ERROR_LOADING as set
					// by loadPlaylist.
					broadCastIntent.putExtra(EXTRA_STATUS, status.name());
					broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadCastIntent);
				}
			} else {	// filename is null or empty
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else {
			if (ACTION_EXPAND_TRACKS.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the playlist from the last successful load or expand,
				// not on anything in the intent.
				final Playlist playListToExpand = currentPlaylist;
				if (playListToExpand == null) {	// No playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String targetPlaylistId = playListToExpand.id;
				Playlist expandedPlaylist = null;
				// Set parameters used to expand tracks in the playlist
				final int filesArraysId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesArraysId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsArraysId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int trackArraysId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING
				// instead of saving.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListToExpand.id);
					return;
				} else if (playListToExpand != null) {									// Is there a playlist loaded ?
					 final Resources resources = getResources();							// Get resources from manager
					 if (resources != null) {
					  expander = new Playlist.PlaylistExpander(playListToExpand.id, playListToExpand.name);	// Set up expander and link it to  playlist
					  if (expander != null) {																// Is the expander instantiated OK
					   String[] files = resources.getStringArray(filesArraysId);							// Read the parallel track arrays
					   String[] titles = resources.getStringArray(titlesArraysId);
					   String[] descriptions = resources.getStringArray(descriptionsArraysId);
					   String[] trackTypes = resources.getStringArray(trackArraysId);
					   expander.website = playListToExpand.website;
					   expander.artwork = playListToExpand.artwork;
					   expander.description = playListToExpand.description;
					   expander.category = playListToExpand.category;
					   expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();	// Start the actual expansion
					  }
					 }
				}
				// Checked after expansion so a cancel that arrives mid-expand is reported as
				// CANCELLED_EXPANDING rather than as success.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast that a playlist has been expanded
					if (expandedPlaylist != null) {
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(Radio75620_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, so
						// receivers that call getCurrentPlaylist see it.
						currentPlaylist = expandedPlaylist;
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadCastIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)){
				// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist targetPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(targetPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist to the file and broadcasts SAVED on success; a null playlist, empty
	 * filename or IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist targetPlaylist, String filename) {
		if (targetPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(targetPlaylist);				// Set up Loader
			if (loader == null) {												// Is the loader instantiated OK
				return;
			}
			try {															// Save it
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadCastIntent);
				return; // Saved successfully
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every error broadcast carries the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(BROADCAST_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)  broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadCastIntent);
	}

	/**
	 * commit() writes synchronously, so readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		// Local copy
		// Store status in a SharedPreference for retrieval by readStatus
		SharedPreferences sharedPreferences = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75620.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sets the currentPlaylist field in the Service, e.g. to restore a playlist after the process
	 * has been killed.
	 *
	 * @param playlist The playlist to write to the currentPlaylist field; may be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.zaldedex.Classic.Country.Music.Radio75620.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load a Playlist from a Playlist loader, given a maximum age in milliseconds
	 *
	 * @param filename
	 *					The filename of the Playlist from which to load
	 * @param maxAge The maximum age of the playlist in milliseconds; zero or less means no limit
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist targetPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {												// Is loader OK ?
			try {															// Try to load it
				long currentTimeMillis = System.currentTimeMillis();			// Take the current time and configure the loader
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {	// Nothing to load. Return null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: a file modified 90 minutes ago with maxAge of one day gives an age
					// of 5,400,000 ms and is read; a negative age, from a timestamp in the future,
					// counts as stale.
					final long age = currentTimeMillis - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						targetPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(targetPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				// Stack trace happens for all other exceptions
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return targetPlaylist;
	}

	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
	 * the queued work finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;	// flag for cancellation of any loading/expanding;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation of any
				// loader or expander still running.
				stopSelf();					// Stop any further service operations;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
