/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, with onHandleIntent choosing the work by the intent's action. Each stage is recorded as a
 * PlaylistStatus, both in a field and in private shared preferences, so readStatus and the is...
 * helpers can query it from any component. A load reads a file through Playlist.PlaylistLoader and
 * checks its age. An expand builds a new playlist from four resource string arrays through
 * Playlist.PlaylistExpander and may save it, and a save writes the static currentPlaylist. Results
 * go out as local broadcasts. A cancel intent is caught in onStartCommand, which sets a volatile
 * flag and marks the active loader or expander cancelled so the worker thread can stop.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * result to listeners through local broadcasts.
 */
public class Radio75584_PlaylistManager extends IntentService {
	
	/**
	 * Request actions and broadcast actions are built from this prefix, while extra keys use
	 * EXTRA_PREFIX, so the two prefixes are not interchangeable.
	 */
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Broadcast actions are public so receivers elsewhere in the app can register filters for
	 * them; each broadcast also adds CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
			
	/**
	 * The preferences file holds only the last status, under ST_STATUS, so readStatus can report
	 * it from any ContextWrapper without a service instance.
	 */
	private static final String PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager";
	private static final String ST_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared with callers of setCurrentPlaylist and getCurrentPlaylist. It is the
	 * input to EXPAND and SAVE, and it is replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread. Nothing in this class sets it back to false,
	 * so once set it applies to every later request this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept in fields so onStartCommand and onDestroy can
	 * reach them from the main thread while the worker is busy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate; every broadcast in this class depends on that having run.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio75584_PlaylistManager() {
		super(Radio75584_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The explicit max age of 0 makes loadPlaylist accept a file of any age, overriding the
	 * one-day default that onHandleIntent uses when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio75584_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read finished without being cancelled or failing and its
	 * age passes the check; every other path returns null with the reason left in status. For
	 * example, with a max age of 86,400,000 ms and a file timestamp two days old, the age is
	 * 172,800,000, which exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the status as LOADING and a failed one sets
				// ERROR_LOADING; both return null, and onHandleIntent then reports it as cancelled
				// or not loaded.
				if (!(loader.isCancelled()) && !(loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// A non-positive max age turns the check off; otherwise the age must fall in
					// [0, maxAgeMillis], so a timestamp later than now also counts as STALE.
					if (maxAgeMillis <= 0 || 
							age >= 0 && age <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about FRESH playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(ST_STATUS)) {
				String sStatus = prefs.getString(ST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sStatus);
				
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Any null or empty argument, or an IOException from the write, ends as ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Wrapping the playlist replaces the loader field, so a cancel during a save reaches
			// this loader; onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Notify listeners playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The saved flag routes every failure path into this one status change and broadcast.
		if (!(saved)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the stored value always change together. commit writes synchronously, so the
	 * stored value is in place before any following broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(ST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status field, so callers set the failure status before calling
	 * this. Filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work from any component and
	 * report the last recorded stage.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish. The loader is cancelled by setting its state directly,
	 * and the expander through cancel().
	 */
	@Override
	public void onDestroy() {
		
		// if loader or expander is not yet finished, tell it to end gracefully
        if (status != PlaylistStatus.SAVING && 
        		loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		
		super.onDestroy();
	}

	/**
	 * Service is destroyed when task is complete (no need for a stopService 
	 * call).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is missing; createLoadIntent
				// always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read and takes precedence over its result,
					// so even a loaded playlist is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status
						// extra tells receivers which one.
						if (playlist == null) {
							// Broadcast not loaded alert to listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				else {
					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				
				// Expansion starts from the shared currentPlaylist; without one, the outer else
				// sets ERROR_EXPANDING and broadcasts with no filename or id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					filesResId = 0;
					// Each resource id comes from an extra and defaults to 0 when absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId = 0;
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId); 
					trackTypesResId = 0;
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = false;
					// An empty filename disables saving after expansion. A null filename still
					// reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (!("".equals(filename)))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point returns without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								
								if (expander != null) {
									String[] locations = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The description, author, category and website carry over
									// from the original playlist.
									expander.description = originalPlaylist.description;
									expander.author = originalPlaylist.author;
									expander.category = originalPlaylist.category;
									expander.website = originalPlaylist.website;
									// The four arrays are passed together as track locations,
									// titles, descriptions and types.
									playlist = expander.expand(locations, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander's result is discarded even if build returned a
					// playlist, because the playlist may be incomplete.
					if (expander != null && expander.isCancelled()) {
						// if expanding was cancelled 
						// then cannot use playlist since it is incomplete
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							// EXPANDED is set before any save, so a failed save afterwards leaves
							// ERROR_SAVING as the final status.
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// Notify listeners that currentPlaylist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save the expanded playlist if requested
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// playlist is null here, so broadcast the ID
							// of the playlist that was being expanded
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and set again inside savePlaylist when the arguments are
				// valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect
        // mid-request instead of waiting in the queue.
        if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                	// request loader and expander to stop
                        cancelled = true;
                	if (loader != null) {
                		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                	}
                	if (expander != null) {
                		expander.cancel();
                	}
                        // stopSelf ends the service; onDestroy then cancels any loader or expander
                        // that is still pending or running.
                        stopSelf();
                }
        }

        // The cancel intent is still queued by super, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
	}
}
