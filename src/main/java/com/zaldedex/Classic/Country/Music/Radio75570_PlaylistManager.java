/*
 * Runs playlist work on a background worker as an IntentService. LOAD reads a saved playlist file
 * and keeps it only if it is recent enough. EXPAND builds a full playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. onHandleIntent
 * handles queued intents one at a time, while onStartCommand catches CANCEL first on the main
 * thread so it can stop the running loader or expander at once. Each step records its
 * PlaylistStatus in a field and in private SharedPreferences, which the static readStatus helpers
 * read, and results go out as local broadcasts.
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

public class Radio75570_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.SAVE";

    /**
     * Handled twice: onStartCommand acts on it at once, and the queued copy then reaches
     * onHandleIntent, which ignores it.
     */
    private static final String ACTION_CANCEL =
            "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; createLoadIntent sends 0,
     * so loads started through it accept a playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored under KEY_STATUS in this private preferences file, so it outlives the
     * service instance and readStatus can query it without a reference to the service.
     */
    private static final String PREFERENCES_NAME =
            "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; savePlaylist also reuses loader for
     * writing.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives service instances and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; successful loads and expansions replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send its name,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio75570_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio75570_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field holds the saver during a save, so it is not marked cancelled while the
        // status is SAVING; a running load is cancelled by setting its state directly.
        if ((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while onHandleIntent is still busy with earlier work.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio75570_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A null or empty filename fails before any loader is created; when it is null,
                // the error broadcast carries no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // By now loadPlaylist has set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or no
                    // status at all if the load was cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a CANCEL may arrive while load runs;
                    // cancellation takes priority, so even a playlist that loaded is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers stale, missing and failed loads; receivers tell them apart by the
                        // STATUS extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                // EXPAND works on whatever currentPlaylist holds, normally the one set by an
                // earlier PLAYLIST_LOADED broadcast; with none, it ends in ERROR_EXPANDING.
                final Playlist rawPlaylist = currentPlaylist;
                String playlistId = null;
                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.id;
                    // The four array resource ids default to 0 when absent, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot find, so callers must
                    // send all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // A cancel that came before expansion started ends here, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than only in a local, so onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // These fields are copied from the raw playlist because the
                                // expander is built from only its id and name.
                                playlistExpander.description = rawPlaylist.description;
                                playlistExpander.category = rawPlaylist.category;
                                playlistExpander.author = rawPlaylist.author;
                                playlistExpander.website = rawPlaylist.website;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander can be cancelled from onStartCommand while expand runs, so
                    // this is checked after building.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service and the listeners get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // The save comes after listeners are told, so the expanded playlist is
                        // already in use even if the save fails.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Each action constant and each broadcast action sent here starts with this string.
     */
    public static String getActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.";
    }

    private static String getBroadcastActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context without a
     * running service; a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus
                    .valueOf(preferences.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * LOADING and EXPANDING are set when work starts, so this stays true until the handler records
     * a final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough, setting a status for each
     * outcome; on cancellation it returns null without setting one, so the caller can report
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                final long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                    return playlist;
                }

                final long playlistTime = loader.timestamp;

                final long age = currentTime - playlistTime;
                // With the 24-hour default, a file stamped 90,000,000 ms before now has an age
                // above 86,400,000 and is STALE; a stamp later than now gives a negative age and
                // is also STALE.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    playlist = loader.getPlaylist(this);
                    setStatus(FRESH);
                    // AudioService is told here, before onHandleIntent decides which broadcast to
                    // send.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(STALE);
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a loader built around the playlist and broadcasts PLAYLIST_SAVED on success;
     * a rejected input or an IOException falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            // Assigned to the shared loader field, which is why onDestroy leaves the loader alone
            // while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                final Intent intent = new Intent();
                intent.setAction(getBroadcastActionPrefix() + "PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences; commit writes synchronously on the calling thread, so
     * a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getBroadcastActionPrefix() + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver reacting to PLAYLIST_LOADED
            // already finds the new playlist through getCurrentPlaylist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastActionPrefix() + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist recorded, such as STALE or NOT_FOUND, to explain why
        // nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(getBroadcastActionPrefix() + "PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);

            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Used for each failure and cancellation; the STATUS extra gives the reason, and the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastActionPrefix() + "ERROR");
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
}
