/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a file through a Playlist.PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from that current playlist plus string-array resources, and can chain into a save. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can follow progress through readStatus and the isLoading, isSaving and
 * isExpanding helpers. A cancel intent is handled on the main thread, setting flags that the
 * worker checks after its long steps.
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

/**
 * As an IntentService, onHandleIntent runs queued intents in order on one worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are how the two threads
 * see each other's changes.
 */
public class Radio75617_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.ERROR";

    /**
     * These extras are private; in this class only createLoadIntent fills any of them, setting the
     * filename and the max age.
     */
    private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";

    /**
     * Name of the private SharedPreferences file that holds the last status under PREF_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_FILENAME = "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; ACTION_EXPAND and ACTION_SAVE both work from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it affects every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio75617_PlaylistManager() {
        super("Radio75617_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled on destroy, except while status is SAVING,
        // because savePlaylist reuses the loader field for the write.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because the worker thread is busy with the running job; the
            // flag and states are checked when that job returns. super.onStartCommand still queues
            // this intent, and onHandleIntent ignores it since it matches none of its actions.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist loadedPlaylist;
            Intent result;
            int filesResId;
            int titlesResId;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            String playlistId;
            String fileStr;
            boolean save;
            Resources resources;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileStr = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day; createLoadIntent passes 0,
                // which accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // the error broadcast.
                if (fileStr != null && !"".equals(fileStr)) {
                    loadedPlaylist = this.loadPlaylist(fileStr, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, because the load runs to
                    // completion on this thread; any of the three cancel sources turns the outcome
                    // into CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                result = new Intent();
                                result.setAction("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only on success, so a stale or
                                // failed load leaves the previous playlist in place.
                                currentPlaylist = loadedPlaylist;
                                result.putExtra(EXTRA_FILENAME, fileStr);
                                result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // Receivers tell the failure cases apart by the status extra that
                            // loadPlaylist set, for example STALE when the stored playlist is
                            // older than the max age.
                            result = new Intent();
                            result.setAction("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory("android.intent.category.DEFAULT");
                            result.putExtra(EXTRA_STATUS, this.status.name());
                            result.putExtra(EXTRA_FILENAME, fileStr);
                            this.broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileStr, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileStr, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot swap the source partway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileStr = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is chained only when requested and the filename is not empty; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(fileStr) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                // An absent resource-id extra yields 0, for which getStringArray
                                // throws Resources.NotFoundException.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypeResId);
                                // The new playlist takes its id, name, description, author,
                                // artwork and category from the source; only the tracks come from
                                // the resource arrays.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.category = sourcePlaylist.category;
                                loadedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                loadedPlaylist = null;
                            }
                        } else {
                            loadedPlaylist = null;
                        }
                    } else {
                        loadedPlaylist = null;
                    }

                    // The expander's own flag is checked because onStartCommand and onDestroy call
                    // expander.cancel() while expand runs; a cancelled expansion leaves
                    // currentPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (loadedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the
                            // broadcast is sent and before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                result = new Intent();
                                result.setAction("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                result.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = loadedPlaylist;
                                result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(result);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (save) {
                                this.savePlaylist(loadedPlaylist, fileStr);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }

    }

    /**
     * Returns a playlist only when it loaded and is fresh enough; any other outcome returns null
     * with the status recorded. For example, with a max age of 86,400,000 ms and a loader
     * timestamp 90,000,000 ms before now, age exceeds the limit and status becomes STALE; a
     * timestamp later than now gives a negative age, which is also STALE when the max age is
     * positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before the load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader has failed, the status is set to ERROR_LOADING; a cancelled load is
                // reported by the caller. Either way the method returns null.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean save;
        if (playlist != null && filename != null && !"".equals(filename)) {
            save = true;
            this.setStatus(PlaylistStatus.SAVING);
        } else {
            save = false;
        }

        if (save) {
            // The playlist is wrapped in a new loader for writing; since the loader field now
            // holds it, onDestroy checks for SAVING before cancelling.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }

    }

    /**
     * commit() blocks until the preference is written, so a readStatus right after sees the new
     * value; the status is stored by name so readStatus can map it back with valueOf.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra carries whatever status was set just before the call, which lets receivers
     * tell a cancellation from an error; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.action.LOAD", null, context, Radio75617_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the ACTION and BROADCAST strings; the EXTRA strings use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75617.PlaylistManager.";
    }

    /**
     * Reads the preferences rather than the field, so it works from any component even with no
     * service instance running; a status stored by an earlier run comes back as is, and UNKNOWN is
     * returned only when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as saving, since an expand can chain into a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE requests work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
