package com.zaldedex.Classic.Country.Music;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist.
 */
public class Radio75571_PlaylistManager
    extends IntentService {

    /**
     * Prefix of every action and broadcast name; note it differs from EXTRA_PREFIX, so extras and
     * actions never share a namespace.
     */
    private static final String ACTION_PREFIX =
        "com.zaldedex.Classic.Country.Music.Radio75571.PlaylistManager.";

    /**
     * Common prefix of the extras understood and sent by this service.
     */
    private static final String EXTRA_PREFIX =
        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

    /**
     * action to load playlist from file.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * action to expand current playlist into tracks.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * action to save current playlist to file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * action to cancel a previous load/expand request.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * action sent when playlist was loaded successfully.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * action sent when playlist was expanded successfully.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * action sent when playlist was saved successfully.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * action sent when playlist was not loaded successfully.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * action sent when a request fails or is cancelled.
     */
    private static final String BROADCAST_PLAYLIST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * extra to specify of file load/save location (on local file system).
     */
    private static final String E_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    /**
     * extra to specify max age of file contents being loaded.
     */
    private static final String E_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * extra to specify resource id of track file URLs.
     */
    private static final String E_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * extra to specify resource id of track titles.
     */
    private static final String E_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * extra to specify resource id of track descriptions.
     */
    private static final String E_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * extra to specify resource id of track types.
     */
    private static final String E_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * extra to specify ID of playlist currently being processed.
     * note: expand/save actions work on whatever single playlist has most recently been loaded.
     */
    private static final String E_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * extra to specify playlist processing status.
     */
    private static final String E_STATUS =
        EXTRA_PREFIX + "STATUS";

    /**
     * extra to specify whether the playlist should be saved after expanding it.
     */
    private static final String E_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of preference where status is persisted.
     */
    private static final String PLAYLIST_PREF_NAME =
        "com.zaldedex.Classic.Country.Music.Radio75571.PlaylistManager";

    /**
     * Status preference name.
     */
    private static final String STATUS_PROPERTY_NAME = "STATUS";

    /**
     * Playlist object being managed by service.
     */
    private static Playlist currentPlaylist;

    /** Default maximum age of a cached playlist. */
    private static final long PLAYLIST_MAX_AGE_MSECS = 1000 * 3600 * 24;

    /**
     * current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether processing request has been cancelled. */
    private volatile boolean cancelled;

    /** Helper object to load and save playlist files. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Sends status broadcasts within the app. */
    private LocalBroadcastManager broadcaster;

    /** Helper object to handle playlist track expansion. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Creates the service with its worker thread name.
     */
    public Radio75571_PlaylistManager() {
        // The name given to super labels the single worker thread that runs onHandleIntent, one
        // intent at a time in arrival order.
        super("Radio75571_PlaylistManager");
    }

    /**
     * Helper method to construct an Intent to be used to load a playlist.
     */
    static Intent buildLoadIntent(final Context context,
                                  final String filename) {

        // Explicit component intent, so only this service receives it; the action selects the
        // branch in onHandleIntent.
        final Intent load_intent =
            new Intent(ACTION_LOAD, null, context, Radio75571_PlaylistManager.class);
        load_intent.putExtra(E_FILENAME, filename);
        // 0 disables the age check.
        load_intent.putExtra(E_MAX_AGE_MILLISECS, 0L);

        // The intent carries 0 as max age, so a file loaded through it is never rejected as stale;
        // the one-day default applies only when the extra is absent.
        return load_intent;
    }

    /**
     * Helper method to load a playlist (called from onHandleIntent on the worker thread).
     *
     * @param filename path of the cached file load location
     * @param max_age_msecs maximum time in milliseconds that previous saved contents can be.
     * @return Playlist instance upon success, null otherwise.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long max_age_msecs) {

        // Stays null on cancel, failure, staleness or exception; the caller tells these apart by
        // status and flags, not by this value.
        Playlist playlist = null;

        // Create loader object.
        playlistLoader = new Playlist.PlaylistLoader();
        // A freshly constructed object is never null, so this branch always runs.
        if (playlistLoader != null) {

            try {
                // Check for expiration.
                final long start_time = System.currentTimeMillis();

                // Load from local file.
                playlistLoader.load(this, filename);
                // A failed load records ERROR_LOADING here; the caller checks the cancel flags
                // afterwards and reports a cancelled load.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {

                    // Loading was cancelled or failed.
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {
                    // Age is measured from the moment before loading began. Example: timestamp
                    // 1000, start 90000000, age 89999000 ms, which exceeds the one-day default of
                    // 86400000 ms, so the file is stale.
                    final long file_age = start_time - playlistLoader.timestamp;
                    // A max age of zero or below accepts any age; a negative age, meaning a
                    // timestamp in the future, is treated as stale.
                    if (max_age_msecs <= 0 ||
                        (file_age >= 0 && file_age <= max_age_msecs)) {

                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller publishes currentPlaylist or
                        // broadcasts success.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other read errors;
                // FileNotFoundException must be caught before IOException or this branch is
                // unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the playlist processing status.
     *
     * @param context execution context used to store/retrieve settings
     * @return current playlist processing status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        // Returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        // Status is read from preferences rather than a field, so callers outside the service see
        // the last persisted state even after the service has stopped.
        if (prefs != null && prefs.contains(STATUS_PROPERTY_NAME)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
            // example after one is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PROPERTY_NAME,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Return the common API action's reverse DNS prefix.
     *
     * @return prefix of action names to be handled by service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the object being managed.
     *
     * @param value playlist to be associated with.
     */
    static void setCurrentPlaylist(final Playlist value) {
        // Static, so the playlist outlives service instances; expand and save act on whatever was
        // set last.
        currentPlaylist = value;
    }

    /**
     * Saves the playlist to a file.
     * @param playlist playlist to save
     * @param filename file to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // An empty or missing filename or playlist is reported as an error broadcast rather than
        // an exception.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this save loader,
            // not a previous load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {

                // No loader, nothing to save with.

            } else {

                try {
                    playlistLoader.save(this, filename);

                    // SAVED is persisted before the broadcast, so a receiver querying getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(E_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets playlist to new processing status.
     *
     * @param status new playlist status
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is kept in step with the preference; broadcasts read the field, and other
        // components read the preference.
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PROPERTY_NAME, status.name());
                // Synchronous commit, so status is on disk before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a standardized error message.
     *
     * @param extra_filename extra to include (if non-null) for filename
     * @param extra_playlist_id extra to include (if non-null) for playlist ID
     */
    private void broadcastError(final String extra_filename,
                                final String extra_playlist_id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must already be set by the caller, since this extra reports the current field
        // value.
        broadcast.putExtra(E_STATUS, status.name());
        if (extra_filename != null) {
            broadcast.putExtra(E_FILENAME, extra_filename);
        }
        if (extra_playlist_id != null) {
            broadcast.putExtra(E_PLAYLIST_ID, extra_playlist_id);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Return the object being managed.
     *
     * @return playlist associated with this object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether processing state has track expansion in progress.
     *
     * @param context execution context used to store/retrieve settings
     * @return whether track expansion is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether processing state has file loading in progress.
     *
     * @param context execution context used to store/retrieve settings
     * @return whether file loading or track expansion is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether processing state has file saving or track expansion in progress.
     *
     * @param context execution context used to store/retrieve settings
     * @return whether file saving or track expansion is running.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Allocate resources for service.
     */
    @Override public void onCreate() {
        super.onCreate();

        // Initialize broadcasting resources.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Deallocate resources for service.
     */
    @Override public void onDestroy() {
        // Cancel loading that is still in progress, unless a save is running.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {

            // The state is written directly rather than through a cancel method; a running save is
            // left to finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle one of the commands which may arrive while service is running.
     */
    @Override protected void onHandleIntent(final Intent intent) {

        // IntentService may deliver a null intent on redelivery; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // Playlist loading request.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(E_FILENAME);
                final long max_age_msecs = intent.getLongExtra(E_MAX_AGE_MILLISECS,
                                                               PLAYLIST_MAX_AGE_MSECS);
                if (filename == null || "".equals(filename)) {

                    // No file to load playlist from.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age_msecs);
                    // The cancel flag set in onStartCommand takes precedence even if the load
                    // produced a playlist.
                    if (cancelled ||
                        playlistLoader != null && playlistLoader.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is only published after cancellation has been ruled
                            // out.
                            currentPlaylist = playlist;
                            broadcast.putExtra(E_FILENAME, filename);
                            broadcast.putExtra(E_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries FRESH-excluded outcomes such as STALE, NOT_FOUND or
                        // ERROR_LOADING set by loadPlaylist.
                        broadcast.putExtra(E_STATUS, status.name());
                        broadcast.putExtra(E_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }

            // Track expansion request.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    // No playlist loaded to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The ID is captured before expansion so error broadcasts can name the source
                    // playlist.
                    final String playlist_id = playlist.id;
                    final Playlist expanded_playlist;
                    // A missing resource extra defaults to 0, which makes getStringArray throw
                    // Resources.NotFoundException.
                    final int files_res_id =
                        intent.getIntExtra(E_FILES_RES_ID, 0);
                    final int titles_res_id =
                        intent.getIntExtra(E_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                        intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id =
                        intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(E_FILENAME);
                    // A null filename still passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) &&
                        intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is sticky: once set, no later expand request in this
                    // instance proceeds.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist == null) {

                            expanded_playlist = null;

                        } else {
                            final Resources resources = getResources();
                            if (resources == null) {

                                expanded_playlist = null;

                            } else {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander == null) {

                                    expanded_playlist = null;

                                } else {
                                    // The four arrays are read from resources; matching their
                                    // lengths is left to the expander.
                                    final String[] track_files =
                                        resources.getStringArray(files_res_id);
                                    final String[] track_titles =
                                        resources.getStringArray(titles_res_id);
                                    final String[] track_descriptions =
                                        resources.getStringArray(descriptions_res_id);
                                    final String[] track_types =
                                        resources.getStringArray(track_types_res_id);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.website = playlist.website;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.category = playlist.category;
                                    expanded_playlist =
                                        playlistExpander.expand(track_files,
                                                                track_titles,
                                                                track_descriptions,
                                                                track_types).build();
                                }
                            }
                        }
                    }
                    // Checked after expansion, so a cancel during expand wins over a completed
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if (expanded_playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expanded_playlist);

                            // Send out notification of success.
                            if (expanded_playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before any save,
                                // so a later ACTION_SAVE writes the expanded form.
                                currentPlaylist = expanded_playlist;
                                broadcast.putExtra(E_PLAYLIST_ID, expanded_playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Save to file, if requested.
                            if (save_after_expanding) {
                                savePlaylist(expanded_playlist, filename);
                            }
                        }
                    }
                }
            }

            // Playlist saving request.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or an error status immediately after.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(E_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }

            // Request to cancel previous load/expand request.
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation handled in onStartCommand.
            }
        }
    }

    /**
     * Callback invoked whenever new start request is received.
     *
     * @param intent start intent
     * @param flags additional flags
     * @param startid start ID
     * @return start mode as returned by IntentService.
     */
    @Override public int onStartCommand(final Intent intent,
                                        final int flags,
                                        final int startid) {

        // Cancel requests take effect immediately instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, ahead of queued intents, so the worker thread sees the flag
            // while busy.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service at once: IntentService drops the intents still queued, and
            // onDestroy cancels whatever is still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }

}
