/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll progress through
 * the static getStatus helpers. Load reads a file, rejects it as stale when it is older than a
 * maximum age, and stores the result in the static currentPlaylist. Expand builds a new playlist
 * from that current one plus four string-array resources and can then save it, while save writes
 * currentPlaylist to a file. Cancel requests are caught in onStartCommand on the main thread and
 * set flags that the worker checks around loading and expanding.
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

/**
* Service that loads, expands and saves playlists on a background thread
* and reports the results through local broadcasts.
*/
public class Radio75588_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request, and checked by load and expand handling in the same service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any single service instance for as long as the process lives; it is
	 * set after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_BASE =
			"com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.";
	private static final String EXTRA_BASE =
			"com.zaldedex.Classic.Country.Music.PlaylistManager.";

	// Available Actions
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	// Available Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	// Parameters
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	// Results
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Time is captured before load so the age counts from the start of the request. When the
	 * loader was cancelled without failing, the status stays LOADING and null is returned, leaving
	 * the caller to report the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {

			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;

					// A maxAgeMillis of 0 turns the check off. Example: max 86,400,000 and a
					// timestamp 90,000,000 ms before now gives age > max, so STALE and null. A
					// timestamp in the future gives a negative age, which is also treated as
					// stale.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before the caller assigns
						// currentPlaylist or learns whether a cancel arrived.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Rejects the request without touching the loader field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a fresh loader, replacing the field, so a cancel arriving
			// during the save targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Uses commit rather than apply, so the write finishes before the next step and getStatus on
	 * another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * A max age of 0 disables the staleness check; without this extra, onHandleIntent falls back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent sendIntent = new Intent(ACTION_LOAD, null, context, Radio75588_PlaylistManager.class);
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		sendIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return sendIntent;
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading because expansion replaces the current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts because an expand request can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio75588_PlaylistManager() {
		super("Radio75588_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader is left alone while the status is SAVING, so a save in progress runs on through
		// destruction while load and expand work is cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before the filename is validated, so an empty name
				// moves straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation outranks success: a playlist that did load is still reported as
					// CANCELLED_LOADING and is not stored as current.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why nothing loaded, for example STALE,
							// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							if (filename != null) {
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							}
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				playlist = currentPlaylist;

				String id = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					id = playlist.id;
					boolean saveAfterExpanding = false;

					// A missing resource id defaults to 0, which getStringArray cannot resolve;
					// the resulting Resources.NotFoundException is not caught here.
					final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty-string filename blocks the save flag; a null filename lets it
					// through, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel received before this request ran stops expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {

								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

								if (expander != null) {
									final String[] fileList = resources.getStringArray(fileListResId);
									final String[] trackTitles = resources.getStringArray(trackTitlesResId);
									final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Metadata that the expander constructor does not take is
									// copied over so the built playlist keeps it.
									expander.expandMode = playlist.expandMode;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.website = playlist.website;

									expandedPlaylist = expander.expand(fileList, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel that arrived during expansion
					// turns a built playlist into CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						playlist = expandedPlaylist;
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers see
						// EXPANDED and then SAVED or ERROR_SAVING in that order.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expandedPlaylistFilename);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current when the request is handled; if nothing has loaded
				// yet, savePlaylist gets null and reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, savePlaylistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so a cancel reaches work already
	 * running on the worker thread instead of waiting in the queue behind it. stopSelf then stops
	 * the service, and the cancel intent itself is still passed to super and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
