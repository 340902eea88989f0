/*
 * Runs playlist work on one background worker: load, expand and save requests arrive as intents,
 * are handled one at a time in onHandleIntent, and report results as local broadcasts whose
 * actions start with the service action prefix. A playlist that loads or expands successfully is
 * kept in a static field, read and written by the static getter and setter, and also handed to
 * AudioService. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so readStatus and its helpers can check progress from other components. Cancel
 * requests are handled on the main thread, where they flag the loader and expander the worker may
 * be using. Expanding and saving read the current playlist, so a load or setCurrentPlaylist must
 * come first.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75592_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate, so broadcasts can only be sent after the service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio75592_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio75592_PlaylistManager");
	}

	private static final String SERVICE_ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.";
	/**
	 * Names the private preferences file where setStatus and readStatus share the "STATUS" key.
	 */
	private static final String SHARED_PREFS_CLASS_NAME = "com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager";

	private static final String LOAD_ACTION = SERVICE_ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = SERVICE_ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = SERVICE_ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = SERVICE_ACTION_PREFIX + "action.CANCEL";

	/**
	 * Suffixes only: each is appended to SERVICE_ACTION_PREFIX when sent, so receivers must
	 * register for the full prefixed action.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any single service instance; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads these while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Nothing in this class sets it back to false, so later requests handled by the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId) {
		// Cancel requests are handled here, before any queued work reaches onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below, which queues it;
				// onHandleIntent then ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel that arrived mid-load is
					// reported as a CANCELLED_LOADING error rather than as not loaded.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(SERVICE_ACTION_PREFIX
									+ BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING; the
					// status set by loadPlaylist goes out with the broadcast.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(SERVICE_ACTION_PREFIX
							+ BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastManager
							.sendBroadcast(broadcastIntent);
					return;
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the static current playlist; with none loaded or set, the
				// else branch reports ERROR_EXPANDING without a filename or id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Null filename still passes the empty check, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes only id and name here; the other metadata is
							// copied from the current playlist before expanding from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.author = playlist.author;
								playlistExpander.copyright = playlist.copyright;

								newPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over any result built, so a cancelled expansion
					// never becomes the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(SERVICE_ACTION_PREFIX
											+ BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							// Runs on the same worker thread right after the broadcast, so the
							// status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Already handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise returns null with
	 * status ERROR_LOADING, NOT_FOUND or STALE, or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load starts, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(Radio75592_PlaylistManager.this, filename);
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long loadedAt = playlistLoader.timestamp;
				// Example: with maxAgeMillis one day (86400000) and a timestamp 25 hours old, age
				// is 90000000, over the limit, so STALE; a future timestamp gives a negative age
				// and is also STALE; a maxAgeMillis of 0 skips the check.
				long age = now - loadedAt;
				if ((maxAgeMillis > 0)
						&& (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(Radio75592_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, so onStartCommand and
	 * onDestroy see this saver; ok stays false on any failed precondition or IOException, which
	 * leads to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(Radio75592_PlaylistManager.this,
							filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(SERVICE_ACTION_PREFIX
									+ BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcastManager
							.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value; this runs on the worker thread, off the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				SHARED_PREFS_CLASS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(SERVICE_ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so destroying the service does not cancel a
		// save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Max age 0 means a saved playlist file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context,
			String playlistFile) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Radio75592_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return SERVICE_ACTION_PREFIX;
	}
	
	/**
	 * Reads the key setStatus writes, so it reflects the last status recorded by any instance,
	 * even after the service has stopped; UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_CLASS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a load or expand is recorded as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True while a save or expand is recorded as in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
