/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, so they can reach work
 * already in progress through the volatile loader, expander and cancelled fields. Each step writes
 * its status into a private SharedPreferences file through setStatus, and other components poll
 * that with readStatus, isLoading, isExpanding and isSaving. Results go out as local broadcasts,
 * and the static currentPlaylist keeps the last loaded or expanded playlist. An expand works on
 * that stored playlist, so it needs an earlier successful load.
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

/**
 * An IntentService that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio75609_PlaylistManager extends IntentService {

    /**
     * Actions and extras use two different prefixes. PREFERENCES_NAME is ACTION_PREFIX with its
     * trailing "." cut off, so the status file and the actions share one base name.
     */
    static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
            ACTION_PLAYLIST_LOADED_BROADCAST =
                    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
                    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED_BROADCAST =
                    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED_BROADCAST =
                    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR",
            PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX
                    .length() - 1),
            STATUS_PREFERENCE = "STATUS",
            EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. The next instance can still expand or save it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set on this instance, read by broadcastError, the NOT_LOADED broadcast and
     * onDestroy. It is volatile because the worker thread writes it while main-thread callbacks
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy mark whichever loader is
     * current as CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing here clears this flag. After one cancel, every later LOAD on this instance ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets the 24-hour default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio75609_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished and passed the age check; otherwise it
     * returns null. Stale, failed and missing files set their own status. A cancelled load sets
     * none and leaves LOADING, so onHandleIntent can report the cancellation.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus load_status = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long t0 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // dt is the age of the stored data: the time before loading minus the loader's
                    // timestamp. With maxAge 86,400,000, t0 100,000,000 and timestamp 10,000,000,
                    // dt is 90,000,000, which exceeds the limit, so the result is STALE and null.
                    // A negative dt, meaning a timestamp after t0, also counts as stale.
                    final long dt = t0 - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (dt < 0 || dt > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    load_status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException e) {
                load_status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                load_status = PlaylistStatus.ERROR_LOADING;
            }
            if (load_status != null) {
                setStatus(load_status);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * for a stored string that names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio75609_PlaylistManager() {
        super("Radio75609_PlaylistManager");
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * whose filename extra may be absent. Otherwise the playlist is wrapped in a new loader to
     * write it, and that loader becomes the one a cancel or onDestroy would mark.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Immediately overwrite the playlist status in the shared preferences file.
     */
    private void setStatus(PlaylistStatus theStatus) {
        // The in-memory field is set first and then persisted with commit, which writes
        // synchronously. A reader in another component therefore sees the new status once this
        // returns.
        status = theStatus;
        final SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets its status before calling. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True only while an expand is running, as far as the persisted status shows.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING itself.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand may end by saving its result.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel can therefore flag the loader
     * and expander the worker is using right now. The cancel intent is still passed to super and
     * queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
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
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the filename is checked, so an empty name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the intent has no max age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as cancelled even if a playlist came back. An expander left over from an
                    // earlier expand on this instance is checked too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bintent = new Intent();
                            bintent
                                    .setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist.
                            currentPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        final Intent bintent = new Intent();
                        bintent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without an earlier loaded playlist, the expand fails with ERROR_EXPANDING and an
                // error broadcast with neither filename nor id.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int files_res_id = intent
                            .getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0),
                            titles_res_id = intent
                                    .getIntExtra(
                                            EXTRA_TITLES_RES_ID,
                                            0),
                            descriptions_res_id = intent
                                    .getIntExtra(
                                            EXTRA_DESCRIPTIONS_RES_ID,
                                            0),
                            track_types_res_id = intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(files_res_id), titles = resources
                                        .getStringArray(titles_res_id), descriptions = resources
                                        .getStringArray(descriptions_res_id), track_types = resources
                                        .getStringArray(track_types_res_id);
                                // Metadata from the loaded playlist is copied into the expander
                                // before expand, so the built playlist keeps it.
                                expander.website = loadedPlaylist.website;
                                expander.author = loadedPlaylist.author;
                                expander.defaultTrackType = loadedPlaylist.defaultTrackType;
                                expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions,
                                                track_types).build();
                            }
                        }
                    }
                    // Checked before the result, so an expand cancelled midway is reported as
                    // cancelled, not as an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bintent = new Intent();
                            bintent
                                    .setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded version.
                            currentPlaylist = expandedPlaylist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast.
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, which is the last loaded or expanded
                // playlist, possibly from an earlier instance.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * A loader that is still pending or running is marked CANCELLED unless a save is in progress.
     * A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // A running save is never cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
