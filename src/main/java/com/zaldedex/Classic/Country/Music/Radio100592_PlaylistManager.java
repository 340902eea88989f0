/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can check progress through the static
 * readStatus-based helpers without binding to the service. A successful load or expansion stores
 * its result in a static field shared across the process and announces it with a local broadcast;
 * failures send an error broadcast carrying the status name. Cancel requests arrive through
 * onStartCommand on the main thread, which sets flags and cancels the current loader or expander
 * that the worker checks afterwards. Expand and save act on the playlist left by an earlier load
 * or expansion, so a load must succeed first.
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

/**
 * onHandleIntent runs on a single worker thread while onStartCommand and onDestroy run on the main
 * thread, which is why the fields both sides touch are volatile.
 */
public class Radio100592_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance in the process and outlives the service; null
     * until a load or expansion succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.";
    /**
     * The preferences file and key persist the status name, so readStatus still answers after this
     * service instance has stopped.
     */
    private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager";
    private static final String PREFS_KEY = "STATUS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ends without a playlist; EXTRA_STATUS then holds STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast error
    private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.ERROR";

    /**
     * Set only by a cancel request in onStartCommand and never cleared, so it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read its name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load and each save, so a cancel request reaches whichever of the two is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; broadcasts sent through it reach only receivers registered inside this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME               = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID           = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID            = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A non-positive value accepts a cached playlist of any age; when the extra is absent the load
     * handler uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra carrying the name of the current PlaylistStatus in error and "not loaded" broadcasts
    public static final String EXTRA_STATUS                 = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";

    public Radio100592_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio100592_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finished and its timestamp is within maxAge;
     * otherwise returns null with the reason in the status. For example, with maxAge 86400000 and
     * a timestamp two days old, age is 172800000, which exceeds maxAge, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taking the time before loading keeps the load's own duration out of the computed
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader that has not failed returns null without changing the status;
                // onHandleIntent then reports the cancellation.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - this.loader.timestamp;
                // A non-positive maximum age accepts a cached copy of any age
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the persisted status is current before the next step runs
     * and before any broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY)) {
            String value = prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio100592_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success the status becomes SAVED and
     * a saved broadcast carries the filename, while bad arguments or an IOException end in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcast;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
                // Returning here skips the error path below, which is reached only by invalid
                // arguments or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The broadcast reports whatever status is current, so callers set the error status before
     * calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    /*
    Returns the playlist currently held by the service. The instance is shared, not copied, so
    mutating it changes the playlist seen by all other callers.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field; nothing here resets it when the
     * service stops, so they report the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = Radio100592_PlaylistManager.readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = Radio100592_PlaylistManager.readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = Radio100592_PlaylistManager.readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a cached copy of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio100592_PlaylistManager.ACTION_LOAD, null, context, Radio100592_PlaylistManager.class);
        intent.putExtra(Radio100592_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio100592_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the broadcaster exists before the worker
        // handles an intent.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left to finish; a running expander is still
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            // Stop a load or save that is still running, unless a save was requested
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel can take effect while an
        // earlier intent is still being handled on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlistToSave;
            String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                playlistToSave = this.loadPlaylist(filename, milliseconds);
                // Checked after loading finishes, so a cancel overrides even a successful load:
                // the status becomes CANCELLED_LOADING and the shared playlist is left unchanged.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlistToSave != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced only when a load succeeds.
                    Radio100592_PlaylistManager.loadedPlaylist = playlistToSave;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                    this.broadcaster.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                playlistToSave = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // The local copy fixes which playlist is expanded even if the static field is
                // reassigned meanwhile.
                Playlist loadedPlaylistCopy = Radio100592_PlaylistManager.loadedPlaylist;
                if (loadedPlaylistCopy == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylistCopy.id;
                // All four arrays must be supplied; an id of 0 names no resource, and
                // getStringArray then throws Resources.NotFoundException.
                int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so with the save extra true, savePlaylist
                // later rejects it and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, loadedPlaylistCopy.id);
                    return;
                } else if (loadedPlaylistCopy != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is built from the loaded playlist's id and name, and the
                        // following lines copy author, artwork, description and category.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id, loadedPlaylistCopy.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(resId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = loadedPlaylistCopy.author;
                            this.expander.artwork = loadedPlaylistCopy.artwork;
                            this.expander.description = loadedPlaylistCopy.description;
                            this.expander.category = loadedPlaylistCopy.category;
                            playlistToSave = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion is reported as CANCELLED_EXPANDING rather than
                // ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlistToSave != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the shared playlist is replaced and the expanded
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(playlistToSave);
                    if (playlistToSave != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        Radio100592_PlaylistManager.loadedPlaylist = playlistToSave;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status then moves to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlistToSave, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio100592_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
