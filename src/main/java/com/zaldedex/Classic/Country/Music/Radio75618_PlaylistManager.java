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
 * IntentService that loads, expands and saves playlists on its worker thread, one request at a
 * time, reporting results through local broadcasts and persisting its status in shared preferences
 * so other components can poll it.
 */
public class Radio75618_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.";
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager";
	
	// Actions for requests
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Actions for broadcasts
	private static final String BROADCAST_error = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String TAG = "Radio75618_PlaylistManager";

	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance; set by a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio75618_PlaylistManager() {
		super(TAG);
	}
	
	/*
	 * Create an Intent to load a playlist specified by filename
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, null,
				context, Radio75618_PlaylistManager.class
				);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the freshness check in loadPlaylist, so a load started from here accepts a
		// playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/*
	 * Load a playlist.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel a load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// Load the playlist
			final long nowMillis = System.currentTimeMillis();
			loader.load(this, loadFilename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading has been cancelled or has failed
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Age is measured from the moment loading began, not when it finished.
			final long ageMsecs = nowMillis - loader.timestamp;
			// With a positive maximum, a timestamp in the future (negative age) is also treated as
			// stale. Example: maximum 86400000 and age 90000000 gives STALE.
			if ( (maxAgeMillis > 0) && ((ageMsecs < 0) || (ageMsecs > maxAgeMillis)) ) {
				// The playlist isn't fresh enough
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			// Create the playlist
			playlist = loader.getPlaylist(this);
			// Status is set before AudioService is told, so a listener reading the status sees
			// FRESH.
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}

		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, separately from other read errors.
			updateStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null on cancel, error, stale or missing file; the status tells which.
		return playlist;
	}
	
	/*
	 * Get the updated status of a playlist.
	 * @param context  The context reading the status.
	 * @return The status of the current playlist
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( (sp != null) && (sp.contains("STATUS")) ) {
			String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) ;
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix() {return ACTION_PREFIX;}
	
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/*
	 * Save the playlist to filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty or missing filename or playlist fails at once, without touching the loader.
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		};

		updateStatus(PlaylistStatus.SAVING);

		// Replaces any loader from an earlier load, so a later cancel targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			
			// Notify listeners about the updated playlist
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Add the filename to the broadcast as an extra
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

	}
	
	/*
	 * Update the status of a playlist.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Tell listeners that an error has occurred
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the status to the broadcast as an extra
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			// Add the filename to the broadcast as an extra
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			// Add the playlist ID to the broadcast as an extra
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/*
	 * isExpanding() will return true if the playlist is expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * isLoadingOrExpanding() will return true if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		
		return ( (loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING) );
	}

	/*
	 * isSavingOrExpanding() will return true if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		
		return ( (loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; only a reading or parsing load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread; requests are handled one after another.
		Context context = this;
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to one day (24*60*60*1000 =
				// 86400000 ms).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

				if ( (loadFilename == null) || ("".equals(loadFilename)) ) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(loadFilename, maxAgeMillis);

				// Cancellation is checked after loading so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was built.
				if ( cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()) ) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadFilename, null);
					return;
				};
				if (playlist != null) {
					if (playlist != null) {
						// Tell listeners that the playlist has been loaded
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Make the new playlist current
						currentPlaylist = playlist;

						// Add the filename to the broadcast as an extra
						notifyIntent.putExtra(EXTRA_FILENAME, loadFilename);

						// Add the playlist ID to the broadcast as an extra
						notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// Broadcast the intent to all listeners
						broadcastManager.sendBroadcast(notifyIntent);
					}
					return;
				}
				// Tell listeners that the playlist hasn't been loaded
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Add the status to the broadcast as an extra
				notifyIntent.putExtra(EXTRA_STATUS, status.name());
				
				// Add the filename to the broadcast as an extra
				notifyIntent.putExtra(EXTRA_FILENAME, loadFilename);
				
				// Broadcast the intent to all listeners
				broadcastManager.sendBroadcast(notifyIntent);;
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// A local copy so the whole expansion works on one playlist even if the static
				// field changes.
				final Playlist currentPlaylist = Radio75618_PlaylistManager.currentPlaylist;
				String playlistID = null;
				Playlist newPlaylist = null;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// A missing resource ID is 0, and getStringArray throws for 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveWhenDone = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// expand() was cancelled. Playlist not expanded.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = context.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander == null) {
								updateStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistID);
								return;
							}
							// Carry the playlist's details over to the expanded playlist
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.website = currentPlaylist.website;
							// Expand the playlist
							newPlaylist =
									expander.expand(resources.getStringArray(filesResID),
											resources.getStringArray(titlesResID),
											resources.getStringArray(descriptionsResID),
											resources.getStringArray(trackTypesResID)
											).build();
						}
					}
					// Checked after expand returns, since a cancel from onStartCommand can arrive
					// mid-expansion.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					if (newPlaylist != null) {
						// Playlist was expanded successfully
						updateStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							// Tell listeners that the expanded playlist has been loaded
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make the new playlist current
							Radio75618_PlaylistManager.currentPlaylist = newPlaylist;

							// Add the playlist ID to the broadcast as an extra
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							// Broadcast the intent to all listeners
							broadcastManager.sendBroadcast(notifyIntent);
						}
						// Saving happens after the EXPANDED broadcast and sets its own status and
						// broadcast.
						if (saveWhenDone) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// Playlist wasn't expanded
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand; nothing is left to do on the worker
				// thread.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Cancel expanding
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy cancels any work still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
