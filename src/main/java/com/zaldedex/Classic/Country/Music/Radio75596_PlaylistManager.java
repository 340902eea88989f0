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
 * The Radio75596_PlaylistManager class loads, saves and expands playlists.
 * 
 * Loading, expanding or saving can be requested by sending
 * an Intent to the manager.
 * 
 * E.g., for loading:
 * <code>
 *   Intent loadIntent = Radio75596_PlaylistManager.buildLoadIntent(this, filename);
 *   this.startService(loadIntent);
 *   </code>
 * 
 * Each request sends a local broadcast telling whether it has succeeded
 * or failed:
 * * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_LOADED
 * * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_SAVED
 * * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.ERROR
 * 
 * On a successful load, extra data contains the filename that was specified when the
 * request was passed in.
 * 
 * On error, extra data contains status
 * 
 * The manager can be cancelled by sending it an Intent with the action
 * com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.action.CANCEL.
 */
public class Radio75596_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; load and expand replace it on success, and
	 * expand reads it as its input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Kept in memory for the broadcasts and mirrored to shared preferences by setStatus so other
	 * components can read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because handleCancel runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	
	public Radio75596_PlaylistManager( ) {
		super("Radio75596_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio75596_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check; an intent without this extra falls back to 24
		// hours in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			// Maximum age - 0 indicates no maximum

		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file; each of these except cancel
	 * also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		// Cancellation from handleCancel can only reach a loader that is already assigned to
		// fileStore, so it is assigned before load runs.
		if (fileStore != null ) {
			PlaylistStatus newStatus;
			try {
				long now = System.currentTimeMillis();
				/* Exception thrown if file doesn't exist */
				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed())	{
					if (!fileStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				/* A stored list older than the maximum age is stale */
				long age = now - fileStore.timestamp;
				// A negative age means the stored timestamp is in the future, and that is treated
				// as stale too. Example: with a max age of 86400000, a list saved 90000000 ms ago
				// is stale.
				if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		// Reached only after an exception, so it always returns null here.
		return playlist;
	}

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX_BASE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX_BASE + '.';
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so a null or empty filename or a null playlist still ends in
		// ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null) {
			if (!"".equals(filename)) {
				error = false;

				setStatus(PlaylistStatus.SAVING);
				fileStore = new Playlist.PlaylistLoader(playlist);
				if (fileStore != null) {
					try {
						fileStore.save(this, filename);
						// Broadcast that saved
						setStatus(PlaylistStatus.SAVED);

						Intent doneIntent = new Intent();
						doneIntent.setAction(ACTION_PLAYLIST_SAVED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Any values the client needs to know
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast intent to client(s)
						broadcaster.sendBroadcast(doneIntent);

					}
					catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Uses commit rather than apply, so the status is on disk before any broadcast that follows,
     * and readers of getStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putString(PREF_STATUS, newStatus.name());
               editor.commit();
            }
        }
    }
	
    /**
     * Sends the current status field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
		// Broadcast error note

		Intent doneIntent = new Intent();
		doneIntent.setAction(ACTION_PLAYLIST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Any values the client needs to know
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast intent to client(s)
		broadcaster.sendBroadcast(doneIntent);
    }
	
	/**
	 * Get the most recently loaded or expanded playlist.
	 * 
	 * @return the last playlist that was loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Is the playlist being expanded?
	 * 
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Is the playlist being loaded or expanded?
     *
     * @return true if the playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * On destruction, stop a running load and a running expansion;
	 * a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running. A load is marked cancelled directly on the loader
		// state.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        // Cancel is handled here on the main thread, because onHandleIntent would only see it
	        // after the queued work finishes.
	        if (ACTION_PLAYLIST_CANCEL.equals(action)) {
	            handleCancel();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Remember that we've been cancelled and ask the loader and expander to stop work
	 */
	private void handleCancel() {
		cancelled = true;
		if (fileStore != null) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
	}
	
	/**
	 * Handle Load, Expand, Save or Cancel actions.
	 * 
	 *
	 * @param intent the intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The product 86400000 fits in an int.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24); // 24 hours
				if (filename != null && !"".equals(filename) ) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The && binds tighter than ||, so any one of the three cancel signals routes
					// to CANCELLED_LOADING.
					if (cancelled || (fileStore != null && fileStore.isCancelled() || expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {

						Intent notLoadedIntent = new Intent();
						 notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						 notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // Any values the client needs to know
						 notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						 notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						 // Broadcast intent to client(s)
						 broadcaster.sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) {
	
							Intent stationLoadedIntent = new Intent();
							stationLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							stationLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes the input for a later expand or save
							// request.
							currentPlaylist = playlist;
							// Any values the client needs to know
							stationLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							stationLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast intent to client(s)
							broadcaster.sendBroadcast(stationLoadedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				if (ACTION_PLAYLIST_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					boolean error = true;
					Playlist playlist = null;
					Playlist unexpandedPlaylist = getCurrentPlaylist();
					String playlistId = null; 
					if (unexpandedPlaylist != null) {
						playlistId = unexpandedPlaylist.id;
						int filesResId, titlesResId, descriptionsResId, trackTypesResId;
						// An id of 0 makes getStringArray throw Resources.NotFoundException, which
						// this method does not catch.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test; savePlaylist then reports the error.
						boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpandedPlaylist.id);
							return;
						}
						else {
                            if (unexpandedPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

                                    if (expander != null) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        expander.name=unexpandedPlaylist.name;
                                        expander.author=unexpandedPlaylist.author;
                                        expander.description=unexpandedPlaylist.description;
                                        expander.artwork=unexpandedPlaylist.artwork;

                                        playlist=expander.expand( files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
						}

						// A cancel that lands during expand() is reported as cancelled, not as an
						// error.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							error = false;
						}
						else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// The listener gets the expanded playlist, which currentPlaylist
								// is set to below.
								AudioService.onPlaylistExpanded(playlist);
								if (playlist != null) {
									Intent expandedIntent = new Intent();
									expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
		
									expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									// Broadcast intent to client(s)
									broadcaster.sendBroadcast(expandedIntent);
								}
								if (saveAfterExpanding) {
									// Runs on this worker thread after the EXPANDED broadcast, so
									// clients may see EXPANDED before SAVED or ERROR.
									savePlaylist(playlist, filename);
								}
								error = false;
							}
						}
					}
					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					if (ACTION_PLAYLIST_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saves whatever the last load or expand left in the static field; a null
						// value there ends in ERROR_SAVING.
						savePlaylist(currentPlaylist, filename);
					}
					else {
						if (ACTION_PLAYLIST_CANCEL.equals(action)) {
							// Cancellation is handled in onStartCommand
						}
					}
				}
			}
		}
	}

    private static final String ACTION_PREFIX_BASE = "com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
	public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX_BASE + ".action.LOAD";
	public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BASE + ".broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BASE + ".broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BASE + ".broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_ERROR = ACTION_PREFIX_BASE + ".broadcast.ERROR";
	
    private final static String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX_BASE + ".action.EXPAND";
    private final static String ACTION_PLAYLIST_SAVE = ACTION_PREFIX_BASE + ".action.SAVE";
    private final static String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX_BASE + ".action.CANCEL";

	// Extras passed with the intents:
    // * filename (used in load, save and some intents)
	// * status (reason for load, expansion or save failure)
    private final static String EXTRA_ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

    public final static String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";

    public final static String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
}
