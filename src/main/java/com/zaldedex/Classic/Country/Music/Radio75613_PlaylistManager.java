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

/**
 * The Radio75613_PlaylistManager service manages long-running tasks relating to
 * playlists: currently, loading, expanding, and saving.
 * 
 */
public class Radio75613_PlaylistManager extends IntentService {

	/* actions */

	/** The action prefix. */
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.";

	/** The name of the shared preferences in which the status is saved. */
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager";

	/** The prefix of the intent extra keys. */
	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

	/** The action that causes a playlist to be loaded. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** The action that causes a playlist to be expanded. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** The action that causes a playlist to be saved. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The action that causes the attempt to load, expand, or save a playlist to
	 * be cancelled, if possible.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/* broadcasts */

	/**
	 * Indicates that a playlist was loaded successfully. An extra, whose key is
	 * PlaylistManager.EXTRA_FILENAME and value is the name of the playlist
	 * file, is included with the broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Indicates that a playlist was not loaded successfully. An extra, whose
	 * key is PlaylistManager.EXTRA_STATUS and value is the current status, is
	 * included with the broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Indicates that a playlist was expanded successfully. An extra, whose key
	 * is PlaylistManager.EXTRA_PLAYLIST_ID and value is the playlist's ID, is
	 * included with the broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Indicates that a playlist was saved successfully. An extra, whose key is
	 * PlaylistManager.EXTRA_FILENAME and value is the name of the playlist
	 * file, is included with the broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Indicates an error from loading, expanding, or saving a playlist. A
	 * status extra, whose key is PlaylistManager.EXTRA_STATUS and value
	 * is the current status, is included with the broadcast.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/* intent extra keys */

	/** The key of the intent extra with the name of a playlist file. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * The key of the intent extra for the maximum age in milliseconds that a
	 * successfully-loaded playlist may be before it will be considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The key of the intent extra with the resource ID of a string-array
	 * resource with the URIs of the music files.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * The key of the intent extra with the resource ID of a string-array
	 * resource with the descriptions of the music files.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	/**
	 * The key of the intent extra with the resource ID of a string-array
	 * resource with the names of the track types of the music files.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * The key of the intent extra with the resource ID of a string-array
	 * resource with the titles of the music files.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	/**
	 * The key of the intent extra with a boolean value indicating whether the
	 * playlist should be saved immediately following expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * The key of the intent extra that notifies the client of the current
	 * PlaylistStatus.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The key of the intent extra that specifies the id of a playlist.
	 * A Playlist's ID is available from its id data member.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The current playlist that was loaded, is being expanded, or is being
	 * saved. The current playlist may be invalid.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The current status of this service. As changes of status occur,
	 * they will be persistently saved in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A PlaylistLoader used by this service, so that its loading process can be
	 * canceled if needed.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * A PlaylistExpander used by this service, so that its expansion process
	 * can be canceled if needed.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether or not a cancellation request has been received.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	public Radio75613_PlaylistManager() {
		// Call the IntentService constructor to give a name to this worker
		// thread.
		super("Radio75613_PlaylistManager");
	}

	/**
	 * Helper method to create an Intent to load a playlist. This should be used
	 * by all clients that wish to load a playlist, to ensure that extras are
	 * used correctly.
	 * 
	 * @param context
	 *            The Context which will create the Intent.
	 * @param filename
	 *            The basename of the playlist file to be loaded.
	 * @return the Intent. The Intent should be started with
	 *         Context.startService(Intent).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio75613_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this helper is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the named playlist file and returns it, or returns null when loading is cancelled,
	 * fails, or the playlist is older than maxAge. A maxAge of zero or less accepts any age. On
	 * success the status becomes FRESH and AudioService is notified. Otherwise the status becomes
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged after a cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
		// from another thread while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			final long load_start_time = System.currentTimeMillis();
			loader.load(this, filename);

			// If loading was cancelled or failed, return null.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// A negative age means the saved timestamp is later than the load start. It is treated
			// as stale, the same as a playlist that is too old. For example, with maxAge
			// 86,400,000 (one day), an age of 90,000,000 gives STALE and a null result.
			final long playlist_age = load_start_time - loader.timestamp;
			if (maxAge > 0 && (playlist_age < 0 || playlist_age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, so a missing file gets its own
			// status instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last-saved current status of this service from the shared
	 * preferences.
	 * 
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored value must be the name of a PlaylistStatus constant, because valueOf
			// throws IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            The playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist. The method will save the playlist regardless of whether
	 * it is valid or has been saved already.
	 * 
	 * @param playlist
	 *            The playlist to be saved.
	 * @param filename
	 *            The basename of the File of the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// If the playlist is null or the filename is null or empty, report an
		// error saving the playlist.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced so that a save also goes through a PlaylistLoader. onDestroy
			// does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message that the playlist was saved
				// successfully, including the filename of the saved
				// playlist.
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current status of this service, and persistently saves it in
	 * the shared preferences.
	 * 
	 * @param status
	 *            The status to be set.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a later readStatus, including the static isLoading,
		// isSaving and isExpanding checks, sees the new value at once.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an "error" message with the current status and optionally a
	 * filename and/or playlist id.
	 * 
	 * @param filename
	 *            If not null, an extra with this filename is added to the
	 *            broadcast.
	 * @param playlist_id
	 *            If not null, an extra with this playlist id is added to the
	 *            broadcast.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the value of the status field at the time of the call. Callers
		// therefore set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist that was loaded, is being expanded, or is being
	 * saved.
	 * 
	 * @return The current playlist, or null if no such playlist exists.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the current status is EXPANDING.
	 * 
	 * @return Whether or not current status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// The status is read from shared preferences rather than from a service instance, so this
		// works without a reference to the running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the current status is LOADING or EXPANDING.
	 * 
	 * @return Whether or not current status is LOADING or EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the current status is SAVING or EXPANDING.
	 * 
	 * @return Whether or not current status is SAVING or EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * This method is invoked on the worker thread with a request to process in
	 * the order in which they were queued by the user.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*
				 * Get the name of the text file that will be loaded, and the
				 * maximum age for a playlist to be considered fresh. Attempt to
				 * load the file into a Playlist object.
				 */
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
				// the intent carries no max-age extra.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, max_age);

				/*
				 * If a request to cancel has not been received, and neither the
				 * loading nor the expansion process was cancelled, broadcast a
				 * "loaded" message if the playlist was successfully loaded,
				 * otherwise broadcast a "not loaded" message with the current
				 * status. Both messages include the playlist's filename.
				 */
				if (cancelRequested || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so receivers that
							// call getCurrentPlaylist() get the newly loaded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one set by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always starts from the playlist that is current when this intent is
				// handled. There is no expansion without a prior load or setCurrentPlaylist.
				final Playlist base_playlist = currentPlaylist;
				if (base_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String base_id = base_playlist.id;

				// Get the resource IDs of the string-arrays with the tracks
				// to add to the playlist.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the filename to which the expanded playlist will be
				// saved, and determine whether to save the expanded playlist.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. If saving is requested,
				// savePlaylist then reports ERROR_SAVING.
				final boolean save_playlist = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Attempt to expand the playlist unless cancellation was
				// requested.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base_playlist.id);
					return;
				} else if (base_playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.name);
						if (expander != null) {
							// A missing resource-ID extra defaults to 0, and getStringArray throws
							// Resources.NotFoundException for an ID that does not exist.
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] description_strings = resources.getStringArray(descriptions_res_id);
							final String[] track_type_strings = resources.getStringArray(track_types_res_id);

							// The expander takes over the base playlist's description, author,
							// category and website.
							expander.description = base_playlist.description;
							expander.author = base_playlist.author;
							expander.category = base_playlist.category;
							expander.website = base_playlist.website;
							playlist = expander.expand(files, titles, description_strings, track_type_strings)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base_id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving happens only after the EXPANDED broadcast, and it reports its own
					// SAVED or error broadcast.
					if (save_playlist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, base_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/*
	 * (non-Javadoc) This method gets the cancellation request, regardless of
	 * the queue. This allows the cancel method to interrupt the loading,
	 * expanding, or saving of the playlist.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so this cancel
			// reaches a load or expansion already running on the worker thread instead of waiting
			// in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to the superclass below and is queued, but
				// onHandleIntent does nothing for it.
				stopSelf();
			} else {
				/*
				 * Send most intents to the superclass's onStartCommand() which
				 * calls onHandleIntent()
				 */
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
