/*
 * Runs playlist work one request at a time on the IntentService worker thread. A load action reads
 * a saved playlist file and checks its age, an expand action builds a playlist from four
 * string-array resources using the current playlist's id and metadata, and a save action writes
 * the current playlist to a file. Results go out as local broadcasts that carry a status name, a
 * filename or a playlist id. The static currentPlaylist links the actions: load and expand replace
 * it, while expand and save read it, so a successful load or setCurrentPlaylist must come first.
 * Each status change is also committed to shared preferences, where the static readStatus helpers
 * can read it without a service instance.
 */
package com.zaldedex.Classic.Country.Music;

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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Radio75608_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action names and the broadcast names; getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75608.PlaylistManager.";

	/**
	 * Preferences file that holds only the last status, stored under PREFS_STATUS as an enum
	 * constant name.
	 */
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75608.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand rather than onHandleIntent, so it can interrupt a
	 * request that is already running on the worker thread.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// broadcast when playlist is successfully loaded:
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	// broadcast when an attempt to load a playlist fails:
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// broadcast when playlist is successfully saved:
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// broadcast when playlist is successfully expanded:
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// broadcast when there's an error loading, saving or expanding the playlist:
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	// parameters for an LOAD IntentService action.
	private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less accepts a file of any age; when the extra is absent, onHandleIntent
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// parameters for an EXPAND IntentService action.
	private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is empty; with a null filename the flag still applies, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// informational broadcast parameters
	public static final String BROADCAST_EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	/**
	 * Filename and playlist id extras are added only when the sender has a non-null value for
	 * them.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

	// The playlist currently expanded/loaded/saved
	private static Playlist currentPlaylist = null;
	
	// private var for current expander
	private volatile Playlist.PlaylistExpander expander;
	// separate private var for current loader
	private volatile Playlist.PlaylistLoader loader;
    
	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread; volatile makes
	 * the write visible there. It is never reset, so once it is set, every later load and expand
	 * on this instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Set in onCreate, and every broadcast goes through it, so results are delivered only to
	 * receivers registered inside this app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * The name is given to the worker thread that IntentService creates.
	 */
	public Radio75608_PlaylistManager() {
		super("Radio75608_PlaylistManager");
	}


    /**
     * Creates an intent that asks this service to load the given playlist file.
     * 
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
		// The action selects the branch in onHandleIntent, and the class makes the intent explicit
		// to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75608_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of zero accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here and not in a field initializer, because the service context is attached
		// only after the constructor has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent takes one intent at a
        // time and would reach the cancel only after the current request ended.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	// just set a flag and kill loaders/expanders
            	cancelRequested = true;
            	if (loader != null) {
            		// Marking the loader and expander as cancelled sends the worker's checks after
            		// loading or expanding down their cancelled paths.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which also cancels any loader or
            	// expander that is still pending or running.
            	stopSelf();
            } 
        }
       // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
       // nothing.
       return super.onStartCommand(intent, flags, startId);
    }
	


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService documents a null intent when the system restarts the service.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// broadcast error, no filename
				broadcastError(filename, null);
				return;
			}
			// When the result is null, status holds STALE, NOT_FOUND or ERROR_LOADING; it stays
			// LOADING only if the loader was cancelled.
			Playlist savedPlaylist = loadPlaylist(filename, maxAge);			

			// Checked after loading, so a cancel that arrived while the file was being read
			// discards even a playlist that loaded.
			if (cancelRequested || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// broadcast error, loading cancelled
				broadcastError(filename, null);
				return;
			}
			if (savedPlaylist != null) {
				if (savedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist for
					// later expand and save actions.
					currentPlaylist = savedPlaylist;
					i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
					i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, savedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
			} 
			else {
				// notify observer that playlist could not be loaded for some reason, but not 
				// because the service task was cancelled
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// status is whatever loadPlaylist left, which lets receivers tell STALE apart from
				// NOT_FOUND or ERROR_LOADING.
				i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
				i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// id of the playlist being expanded, reported with errors
			String playlistId = null;
			// the playlist to expand
			final Playlist ref_playlist = currentPlaylist;
			Playlist playlist = null;
			if (ref_playlist != null) {
				playlistId = ref_playlist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// resource fields
			int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			// Each id defaults to 0, which names no resource, so callers must supply all four
			// string-array ids.
			int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save_after_expand = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel already recorded, including one from an earlier load, skips reading the
			// resources and expanding.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// broadcast error, expanding cancelled
				broadcastError(null, ref_playlist.id);
				return;
			}
			
			if (ref_playlist != null) {
			
				Resources res = getResources();
				if (res != null) {
					// Stored in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(ref_playlist.id, ref_playlist.name);
					if (expander != null) {
						String [] files = res.getStringArray(files_res);
						String [] titles = res.getStringArray(titles_res);
						String [] descriptions = res.getStringArray(descriptions_res);
						String [] tracktypes = res.getStringArray(track_types_res);
						// A local copy of the volatile field keeps every step below on the same
						// expander, even if the field is reassigned.
						final Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.website = ref_playlist.website;
						currentExpander.name = ref_playlist.name;
						currentExpander.category = ref_playlist.category;
						currentExpander.description = ref_playlist.description;
						playlist = currentExpander.expand(files, titles, descriptions, tracktypes).build();
					}
				}
				// Checked after expand returns, so a cancelled run reports CANCELLED_EXPANDING
				// even when build produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast error, expanding cancelled
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified on the worker thread before the expanded broadcast
					// is sent.
					AudioService.onPlaylistExpanded(playlist);
					final Playlist savedPlaylist = playlist;
					
					if (savedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = savedPlaylist;
						i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, savedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					// The save runs after the expanded broadcast on the same thread, so status
					// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and each
					// outcome is broadcast separately.
					if (save_after_expand) {
						savePlaylist(playlist, filename);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error, no playlist
					broadcastError(null, playlistId);
				}
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// GET REFERENCE TO CURRENT PLAYLIST
			final Playlist savedPlaylist = currentPlaylist; 
			// A null current playlist or an empty filename becomes ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(savedPlaylist, filename);
		} 
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}


	@Override
	public void onDestroy() {
		// unless a save is in progress, cancel a busy loader
		if (status != PlaylistStatus.SAVING) {
			// Saves also store their loader in this field, so the SAVING check leaves an
			// unfinished save alone while a pending or running load is cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Shared by the save action and by expand with save-after-expanding. It reuses the loader
	 * field, so the cancel paths that set the loader state also reach the loader of a save in
	 * progress.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast error, no filename
			broadcastError(filename, null);
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					// SAVED is set and broadcast only after save returns; an IOException instead
					// produces ERROR_SAVING.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(BROADCAST_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException eek) {
					eek.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * Returns null when cancelled, on loader error, when stale, or on I/O failure; the status it
	 * sets tells these apart, except cancel, which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		PlaylistStatus new_status;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns before the age check, so a cancelled load becomes neither STALE nor
				// FRESH.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a maximum of 86,400,000 (one day) and a timestamp 90,000,000 ms
				// before now, the age of 90,000,000 exceeds the maximum, giving STALE. A timestamp
				// 5,000 ms in the future gives an age of -5,000, which is also STALE; with a
				// maximum of 0, both are accepted.
				long age = now - loader.timestamp;
				// a maximum age that is not positive accepts a saved playlist of any age
				if (max_age_milliseconds > 0 && (age < 0 || age > max_age_milliseconds)) {
					new_status = PlaylistStatus.STALE;
					setStatus(new_status);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				new_status = PlaylistStatus.FRESH;
				setStatus(new_status);
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException eek) {
				// Caught before IOException because FileNotFoundException is a subclass of it,
				// which gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException eek) {
				eek.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * Reads the persisted status, so the result reflects the last setStatus of any instance, even
	 * after the service has stopped. Returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both statuses are set when their actions start and are replaced by an outcome status on the
	 * paths that end normally.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * Lets other components supply the playlist that expand and save act on; because it is static,
	 * it outlives any single service instance.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Sets the field first, since broadcast extras read it, then commits synchronously so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_STATUS, newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The status extra gives the reason for the error, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(BROADCAST_EXTRA_FILENAME,filename);
		}
		if (playlist_id != null) {
			i.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(i);
	}	

}
