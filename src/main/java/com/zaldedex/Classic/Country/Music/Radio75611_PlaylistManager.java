/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. onHandleIntent dispatches on the intent action: a
 * load reads a file through PlaylistLoader and drops it when it is older than a maximum age, an
 * expand merges four string-array resources into the current playlist through PlaylistExpander,
 * and a save writes the current playlist through PlaylistLoader. The playlist in use sits in a
 * static field shared with the package, and setStatus writes each status both to a field and to
 * shared preferences, so other components can poll it with readStatus. A cancel intent is acted on
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks once its
 * current step returns.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zaldedex.Classic.Country.Music.Playlist.PlaylistExpander;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistLoader;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists.
 */
public class Radio75611_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names below are built from this prefix, so changing it changes
	 * every action a sender or receiver must match.
	 */
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75611" + ".PlaylistManager.";
	}

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Action to load a playlist from a file
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action to expand the current playlist
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action to save the current playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Used both as an input extra on load, expand and save intents and as an output extra on the
	 * loaded, not-loaded, saved and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";

	/**
	 * Specifies the maximum age of the playlist, in milliseconds. If the playlist being loaded is older than this, it
	 * won't get used and the status is set to PlaylistStatus.STALE.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Whether to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast sent when a playlist has been loaded.
	 */
	public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load finishes without cancellation but yields no playlist; it carries
	 * EXTRA_STATUS and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_NOTLOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds the name of a PlaylistStatus constant, taken from the status field at the moment the
	 * broadcast is built.
	 */
	public static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";

	/**
	 * Package-private so that other classes in the package can build expand intents and read
	 * broadcast results with these keys.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key under which setStatus stores the status name and readStatus reads it back in the
	 * preferences file named below.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager";

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
	 * main thread, read it to cancel it.
	 */
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Set only from onStartCommand, and no shown code resets it, so once set it makes load and
	 * expand requests handled later by this instance end as cancelled.
	 */
	private volatile boolean cancelRequested;

	private volatile PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcaster;
	public Radio75611_PlaylistManager() {
		super("Radio75611_PlaylistManager");
	}

	/**
	 * Static, so the playlist lives as long as the process and is shared between service
	 * instances; it is not written to storage.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it can be called without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether there is a playlist load or expansion operation pending
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading because an expansion also replaces the current playlist.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether there is a playlist save or expansion operation pending
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status of the last playlist operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The broadcaster must exist before any intent is handled, since every branch of
	 * onHandleIntent may broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one performing the save, so its state is left untouched;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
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
	 * The intent carries a filename only; it is handled by the ACTION_LOAD branch of
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75611_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of 0 disables the staleness check
		intent.putExtra(Radio75611_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/*
	 * Helper to load playlist
	 * @return playlist loaded, or null if none
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// The field is replaced before loading so that a cancel arriving on the main thread
		// reaches this loader.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age measures against the time the request began, not
				// the time reading finished.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// A cancelled load that did not fail keeps status LOADING here; onHandleIntent
				// then turns it into CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was cancelled or failed, so there is no playlist
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					boolean isStale = false;

					// Compute age of playlist
					long age = now - playlistLoader.timestamp;

					// A non-positive maximum skips the check; a negative age, meaning a timestamp
					// in the future, counts as stale. Example: maximum 86,400,000 ms and a
					// timestamp two days old gives an age of 172,800,000, so the playlist is
					// stale.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						// The playlist is too old
						isStale = true;
					}

					if (isStale) {
						setStatus(PlaylistStatus.STALE);

						playlist = null;
					} else {
						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before onHandleIntent stores the playlist and
						// sends BROADCAST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist file could not be found
				playlist = null;

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	/**
	 * Handles the load, expand, save and cancel actions.
	 */
	protected void onHandleIntent(Intent intent) {
		// IntentService may deliver a null intent when the system restarts the service, which is
		// ignored here.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Empty or missing filenames fail at once without touching the loader, so the
				// error broadcast has no filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// The flag is checked first, so a cancel request reports CANCELLED_LOADING
					// even if a playlist was loaded.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {
						// On success the static playlist is replaced before the broadcast, so
						// receivers reading getCurrentPlaylist see the new one.
						if (playlist != null) {
							if (playlist != null) {
								// This is the broadcast intent
								final Intent mainBroadcastIntent = new Intent();

								mainBroadcastIntent.setAction(BROADCAST_LOADED);
								mainBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Save current playlist for application
								setCurrentPlaylist(playlist);

								// Save the filename
								mainBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

								// Add the playlist ID
								mainBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(mainBroadcastIntent); // Broadcast
							}
						} else {
							// This is the broadcast intent
							final Intent mainBroadcastIntent = new Intent();

							mainBroadcastIntent.setAction(BROADCAST_NOTLOADED);
							mainBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent is the one loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING.
							mainBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							mainBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(mainBroadcastIntent); // Broadcast
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Any playlist in the current-playlist field can be expanded, whether it came from
				// a load or an earlier expansion.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// Get resource IDs
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Every ID defaults to 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException unless the sender supplies all four.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test when the extra is true; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The early return skips the cancellation check and the broadcasts that
					// follow.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();

							if (res != null) {
								// A new expander is stored in the field before merging so that
								// onStartCommand and onDestroy can cancel it mid-merge.
								playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

								if (playlistExpander != null) {
									final String[] filesArray = res.getStringArray(filesResId);
									final String[] titlesArrays = res.getStringArray(titlesResId);
									final String[] descriptionsArrays = res.getStringArray(descriptionsResId);
									final String[] trackTypesArrays = res.getStringArray(trackTypesResId);

									// Copy the playlist's data into the expander
									playlistExpander.items = playlist.items;
									playlistExpander.category = playlist.category;
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;

									expandedPlaylist = playlistExpander.merge(filesArray, titlesArrays,
											descriptionsArrays, trackTypesArrays).build();
								}
							}
						}
					}

					// A cancel during merge wins over a built result: nothing is stored, notified
					// or saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// A null result sends only BROADCAST_ERROR; BROADCAST_EXPANDED below is
						// sent only with a result.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

						if (expandedPlaylist != null) {
							// This is the broadcast intent
							final Intent mainBroadcastIntent = new Intent();

							mainBroadcastIntent.setAction(BROADCAST_EXPANDED);
							mainBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replace the current playlist with the expanded one
							setCurrentPlaylist(expandedPlaylist);
							mainBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(mainBroadcastIntent); // Broadcast
						}

						// Save the playlist to storage if supposed to
						if (saveAfterExpanding && expandedPlaylist != null) {
							// Saving moves the status on from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; when it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist to storage
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (playlistLoader != null) {
					// The loader is cancelled through its state field directly, while the expander
					// goes through its cancel method.
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop service
				this.stopSelf();
			}
		}

		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field must be set first because broadcastError reads it for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		android.content.SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			android.content.SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, this.status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value; it also survives a process restart.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Save the playlist given
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Playlist and filename are checked before any loader is made; either missing sets
		// ERROR_SAVING without attempting a write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means a cancel or onDestroy during the save acts on this
			// saving loader.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent mainBroadcastIntent = new Intent();

					mainBroadcastIntent.setAction(BROADCAST_SAVED);
					mainBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mainBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(mainBroadcastIntent); // Broadcast
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the status before calling, and each null argument is left out of the intent
	 * rather than sent as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}
}
