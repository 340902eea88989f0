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
 * Loads, expands and saves playlists in the background.
 */
public class Radio75614_PlaylistManager extends IntentService {
	/**
	 * Built from the package prefix plus the manager name, so action and broadcast names stay
	 * unique to this service.
	 */
	static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.";
	private static final String PACKAGE_PREFIX = "com.zaldedex.Classic.Country.Music.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    private static final String PREFS_PLAYLIST_MANAGER = "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /** Default maximum age (1 day) of a loaded playlist before it is considered stale. */
    private static final long MAX_AGE_MILLISECS = 24L*60L*60L*1000L;

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps; it is never
     * reset, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so activities share the playlist without passing it in intents; it outlives any one
     * service instance.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Load the current playlist in the background.
     * @param context Context from which to create the intent
     * @param filename Filename / URL of the new playlist
     * @return Intent for loading the current playlist
     */
    static Intent createLoadIntent(final Context context,
        final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio75614_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so an explicit load accepts a playlist of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieve the stored status of the playlist manager.
     * @param context Context to use when retrieving the status
     * @return The status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        // A missing key leaves the status UNKNOWN. valueOf throws if the stored string names no
        // constant of PlaylistStatus.
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String statusString = prefs.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Check to see if the playlist manager is currently expanding a playlist.
     * @param context Context to use when retrieving the status
     * @return true if a playlist is being expanded, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if the playlist manager is currently loading or expanding
     * a playlist.
     * @param context Context to use when retrieving the status
     * @return true if a playlist is being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Check to see if the playlist manager is currently saving or expanding
     * a playlist.
     * @param context Context to use when retrieving the status
     * @return true if a playlist is being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Prefix to place in front of a name (eg. action identifier).
     * @return Name prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the instance of the playlist to be shared between activities.
     * @param newPlaylist New playlist
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Retrieves the current playlist.
     * @return the current playlist, or null if none is defined
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Radio75614_PlaylistManager() {
        super("Radio75614_PlaylistManager");
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must be handled here rather than in onHandleIntent, because the worker thread is
        // busy with the running request and would only reach the cancel intent after it finishes.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Ends the service at once: IntentService drops the intents still queued, and onDestroy
            // cancels any loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A loader that is saving is left to finish, so that stopping the service does not break a
        // file that is part of the way through being written.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                 (playlistExpander.isPending() ||
                  playlistExpander.isRunning())) {
             playlistExpander.cancel();
         }

        super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // Both null and empty filenames are rejected before any loader is made; the error
                // broadcast then carries no filename.
                if ((filename == null) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename,
                    maxAgeMillisecs);

                // Checked after loading, because a cancel may arrive while load() blocks; any
                // cancel flag wins over a playlist that was loaded.
                if (cancelled || (((playlistLoader != null) && playlistLoader.isCancelled())) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                	if (newPlaylist != null) {
    	                final Intent broadcastIntent = new Intent();
    	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The shared playlist is replaced before the broadcast goes out, so
                		// receivers that read getCurrentPlaylist() see the new one.
                		Radio75614_PlaylistManager.currentPlaylist = newPlaylist;
    	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	                broadcaster.sendBroadcast(broadcastIntent);
                	}
                } else {
                	final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING),
	                // so receivers can tell why loading failed.
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist;
                // Taken once, so that a setCurrentPlaylist call from another thread during
                // expansion does not change which playlist is expanded.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = oldPlaylist.id;

                // A missing resource ID defaults to 0; getStringArray on that ID throws
                // Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty. A null
                // filename gets through this check, but savePlaylist then rejects it as an error.
                final boolean saveAfterExpanding = (("".equals(filename) ||
                    (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false))) ? false : true);

                if (cancelled) {
                    newPlaylist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The error broadcast names the playlist ID.
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.name);
                        if (playlistExpander != null) {
	                        final String[] files =
	                                resources.getStringArray(filesResId);
	                        final String[] titles =
	                            resources.getStringArray(titlesResId);
	                        final String[] descriptions =
	                                resources.getStringArray(descriptionsResId);
	                        final String[] trackTypes =
	                                resources.getStringArray(trackTypesResId);
	
	                        // The expander gets only the ID and title through its constructor; the
	                        // other metadata is copied here so the expanded playlist keeps it.
	                        playlistExpander.description =
	                                oldPlaylist.description;
	                        playlistExpander.category =
	                                oldPlaylist.category;
	                        playlistExpander.author =
	                                oldPlaylist.author;
	                        playlistExpander.website =
	                                oldPlaylist.website;

	                        newPlaylist = playlistExpander.expand(files, titles,
	                                descriptions, trackTypes).build();
                        } else {
                        	newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // A cancel that arrives during expand() is reported as CANCELLED_EXPANDING, not
                // EXPANDED, even if a playlist was built.
                if ((playlistExpander != null) &&
                        playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		Radio75614_PlaylistManager.currentPlaylist = newPlaylist;
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the last stored
                    // status follows the save, not EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist oldPlaylist = currentPlaylist;
                // Saves whatever is shared at that moment; savePlaylist reports ERROR_SAVING if it
                // is null.
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Load a new or existing playlist from a local or remote file.
     * @param filename Filename / URL of the new playlist
     * @param maxAgeMillisecs Maximum length of time after which a playlist is
     *        considered dated
     * @return the playlist if successful loaded, otherwise null
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so that the time spent downloading does not count toward the
                // playlist's age.
                final long newTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    newPlaylist = null;
                    if (playlistLoader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = newTimestamp -
                        playlistLoader.timestamp;
                    // A timestamp in the future (negative age) counts as stale too. With the
                    // default of one day, age 86,400,001 ms is stale and 86,400,000 is not.
                    if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) ||
                        (ageMillisecs > maxAgeMillisecs))) {
                        newPlaylist = null;
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its parent, so a missing file is reported as
                // NOT_FOUND instead of a general load error.
                newPlaylist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                newPlaylist = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Save a playlist to a local file.
     * @param playlist Playlist to save
     * @param filename Filename / URL where the playlist will be saved
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        boolean error = false;

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	error = true;
        } else {
	        updateStatus(PlaylistStatus.SAVING);
	        // Replaces the field, so while saving, a cancel affects the saving loader; onDestroy
	        // leaves it alone while the status is SAVING.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
		        try {
		            playlistLoader.save(this, filename);
		            updateStatus(PlaylistStatus.SAVED);
		            final Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(broadcastIntent);
		            // Return skips the error block below; every path that reaches it has set
		            // error.
		            return;
		        } catch (IOException e) {
		        	e.printStackTrace();
		        	error = true;
		        }
	        }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status of the playlist manager.
     * @param newStatus New status
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        // The in-memory copy feeds EXTRA_STATUS in broadcasts; the preference copy lets other
        // components read the status through readStatus.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                // commit() writes in step, so the status is stored before any broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Send an error message to through the broadcast mechanism.
     * @param filename Filename to include in the broadcast message (ie. the
     * filename that triggered the error)
     * @param playlistId If non-null, include this playlist ID in the broadcast
     * message
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status as last set, so updateStatus must be called before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
