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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Radio75599_PlaylistManager extends IntentService {
	/**
	 * Last status written by updateStatus. It is volatile because onStartCommand and onDestroy run
	 * on the main thread, while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL in onStartCommand sets this, and nothing clears it. Once set, every later
	 * LOAD or EXPAND handled by this service instance reports a cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever of those ran
	 * most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the current playlist outlives a single service instance. LOAD and EXPAND replace
	 * it, and SAVE reads it.
	 */
	private static Playlist lastPlaylist;

	private static final String ACTION_PREFIX =
		"com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.action.";

	/**
	 * Without its trailing dot, this prefix is also the shared preferences file name. readStatus
	 * and updateStatus must derive that name the same way, or status reads miss the writes.
	 */
	private static final String PACKAGE_PREFIX =
		"com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.";

	/**
	 * Senders and receivers must use the EXTRA_ constants, because this prefix differs from the
	 * action and broadcast prefixes.
	 */
	private static final String EXTRA_PREFIX =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX =
		"com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.";

	// Action codes for this intent service
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Intent member variables
	// Used by ACTION_LOAD and ACTION_SAVE
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Used by ACTION_LOAD
	public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Used by ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcast member variables
	public static final String ACTION_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String ACTION_ERROR =
		BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	public Radio75599_PlaylistManager() {
		super("Radio75599_PlaylistManager");
	}

	/**
	 * A max age of zero makes the file load however old it is. Without this extra, onHandleIntent
	 * would fall back to its one-day default.
	 */
	static Intent createLoadIntent(Context context, String sFilename) {
		Intent result = null;
		result =
			new Intent(ACTION_LOAD, null, context, Radio75599_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, sFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLIS,
                // zero disables the age check
                0L);
		return result;
	}
	
	/**
	 * Load a playlist from the specified filename
	 * and return it. Nothing special is done by this method to prevent running
	 * on the UI thread.
	 * @param sFilename the filename to load data from
	 * @return the loaded playlist. Null is returned when an error occurred.
	 */
	private Playlist loadPlaylist(String sFilename, long lMaxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load() runs, so the age is measured from the start of
				// this call.
				long lAgeStartMillisecs = System.currentTimeMillis();
				this.loader.load(this, sFilename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// cancelled or aborted loading
					if (this.loader.hasFailed()) {
						this.updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// the MAX_AGE_MILLISECS extra allows the ageless loading of
					// any-aged playlists (by setting the max age to zero)
					boolean bLoad = true;
					// Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
					// before the start, the age exceeds the limit and the playlist is treated as
					// stale. A timestamp later than the start gives a negative age and is also
					// stale.
					if (lMaxAgeMillisecs > 0) {
						// determine the age of the playlist
						long lAgeMillisecs = lAgeStartMillisecs - this.loader.timestamp;

						// conditionally load old playlists
						if (lAgeMillisecs < 0 || lAgeMillisecs > lMaxAgeMillisecs) {
							bLoad = false;
						}
					}
					if (bLoad) {
						// Stale, cancelled or failed loads never reach this point, so they return
						// null.
						result = this.loader.getPlaylist(this);
						this.updateStatus(PlaylistStatus.FRESH);

						// The FRESH status is committed before AudioService is notified.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Returns null. The caller then broadcasts PLAYLIST_NOT_LOADED carrying
						// STALE as its status.
						this.updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Determine the playlist status (synchronously)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If no status has been stored yet, the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf requires the stored string to be an exact PlaylistStatus constant name,
				// as written by updateStatus.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPackagePrefix() {
		return	PACKAGE_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String sFilename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist == null || sFilename == null || "".equals(sFilename)) {
			// invalid parms are reported as a save error below
		} else {
			// save the playlist
			this.updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onStartCommand and onDestroy see the save in progress.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, sFilename);
				this.updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, sFilename);
				this.broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error report below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// report any error in saving the playlist
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(sFilename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value as soon
	 * as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {		
		this.status = status;

		// Save the status in the private shared preferences
		SharedPreferences userPreferences = this.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (userPreferences != null) {
			// prepare to update the user preferences
			SharedPreferences.Editor prefsEditor = userPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String sFilename, String sPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status as it stands at send time, so callers must call
		// updateStatus first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (sFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sFilename);
		}
		if (sPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current playlist to expand, load, save, etc.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio75599_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = Radio75599_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = Radio75599_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loading/saving if the service is destroyed
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// cancel the expansion if started and not finished doing that
		if (this.expander != null &&
			(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// load the playlist

				// record that the playlist is loading
				this.updateStatus(PlaylistStatus.LOADING);

				// determine which filename is being loaded
				final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long lMaxAgeMillisecs =
					// the default maximum age is one day
					intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000); 
				// A missing or empty filename is reported as a load error without touching the
				// file system.
				if (sFilename == null || "".equals(sFilename)) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(sFilename, null);
				} else {
					// Load the playlist from file
					final Playlist playlist =
						this.loadPlaylist(sFilename, lMaxAgeMillisecs);

					// check for any cancellation
					if (this.cancelRequested ||
						(this.loader != null &&
						this.loader.isCancelled()) ||
						(this.expander != null &&
							this.expander.isCancelled()) ) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(sFilename, null);
					} else {
						if (playlist == null) {
							// compose details of the error in loading the playlist
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, sFilename);
							this.broadcastManager.sendBroadcast(i);
						} else {
							// Reached only with a non-null playlist.
							if (playlist != null) {
								// compose details of the loaded playlist
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast, so receivers calling
								// getLastPlaylist get the new playlist.
								Radio75599_PlaylistManager.lastPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, sFilename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(i);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist

				this.updateStatus(PlaylistStatus.EXPANDING);
				// The current playlist
				final Playlist lastPlaylist = Radio75599_PlaylistManager.lastPlaylist;
				// Expanding needs a playlist from an earlier LOAD or EXPAND in this process.
				if (lastPlaylist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String sPlaylistId = lastPlaylist.id;

					// The resource IDs of files, titles, descriptions, and track types
					// for the  content items to be expanded
					final int iFilesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int iTitlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int iDescriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int iTrackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// The filename to save the playlist to after expanding
					final String sFilename = intent.getStringExtra(EXTRA_FILENAME);

					// whether the expanded playlist is saved here as well
					final boolean bSaveAfterLoading =
						(!"".equals(sFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived earlier aborts the expansion before the resources are
					// read.
					if (this.cancelRequested) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						// prepare to expand the loaded playlist
						Resources res = this.getResources();
						if (res != null) {
							this.expander =
								new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
							if (this.expander != null) {
								String[] sFiles = res.getStringArray(iFilesResId);
								String[] sTitles = res.getStringArray(iTitlesResId);
								String[] sDescriptions = res.getStringArray(iDescriptionsResId);
								String[] sTrackTypes = res.getStringArray(iTrackTypesResId);

								// copy the properties of the current playlist
								this.expander.name = lastPlaylist.name;
								this.expander.artwork = lastPlaylist.artwork;
								this.expander.description = lastPlaylist.description;
								this.expander.category = lastPlaylist.category;

								// Expand the loaded playlist with the resource items
								playlist =
									this.expander.expand(sFiles, sTitles, sDescriptions, sTrackTypes).build();
							}
						}
					}

					// check for any cancellation
					if (this.expander != null &&
						this.expander.isCancelled() ) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sPlaylistId);
					} else {
						if (playlist != null) {
							this.updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							// compose details of the expanded playlist
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes the current one for later SAVE and
								// EXPAND requests.
								Radio75599_PlaylistManager.lastPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(i);						
							}

							// now save the expanded playlist if requested
							if (bSaveAfterLoading) {
								this.savePlaylist(playlist, sFilename);
							}
						} else {
							this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, sPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the current playlist
				this.updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
					Radio75599_PlaylistManager.lastPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it can flag work already running in
				// onHandleIntent.
				this.cancelRequested = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service at once: IntentService drops the intents still queued,
				// and onDestroy cancels what remains.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
