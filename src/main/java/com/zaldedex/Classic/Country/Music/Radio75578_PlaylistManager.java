package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio75578_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PACKAGE = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE + "STATUS";

    private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Status is held here and also written to shared preferences, so the static checks such as
     * isExpanding read the last written value from any context.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by onStartCommand on the main thread while onHandleIntent runs on the worker thread, so
     * it is volatile; it is never reset once set.
     */
    private volatile boolean cancelRequested;

    /**
     * Static so the playlist outlives this service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Radio75578_PlaylistManager() {
        super("Radio75578_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist file with the specified filename and no maximum age.
     *
     * @param context the context to use in creating the intent.
     * @param filename the name of the playlist file.
     * @return the created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio75578_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the freshness check in loadPlaylist, unlike a missing extra,
        // which onHandleIntent reads as one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename the name of the playlist file.
     * @param maxAge the maximum age allowable for the loaded playlist.
     *
     * @return the playlist if found and all ok otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist age.
                long curTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A failed load sets ERROR_LOADING; a cancelled one returns null without changing
                // the status, and onHandleIntent reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = curTime - playlistLoader.timestamp;

                    // Zero or a negative maxAge accepts any age. A negative age (a timestamp later
                    // than the clock) is rejected as stale. Example: maxAge 86400000 with an age
                    // of 90000000 gives STALE and a null result.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = playlistLoader.getPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Checks if the playlist manager is currently expanding a playlist.
     *
     * @param ctx the context for this application.
     * @return true if the playlist manager is currently expanding a playlist,
     *     otherwise false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding a playlist.
     *
     * @param ctx the context for this application.
     * @return true if the playlist manager is currently loading or expanding
     *     a playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist manager is currently saving or expanding a playlist.
     *
     * @param ctx the context for this application.
     * @return true if the playlist manager is currently saving or expanding
     *     a playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current status of the Playlist Manager.
     *
     * @param ctx the context for this application.
     * @return the current status of the Playlist Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Saves the specified playlist to the specified file.
     *
     * @param pl the playlist to save.
     * @param filename the filename for the saved playlist.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips saving and goes to ERROR_SAVING below,
        // with the broadcast error carrying the status name.
        if (pl != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(pl);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);

                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current status of the Playlist Manager.
     *
     * @param newStatus new status of the Playlist Manager.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();

            if (edt != null) {
                edt.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // on this worker thread.
                edt.commit();
            }
        }
    }

    /**
     * Broadcasts errors based on current status of the Playlist Manager and
     * any other specified data.
     *
     * @param filename the playlist filename if applicable, otherwise null.
     * @param playlistId the playlist ID if applicable, otherwise null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell the error apart by this status name, so updateStatus must be called
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                Playlist pl = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age extra defaults to one day (86400000 ms). createLoadIntent
                // always sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // mid-load still reports CANCELLED_LOADING, even when a playlist was read.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }

                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save for building intent extras and to set as current playlist.
                            currentPlaylist = pl;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status names why nothing loaded, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist pl = null;
                updateStatus(PlaylistStatus.EXPANDING);

                // Check to make sure we have a current playlist.
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing id extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Resources res = null;

                    if (!cancelRequested) {
                        if (currentPlaylist != null && ((res = getResources()) != null)) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {
                                // Retrieve the tracks array and expand it.
                                final String[] ytTrackFiles = res.getStringArray(filesResId);
                                final String[] ytTrackTitles = res.getStringArray(titlesResId);
                                final String[] ytTrackDescriptions = res.getStringArray(descriptionsResId);
                                final String[] ytTrackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the display settings of the playlist
                                // it replaces.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.website = currentPlaylist.website;

                                // Create the new playlist with all of its tracks.
                                pl = playlistExpander.expand(ytTrackFiles, ytTrackTitles, ytTrackDescriptions, ytTrackTypes).build();
                            }
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (pl != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // The callback receives the newly built playlist; currentPlaylist is
                        // replaced only after this call.
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save for building intent extras and to set as current playlist.
                            currentPlaylist = pl;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, so a save request records this status before
                // reading the filename.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so cancelling
            // takes effect while the worker thread is busy with another intent.
            cancelRequested = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // ACTION_CANCEL is still passed to the superclass and queued, where onHandleIntent
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel an active loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader is left running while saving so that the file write can finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    public static String getActionPrefix() {
        // This prefix matches the ACTION and BROADCAST constants but not the EXTRA keys, which
        // leave out the Radio75578 segment.
        return "com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
