/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and takes
 * cancel requests in onStartCommand on the main thread, where flags are set that the worker
 * checks. Each result is kept in the static current playlist and announced through local
 * broadcasts. Each status change is also written to shared preferences, so other components can
 * poll it through readStatus and the is* helpers. Expand and save act on the current playlist, so
 * a successful load or a setCurrentPlaylist call must come before them.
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

// using service to run in background on a different thread
//  (so as not to block the UI while loading / expanding etc.)
public class Radio100590_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers. A successful load or expand sets it, as does
	 * setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	// Loads / saves playlists
	private volatile Playlist.PlaylistLoader loader;
	// Expands the current playlist from resource arrays
	private volatile Playlist.PlaylistExpander expander;
	// status
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast copy
	 * this field into their STATUS extra, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Name of the preferences file holding the persisted status
	private static final String PREFERENCES_NAME =
			"com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager";

	// Actions this service can handle:
	private static final String ACTION_BASE =
			"com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.action.";
	// argument keys
	private static final String EXTRA_BASE =
			"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

	// Actions that can trigger broadcasts
	private static final String BROADCAST_ACTION_BASE =
			"com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.";

	/**
	 * The action strings are matched by equals in onHandleIntent and onStartCommand, so callers
	 * must use these exact values.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// For broadcasting - see below
	private LocalBroadcastManager broadcaster;

	public Radio100590_PlaylistManager() {
		super("Radio100590_PlaylistManager");
	}

    // Creates an intent that can be passed to startService in order to
    //  load a playlist with this service
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // used when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100590_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE + "FILENAME", fileName);
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, failed or cancelled. If the loader is
     * cancelled without failing, neither branch sets a status, so the status stays LOADING until
     * onHandleIntent sees the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
        	try {
            	long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                	// The time is taken before load runs. With a max age of 86,400,000 and a saved
                	// timestamp two days old, the age is 172,800,000, so the result is STALE. A
                	// negative age, meaning a timestamp in the future, is treated as stale as
                	// well.
                	long ageMillisecs = now - loader.timestamp;
                	if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                		// Does not accept stale playlist
                		setStatus(PlaylistStatus.STALE);
                		return null;
                	} else {
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
                } else if(loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

        return playlist;
    }

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read latest status from persistent storage (set by PlaylistManager)
		PlaylistStatus status;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);
		if(preferences == null || !preferences.contains("STATUS"))
			status = PlaylistStatus.UNKNOWN;
		else
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * ACTION_BASE and BROADCAST_ACTION_BASE both start with this prefix, but EXTRA_BASE does not.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio100590_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty file name skips the save and gives ERROR_SAVING, as does an IOException.
     * Only a save that returns normally leads to SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

    	boolean saved = false;
    	
    	if(playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
	        if(loader == null)
	            return;
	        try {
	            loader.save(this, fileName);
	            saved = true;
	        } catch(IOException ioe) {
	            ioe.printStackTrace();
	        }
    	}

		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// (in this case, fileName can be invalid)
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent saved_intent =
					new Intent();
			saved_intent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_SAVED");
			saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
			saved_intent.putExtra(EXTRA_BASE + "FILENAME", fileName);
			broadcaster.sendBroadcast(saved_intent);
		}
    }

	/**
	 * commit writes to disk synchronously, so a readStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// Update persistent storage
		//  so that the status can be checked from outside the service
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status at the time of the call, so callers set the error status
	 * first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ACTION_BASE + "ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_BASE + "STATUS",
				status.name());
		if(fileName != null)
			error_intent.putExtra(EXTRA_BASE + "FILENAME", fileName);
		if(playlistId != null)
			error_intent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(error_intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Checks persistent storage for status
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		// Checks persistent storage for status
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		// Checks persistent storage for status
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate always runs before any intent is
		// delivered.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly. This is skipped while the status is
	 * SAVING.
	 */
	@Override
	public void onDestroy() {

		// Cancel a running loader unless a save is in progress
		if(status != PlaylistStatus.SAVING && loader != null)
			if(loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancel a running expander
		if(expander != null)
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);
			final String fileName =
					intent.getStringExtra(EXTRA_BASE + "FILENAME");
			// When the extra is absent the limit is 86,400,000 ms, one day. createLoadIntent
			// always sets it to 0.
			final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS",
                            // default is 1 day
                            1000 * 60 * 60 * 24);
            Playlist to_return = null;
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
                to_return = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked after the load. If any cancel flag is set, the result
                // ends as CANCELLED_LOADING with an error broadcast even when a playlist was
                // loaded.
                if(!cancelled &&
                        (loader == null || !loader.isCancelled())
						&&
						(expander == null || !expander.isCancelled())) {
                    if(to_return != null) {
                        if(to_return != null) {
                            // Don't have to set status because done in loadPlaylist method

							Intent loaded_intent =
									new Intent();
							loaded_intent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_LOADED");
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = to_return;

							loaded_intent.putExtra(EXTRA_BASE + "FILENAME", fileName);
							loaded_intent.putExtra(EXTRA_BASE + "PLAYLIST_ID", to_return.id);
							broadcaster.sendBroadcast(loaded_intent);

                        }
                    } else {
						// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent not_loaded_intent = new Intent();
						not_loaded_intent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED");
						not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						not_loaded_intent.putExtra(EXTRA_BASE +
									"STATUS",
								status.name());
						not_loaded_intent.putExtra(EXTRA_BASE +
								"FILENAME",
								fileName);
						broadcaster.sendBroadcast(not_loaded_intent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
                }
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			int filesResId, titlesResId, descResId, trackTypesResId;
			final Resources resources;
			
			playlist = currentPlaylist;
			String playlistId = null;
			if(playlist != null) {
				playlistId = playlist
					.id;
				// Missing resource ids default to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for id 0.
				filesResId = intent.getIntExtra(EXTRA_BASE +
						"FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra(EXTRA_BASE +
						"TITLES_RES_ID", 0);
				descResId = intent.getIntExtra(EXTRA_BASE +
						"DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra(EXTRA_BASE +
						"TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(EXTRA_BASE +
						"FILENAME");
				// A null file name still passes the empty-string test. If the flag is set,
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_BASE +
								"SAVE_AFTER_EXPANDING",
								false));
				Playlist to_return = null;
				// This flag is set only by a cancel request in onStartCommand.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// (in this case, playlistId may be invalid)
					broadcastError(null, playlist.id);

					return;
				} else {
					if(playlist != null) {
						resources = getResources();
						if(resources != null) {
							// expand arrays
					    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					        if(expander != null) {

								final String[] files =
										resources.getStringArray(filesResId);

								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(
												descResId);
								final String[] trackTypes =
										resources.getStringArray(
												trackTypesResId);

								// The expander starts with the defaults of the current playlist
								// and fills in from the four arrays.
								expander.defaultFile =
										playlist.defaultFile;
								expander.defaultDescription = playlist.defaultDescription;
								expander.defaultTitle = playlist.defaultTitle;
								expander.defaultTrackType = playlist.defaultTrackType;
								to_return = expander.expand(files, titles, descriptions,
							    		trackTypes).build();
					        }
						}
					}
				}
				// A cancelled expander wins over a built result, so a playlist expanded at the
				// moment of cancellation is dropped.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// (in this case, playlistId may be invalid)
					broadcastError(null, playlistId);
				} else if(to_return != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the newly expanded playlist.
					AudioService.onPlaylistExpanded(to_return);


					if(to_return != null) {
                        Intent expanded_intent = new Intent();
                        expanded_intent.setAction(BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED");
                        expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = to_return;

                        expanded_intent.putExtra(EXTRA_BASE + "PLAYLIST_ID", to_return.id);
                        broadcaster.sendBroadcast(expanded_intent);

					}
					// The save runs after the EXPANDED broadcast, so the status then moves through
					// SAVING to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(to_return, fileName);
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					// (in this case, playlistId may be invalid)
					broadcastError(null, playlistId);
				}
			} else {
                // With no current playlist there is no id to report, so both extras are left out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
		    // savePlaylist sets SAVING again and replaces it with ERROR_SAVING if the playlist or
		    // file name is missing.
		    setStatus(PlaylistStatus.SAVING);
			final Playlist playlist =
					currentPlaylist;
			final String fileName =
					intent.getStringExtra(EXTRA_BASE + "FILENAME");
			savePlaylist(playlist, fileName);
		} else if(ACTION_CANCEL.equals(action)) {
			// Ignore request to cancel in onHandleIntent... is only used in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so a cancel takes effect at
		// once instead of waiting in the queue. The intent is still passed to super, which queues
		// it, and onHandleIntent then ignores it.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
			    // Nothing resets this flag. Any load still queued in this service instance
			    // therefore ends as CANCELLED_LOADING, and any expand ends as CANCELLED_EXPANDING.
			    cancelled = true;
			    if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			    if(expander != null) {
			    	expander.cancel();
			    }
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
