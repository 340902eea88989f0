/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome to the app through LocalBroadcastManager. onHandleIntent
 * dispatches on the action: loads read a file through Playlist.PlaylistLoader, expansions build a
 * new playlist from string-array resources with Playlist.PlaylistExpander, and saves write the
 * held playlist to a file. A loaded or expanded playlist is kept in a static field that later save
 * and expand requests read. Each step's PlaylistStatus is kept in a volatile field and also
 * written to private SharedPreferences, so static helpers can report progress. Cancellation is
 * handled in onStartCommand on the main thread, without waiting for the queue.
 */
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

public class Radio251665_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, so every send below depends on the service having been created first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Action and broadcast names below are built on this prefix; the SharedPreferences file name
     * is this prefix with its trailing dot removed.
     */
    private static final String PACKAGE_PREFIX = getPackagePrefix();
    /**
     * Extras use their own prefix, separate from the action names.
     */
    private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_LOAD_OR_EXPAND = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Public, so receivers can read the file name from loaded, saved, not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";


    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives one service instance and stays readable through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so it affects every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Radio251665_PlaylistManager() {
        super("Radio251665_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio251665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when status ends as FRESH; on cancel, failure, staleness, a
     * missing file or IOException it returns null, and the status already set explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // load as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status; onHandleIntent detects
                // the cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long lastModifiedMillisecs = loader.timestamp;
                long age = now - lastModifiedMillisecs;
                // A negative age means the timestamp is later than now. Example: with maxAge
                // 86,400,000 (one day) and a file written two days ago, age is 172,800,000, so the
                // status becomes STALE and null is returned.
                if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // or broadcasts the result.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so callers need no reference to a running service; it returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file as setStatus, otherwise the two would not share the
        // value.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            if (preferences.contains(STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS, defaultValue));
            }
        }
        return result;
    }

    /**
     * Static, because the static final fields above call it during class initialisation.
     */
    public static String getPackagePrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio251665.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio251665_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Accepts only a non-null playlist and a non-empty file name; any rejection or IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy checks for the SAVING status so
            // that it leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                    // Returning here keeps the failure tail below from running after a successful
                    // save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    static Playlist getLoadedPlaylist() {
        return Radio251665_PlaylistManager.loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio251665_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Each of these helpers reads the persisted status through getStatus rather than the instance
     * field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251665_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio251665_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down, but leaves a save
        // alone so the file write can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is absent; createLoadIntent always passes 0
                // instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a load that finished but was
                    // flagged is reported as CANCELLED_LOADING and not stored.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stores the playlist statically so a later expand or save request can
                            // use it.
                            Radio251665_PlaylistManager.loadedPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the playlist held from an earlier load or expansion;
                // with none held it ends in ERROR_EXPANDING.
                Playlist playlistToExpand = Radio251665_PlaylistManager.loadedPlaylist;
                String playlistIdToExpand = null;
                if (playlistToExpand != null) {
                    playlistIdToExpand = playlistToExpand.id;

                    // These extra keys exist only here, so senders must build the same strings to
                    // pass resource IDs.
                    final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
                    final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
                    final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
                    final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
                    final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);


                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a file name that is not empty; a missing (null) name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel sent before this point skips expansion entirely.
                    if (!cancelled) {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] audioFiles = res.getStringArray(filesResId);
                                    String[] audioFileTitles = res.getStringArray(titlesResId);
                                    String[] audioFileDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] audioFileTrackTypes = res.getStringArray(trackTypesResId);

                                    // Copies the source playlist's metadata so the expanded
                                    // playlist keeps its name, author, description and artwork.
                                    expander.name = playlistToExpand.name;
                                    expander.author = playlistToExpand.author;

                                    expander.description = playlistToExpand.description;

                                    expander.artwork = playlistToExpand.artwork;
                                    expandedPlaylist = expander.expand(audioFiles, audioFileTitles, audioFileDescriptions, audioFileTrackTypes).build();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    // A cancel that arrives while expand runs is caught here, after expand
                    // returns.
                    if ((expander != null) && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the held one, so a later save request
                            // writes the expanded version.
                            Radio251665_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        // Saving runs after the EXPANDED broadcast and changes the status to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set before savePlaylist runs its own checks, so a rejected request still passes
                // through SAVING before ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio251665_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here on the main thread, because the worker thread may be busy with
        // the load or expansion it would cancel; the intent is still passed to super and queued.
        if ((intent != null) && ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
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
}
