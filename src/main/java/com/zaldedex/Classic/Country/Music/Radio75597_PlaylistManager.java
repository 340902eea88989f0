/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action: load reads a file through
 * a PlaylistLoader and checks its age, expand rebuilds the last loaded playlist from string-array
 * resources through a PlaylistExpander and may then save it, and save writes lastLoadedPlaylist to
 * a file. Each status change goes to a field and to shared preferences, so static helpers such as
 * isExpanding can query progress without a service instance. The static lastLoadedPlaylist is
 * shared between requests: load and expand replace it, while expand and save read it. Cancel acts
 * in onStartCommand on the calling thread, flagging the loader and expander and stopping the
 * service.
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

public class Radio75597_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent; CANCEL takes effect in onStartCommand before the intent
	 * is queued.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.CANCEL";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED_EVENT = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_EVENT = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_EVENT = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_EVENT = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_EVENT = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preferences file and key holding the name of the latest PlaylistStatus, read back by
	 * readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager";
	private static final String PREFERENCES_KEY = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the maximum age when a load intent carries no
	 * max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives one service instance for as long as the process lives.
	 */
	private static Playlist lastLoadedPlaylist = null;

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL request and not cleared here, so it applies to every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelRequested;

	public Radio75597_PlaylistManager() {

		// Name given to the IntentService worker thread.
		super("Radio75597_PlaylistManager");

	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, because that check requires
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {

		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Radio75597_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0l);
		return i;

	}

	/**
	 * Returns null when the file is missing, stale, unreadable or the read was cancelled. Status
	 * is set for each of these, except a cancel reported by open.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { // called from onHandleIntent

		Playlist p = null;

		// Kept in the field rather than a local so a cancel or onDestroy can reach the loader
		// while it is reading.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {

			try {

				// Taken before load so that time spent loading is not counted in the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() == false && playlistStore.hasFailed() == false) {

					// Example: now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms,
					// fresh under a one-day limit; a timestamp later than now gives a negative
					// age, which is treated as stale.
					long currentAge = now - playlistStore.timestamp;

					if (maxAgeMillis > 0 && (currentAge < 0 || currentAge > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
						p = null;

					} else {

						p = playlistStore.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);

					}

				} else if (playlistStore.hasFailed() != false) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;

			}

		}

		return p;

	}

	/**
	 * Gives UNKNOWN when the key is absent; PlaylistStatus.valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFERENCES_KEY) != false) {

			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));

		}

		return status;

	}

	/**
	 * Shared prefix of every ACTION and BROADCAST constant, so a caller can match all of them by
	 * prefix.
	 */
	public static String getActionPrefix() {

		return "com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.";

	}

	/**
	 * The next expand or save request reads whatever is stored here.
	 */
	static void setLastLoadedPlaylist(Playlist p) {

		lastLoadedPlaylist = p;

	}

	private void savePlaylist(Playlist p, String filename) { // playlist could be the lastLoadedPlaylist or a newly expanded playlist

		// A null or empty filename or a null playlist fails at once, and the error broadcast may
		// carry no filename.
		if (p == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing; while status is SAVING, onDestroy
			// leaves this loader uncancelled.
			playlistStore = new Playlist.PlaylistLoader(p);

			if (playlistStore != null) {

				try {

					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent event = new Intent();

					event.setAction(BROADCAST_PLAYLIST_SAVED_EVENT);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					event.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					localBroadcaster.sendBroadcast(event);

				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}

			}

		}

	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus from another component
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString(PREFERENCES_KEY, newStatus.name());
				prefsEditor.commit();

			}

		}

	}

	/**
	 * Carries the current status name, so callers must call setStatus first for the error to name
	 * the right state.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent event = new Intent();

		event.setAction(BROADCAST_ERROR_EVENT);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		event.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		if (filename != null) event.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null) event.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcaster.sendBroadcast(event);

	}

	static Playlist getLastLoadedPlaylist() {

		return lastLoadedPlaylist;

	}

	/**
	 * These helpers read the persisted status, not the field, so a status left by a killed process
	 * (for example EXPANDING) is still reported.
	 */
	static boolean isExpanding(ContextWrapper myContextWrapper) {

		return (readStatus(myContextWrapper) == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(ContextWrapper myContextWrapper) {

		PlaylistStatus status = readStatus(myContextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(ContextWrapper myContextWrapper) {

		PlaylistStatus status = readStatus(myContextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created before any intent is handled, since every broadcast in this class goes through
		// it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A running or pending load is cancelled by setting the loader state directly; the
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {

			if (playlistStore != null) {

				if (playlistStore.isRunning() != false || playlistStore.isPending() != false) {

					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}

			}

		}

		if (playlistExpander != null) {

			if (playlistExpander.isPending() != false || playlistExpander.isRunning() != false) {

				playlistExpander.cancel();

			}

		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Set before validating the filename so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				// createLoadIntent always supplies 0 here, so the one-day default applies only to
				// intents built elsewhere.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, whatever its result; a cancel wins over both
					// a loaded and a missing playlist.
					if (cancelRequested != false || (playlistStore != null && playlistStore.isCancelled() != false)
							|| (playlistExpander != null && playlistExpander.isCancelled() != false)) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						if (p != null) {

							if (p != null) {

								Intent event = new Intent();

								event.setAction(BROADCAST_PLAYLIST_LOADED_EVENT);
								event.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling
								// getLastLoadedPlaylist get the new playlist.
								lastLoadedPlaylist = p;
								event.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								event.putExtra(EXTRA_PLAYLIST_ID, p.id);
								localBroadcaster.sendBroadcast(event);

							}

						} else {

							// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist, and receivers get it as an extra.
							Intent event = new Intent();

							event.setAction(BROADCAST_PLAYLIST_NOT_LOADED_EVENT);
							event.addCategory(Intent.CATEGORY_DEFAULT);
							event.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							event.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							localBroadcaster.sendBroadcast(event);

						}

					}

				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				// Snapshot so a setLastLoadedPlaylist call during expansion does not change the
				// playlist being expanded.
				Playlist oldLastLoadedPlaylist = lastLoadedPlaylist;

				if (oldLastLoadedPlaylist != null) {

					playlistId = oldLastLoadedPlaylist.id;

					Playlist p = null;
					// An absent extra yields 0, which is not a valid resource id for
					// getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

					String savePlaylistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// With a null filename "".equals gives false, so the flag alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(savePlaylistFilename) == false
							&& intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested != false) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldLastLoadedPlaylist.id);
						return;

					} else if (oldLastLoadedPlaylist != null) {

						Resources r = getResources();

						if (r != null) {

							// The new playlist keeps the old id and name, and its metadata is
							// copied from the old one below.
							playlistExpander = new Playlist.PlaylistExpander(oldLastLoadedPlaylist.id,
									oldLastLoadedPlaylist.name);

							if (playlistExpander != null) {

								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								playlistExpander.description = oldLastLoadedPlaylist.description;
								playlistExpander.category = oldLastLoadedPlaylist.category;
								playlistExpander.author = oldLastLoadedPlaylist.author;
								playlistExpander.artwork = oldLastLoadedPlaylist.artwork;

								p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

							}

						}

					}

					// A cancel during expansion overrides a built playlist, and the error
					// broadcast names the old id.
					if (playlistExpander != null && playlistExpander.isCancelled() != false) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (p != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);

						if (p != null) {

							Intent event = new Intent();

							event.setAction(BROADCAST_PLAYLIST_EXPANDED_EVENT);
							event.addCategory(Intent.CATEGORY_DEFAULT);
							lastLoadedPlaylist = p;
							event.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcaster.sendBroadcast(event);

						}

						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or the error event.
						if (saveAfterExpanding != false) {

							savePlaylist(p, savePlaylistFilename);

						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				} else {

					// Nothing to expand without a loaded playlist, so the error broadcast has
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist, which may be null if nothing has been loaded or set.
				savePlaylist(lastLoadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Runs on the main thread, so the flag and the cancel calls take effect while the
			// worker thread is still inside a load or expansion.
			if (ACTION_CANCEL.equals(action)) {

				cancelRequested = true;

				if (playlistStore != null) {

					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}

				if (playlistExpander != null) {

					playlistExpander.cancel();

				}

				// stopSelf without a start id stops the service even with intents still queued,
				// which triggers onDestroy.
				stopSelf();

			}

		}

		// The superclass queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);

	}

}
