/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, picking the job
 * from the intent's action string and reporting each outcome as a local broadcast with filename,
 * playlist id or status extras. Each status change is kept in an instance field and committed to
 * shared preferences, so the static helpers can read the last state from any component. The loaded
 * or expanded playlist lives in a static field shared across service instances; expand and save
 * work on whatever that field holds, so a load or setCurrentPlaylist call must come first. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags that the worker thread
 * checks.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75581_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; of these, only ACTION_LOAD has an intent builder
     * in this class.
     */
    private static final String ACTION_LOAD =
            "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action below starts with this prefix, which getActionPrefix exposes so
     * receivers can build matching filters.
     */
    private static final String ACTION_BROADCAST_PREFIX =
            "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR =
            ACTION_BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, separate from the action prefix, so receivers must read
     * extras with exactly these keys.
     */
    private static final String EXTRA_PARAM_PREFIX =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.";
    private static final String EXTRA_PARAM_PLAYLIST_ID =
            EXTRA_PARAM_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILENAME =
            EXTRA_PARAM_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            EXTRA_PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID =
            EXTRA_PARAM_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID =
            EXTRA_PARAM_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
            EXTRA_PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
            EXTRA_PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
            EXTRA_PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS =
            EXTRA_PARAM_PREFIX + "extra.STATUS";

    /**
     * Status is stored as the enum's name under STATUS_PREFERENCE_KEY in this private preferences
     * file.
     */
    private static final String PREFERENCES_FILE_NAME = "com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader for a load and is replaced by savePlaylist with a saving loader, so one
     * field serves both jobs.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the value last persisted by setStatus; broadcasts read this field, so it must be set
     * before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_BROADCAST_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Passing 0 disables the age check in loadPlaylist; an intent without this extra would instead
     * get a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio75581_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // 0 = use any older playlist.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts an error message carrying the current status.
     * @param filename the playlist file that was used (if any).
     * @param playlistId the ID of the playlist that was used (if any).
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra reflects the field at call time, so every caller sets the failure
        // status first.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Loads the playlist from the given file and checks its age.
     * @return Playlist, or null if it wasn't able to load one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Returns a playlist only when the loader succeeds, was not cancelled and the age check
        // passes; every other path leaves a status explaining why.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled but not failed load returns null without changing status, and
                // onHandleIntent then reports it as cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Only use the playlist if it's not too old.
                // maxAgeInMilliseconds == 0 => any age is accepted.
                long ageOfPlaylist = now - loader.timestamp;
                if (maxAgeInMilliseconds > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeInMilliseconds)) {
                    // The playlist was too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Get the Playlist object and hand it to the audio service.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service receives the playlist here, before onHandleIntent stores it as
                // current or checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores the status in this instance's status variable, and then persists the status
     * to PREFERENCES_FILE_NAME.
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is on disk before the caller goes on to
        // send its broadcast.
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor prefsWriter = prefs.edit();
            if (prefsWriter != null) {
                prefsWriter.putString(STATUS_PREFERENCE_KEY, status.name());
                prefsWriter.commit();
            }
        }
    }

    /**
     * Reads the status persisted in shared preferences.
     * @param context
     * @return PlaylistStatus object, UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A missing key yields UNKNOWN; a stored string that is not a constant name would make
        // valueOf throw IllegalArgumentException.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                String status = prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(status);
            }
        }
        return savedStatus;
    }

    /**
     * Reads the persisted value rather than a live instance, so it reports the last status written
     * even when the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True for either in-progress state, for example while an ACTION_LOAD or ACTION_EXPAND intent
     * is being handled.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True while a save is running or while an expand, which may be followed by a save, is in
     * progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        if (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public Radio75581_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Radio75581_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field, so skipping this while SAVING keeps a save in
            // progress from being marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * One of:
     * (1) ACTION_LOAD for loadPlaylist.
     * (2) ACTION_EXPAND to expand the current playlist.
     * (3) ACTION_SAVE for savePlaylist.
     * @param intent Contains an ACTION_ identifier plus additional parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs these one at a time on its worker thread, so a load, expand and save
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without this extra a playlist older than one day is rejected as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag, a cancelled loader or an expander left cancelled by an
                    // earlier expand in this instance all win over a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast the loaded playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers that call getCurrentPlaylist on this
                        // broadcast see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename cannot be loaded and is reported as an error
                    // without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once into a local so the rest of the expansion works on one playlist even
                // if the static field changes.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each of the four IDs must name a string-array resource, because
                    // getStringArray throws for an ID with no resource, such as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename also passes this test, so the save flag is read;
                    // savePlaylist later rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation is checked only before expansion starts; a cancel arriving
                    // during expand is detected through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand this playlist from the given resource arrays.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy fields from the first playlist to the expander object.
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                expander.website = unexpandedPlaylist.website;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence even if expand and build still
                    // returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, which also becomes
                        // current below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Saving runs on the same worker thread, so the status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever playlist is current; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a job
        // that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            // if the intent is a request to cancel, then cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the playlist to the specified file and broadcast PLAYLIST_SAVED with the filename.
     * Calls broadcastError() if it cannot save the playlist.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected up front with ERROR_SAVING and an error broadcast
        // carrying the filename, if one was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Prepare to save the new playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast so receivers that read the status see the
            // finished state.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            // fall through to setStatus(PlaylistStatus.ERROR_SAVING).
        }
        // Reached only when save threw an IOException, since the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
