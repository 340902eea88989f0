/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * progress through a status that is kept in a field and persisted to private shared preferences,
 * and through local broadcasts. A load reads a playlist file with a PlaylistLoader, an expand
 * rebuilds the shared playlist from four string-array resources with a PlaylistExpander, and a
 * save writes the shared playlist back to a file. The static sharedPlaylist carries a playlist
 * between requests: loads and expands set it, and expands and saves read it. Cancel requests are
 * acted on in onStartCommand on the calling thread, so the worker sees them through the volatile
 * flag and the loader or builder state. The onDestroy method marks unfinished work cancelled the
 * same way.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75567_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, so every broadcast method relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Ends with a dot, which PREFS_NAME strips, so the preferences file is this prefix without its
	 * trailing dot.
	 */
	private static final String ACTION_PREFIX = 
		"com.zaldedex.Classic.Country.Music.Radio75567.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		 BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		 BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on another thread;
	 * updateStatus also mirrors it to preferences for the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by every load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
	 * expand in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance within the process.
	 */
	private static Playlist sharedPlaylist;
	
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * When this extra is absent, a load uses a one-day limit; a value of 0 or less turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public Radio75567_PlaylistManager() {
		super("Radio75567_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so loads started through this intent accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent playlistLoaderIntent = new Intent(ACTION_LOAD, null, 
				context, Radio75567_PlaylistManager.class);
		playlistLoaderIntent.putExtra(EXTRA_FILENAME, playlistFile);
		playlistLoaderIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistLoaderIntent;
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is too old, or when an
	 * IOException is caught; status is updated in every case except a cancelled read.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load runs, so a cancel arriving meanwhile can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time the read takes does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is 90,000,000 and
				// exceeds the limit, giving STALE; a timestamp in the future makes age negative
				// and is also treated as STALE.
				long age = now - loader.timestamp;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// Notifies the audio service before onHandleIntent broadcasts the load.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads persisted state, so callers can check status without a service instance; a missing
		// key yields UNKNOWN, and Enum.valueOf throws if the stored text matches no constant.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio75567_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus
		// an error broadcast; only a successful save returns early.
		if ((playlist != null) && (playlistFile != null) && (!"".equals(playlistFile))) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, but onDestroy leaves it alone while the status is SAVING,
			// so an in-progress save is not marked cancelled there.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFile);
				updateStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} 
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
		return;
	}

	private void updateStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was last set, so callers update the status before calling this.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled so an unfinished read stops
		// being treated as a success.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isPending()) || (loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before the filename is checked, so isLoadingOrExpanding reports true for
			// the whole request.
			updateStatus(PlaylistStatus.LOADING);
			final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if ((playlistFile == null) || ("".equals(playlistFile))) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
			// Also catches a builder left cancelled by an earlier expand in this same service
			// instance.
			if (cancelled || (((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers can fetch it through
					// getSharedPlaylist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// Needs a playlist from an earlier load or from setSharedPlaylist; without one the
			// expand ends in ERROR_EXPANDING.
			Playlist original = sharedPlaylist;
			if (original != null) {
				playlistId = original.id;
				// The caller must supply all four array resource IDs; each defaults to 0, which
				// getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 
						0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 
						0);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty filename disables saving; a null filename still reads the flag, and
				// savePlaylist then rejects it.
				if (!"".equals(playlistFile)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, 
							saveAfterExpanding);
				}
				Playlist playlist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if ((res != null) 
							&& ((builder = 
								new Playlist.PlaylistExpander(original.id, original.name)) != null)) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						builder.description = original.description;
						builder.artwork = original.artwork;
						builder.category = original.category;
						builder.website = original.website;
						playlist = builder.expand(
								files, 
								titles, 
								descriptions, 
								trackTypes).build();
					}
				}
				// A cancel during expand wins even when a playlist was built, so nothing is
				// published or saved.
				if ((builder != null) && (builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// The audio service gets the expanded playlist before the broadcast and before
					// any save.
					updateStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Moves the status on through SAVING to SAVED or ERROR_SAVING, and a
					// successful save sends a second broadcast after the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFile);
						return;
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expand left shared; with none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistFile);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is done in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the calling thread while the worker may be busy, so the cancel takes
			// effect at once; the cancel intent is still queued afterwards and does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stops the service, which leads to onDestroy marking any unfinished loader or
				// builder cancelled.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
