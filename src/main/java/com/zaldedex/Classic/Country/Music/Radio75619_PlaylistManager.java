/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isExpanding can read
 * progress from any ContextWrapper. A successful load or expand replaces the static
 * currentPlaylist, and a later expand or save works on that stored playlist. onStartCommand runs
 * before a request is queued, so a cancel request can flag the loader and expander that the worker
 * thread is using while it is still busy.
 */
package com.zaldedex.Classic.Country.Music;

import static com.zaldedex.Classic.Country.Music.PlaylistStatus.*;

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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio75619_PlaylistManager extends IntentService {
	/**
	 * Serves as the prefix of every action and broadcast name and as the SharedPreferences file
	 * name; the extra keys use their own EXTRA_BASE prefix instead.
	 */
	private static final String CLASS_NAME = "com.zaldedex.Classic.Country.Music.Radio75619.PlaylistManager";

	private static final String ACTION_BASE = CLASS_NAME + ".";
	public static final String ACTION_LOAD = ACTION_BASE
			+ "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE
			+ "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE
			+ "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_BASE
			+ "action.SAVE";
	public static final String BROADCAST_BASE = ACTION_BASE
			+ "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, one day; used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DFLT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREF_NAME = CLASS_NAME;
	private static final String PREF_KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
	 * this field, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// N.B.: this is the playlist that will be expanded by the next ACTION_EXPAND
	// received by the PlaylistManager; it is also the playlist returned by the
	// PlaylistManager.getCurrentPlaylist() getter
	private static Playlist currentPlaylist;

	/**
	 * Set only by onStartCommand; onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;

	public Radio75619_PlaylistManager() {
		super("Radio75619_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio75619_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// 0 disables the staleness check
		return intent;
	}

	/**
	 * Returns the playlist only when the header read succeeds and passes the age check; every
	 * other path returns null and leaves the reason in status. If the load is cancelled, status
	 * stays at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load so the age compares the request time with the stored
				// timestamp, not the time after reading.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(Radio75619_PlaylistManager.this, filename);
				// A cancelled or failed header read leaves pl null. A failure sets ERROR_LOADING;
				// a cancel is reported by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long deltaTimeMilliSecs = currentTimeMilliSecs
							- loader.timestamp;
					// A maxAge of 0 or less skips the check. With maxAge 86400000 and a timestamp
					// two days old, delta is 172800000, which is over the limit, so the result is
					// STALE and null. A timestamp in the future gives a negative delta and is
					// stale too.
					if ((maxAgeMilliSecs > 0)
							&& ((deltaTimeMilliSecs < 0) || (deltaTimeMilliSecs > maxAgeMilliSecs))) {
						setStatus(STALE);
						return null;
					}
					pl = loader.getPlaylist(Radio75619_PlaylistManager.this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(pl);
				} else if (loader.hasFailed()) {
					newStatus = ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				newStatus = NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}

		return pl;
	}

	/**
	 * Defaults to UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
			PREF_NAME, MODE_PRIVATE
		);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			String statusStr = prefs.getString(
				PREF_KEY_STATUS, UNKNOWN.name()
			);
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio75619_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves only with a non-null playlist and a non-empty filename; otherwise, or on an
	 * IOException, it sets ERROR_SAVING and broadcasts an error carrying the filename, which may
	 * be null.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean error = false;

		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {                       // throws IOException
					loader.save(
							Radio75619_PlaylistManager.this,
							filename
					);
					// Status is persisted before the broadcast, so receivers that call readStatus
					// see SAVED.
					setStatus(SAVED);
					// N.B.: we broadcast an intent to tell everyone that
					// saving is complete
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREF_NAME, MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set last, so callers set the error status first; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == SAVING) || (status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if ((status != SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a
	 * time, but the processing happens on a worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold
	 * up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A missing max-age extra means a one-day limit; createLoadIntent sends 0 to turn the
			// limit off.
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent
					.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DFLT_MAX_AGE_MILLISECS
					);
				Playlist plist = null;
				if ((filename != null) && !"".equals(filename)) {
					plist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancel request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (plist != null) {
						if (plist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = plist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a failure that leaves
						// LOADING; receivers tell these apart by the status extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expands the playlist saved by the last load, expand or setCurrentPlaylist; with
				// none, it reports ERROR_EXPANDING without a playlist id.
				Playlist plIn = currentPlaylist;
				Playlist plOut = null;
				String playlistId = null;
				boolean save = false;
				if (null != plIn) {
					playlistId = plIn.id;
					// A missing resource-id extra gives 0, and that 0 is passed to getStringArray.
					int filesResId = intent
						.getIntExtra(
							EXTRA_FILES_RES_ID,
							0
						);
					int titlesResId = intent
						.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0
						);
					int descriptionsResId = intent
						.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0
						);
					int trackTypesResId = intent
						.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0
						);
					String filename = intent
						.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, so save can be true; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					save = !"".equals(filename)
						&& intent
							.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false
							);
					// A cancel flagged before expansion starts stops here, and no resources are
					// read.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, plIn.id);
						return;
					} else if (plIn != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									plIn.id, plIn.name
							);
							if (expander != null) {
								String files[] = res
										.getStringArray(filesResId);
								String titles[] = res
										.getStringArray(titlesResId);
								String descriptions[] = res
										.getStringArray(descriptionsResId);
								String trackTypes[] = res
										.getStringArray(trackTypesResId);
				
								// Carries the source playlist's metadata over, since the expander
								// is built from only its id and name.
								expander.description = plIn.description;
								expander.category = plIn.category;
								expander.author = plIn.author;
								expander.website = plIn.website;
								plOut = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
							}
						}
					}
	
					// A cancel during expand takes priority over any result, so a partly built
					// playlist is not published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (plOut != null) {
							setStatus(EXPANDED);
							AudioService.onPlaylistExpanded(plOut);
							if (plOut != null) {
								// N.B.: we broadcast an intent to tell
								// everyone that we've finished
								// expanding the playlist
								Intent i = new Intent();
								i
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers and a later
								// ACTION_SAVE use the expanded playlist.
								currentPlaylist = plOut;
								i.putExtra(
										EXTRA_PLAYLIST_ID,
										plOut.id
								);
								broadcaster.sendBroadcast(i);
							}
							// Saving comes after the expanded broadcast, so receivers see EXPANDED
							// first, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(plOut, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(
									null,
									playlistId
							);
						}
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and rejects
				// a null playlist or a missing filename.
				setStatus(SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * the cancellation is handled by the onStartCommand() method
				 * which kicks in before onHandleIntent()
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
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
				// Asks the system to stop the service; the cancel intent is still passed to super,
				// and onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
