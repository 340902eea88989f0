/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * with the Intent action choosing the branch in onHandleIntent. Each step records its progress
 * through setStatus, which keeps the latest PlaylistStatus in a field and in private
 * SharedPreferences, so the static helpers such as getStatus and isLoadingOrExpanding can read it
 * from any context. Results and failures go out as local broadcasts carrying the filename,
 * playlist id or status name as extras. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests act on, so a load or setCurrentPlaylist
 * has to come first. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio75605_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status set by this instance; volatile because onDestroy on the
     * main thread reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save, replaced by each loadPlaylist and savePlaylist call,
     * so a cancel from onStartCommand or onDestroy reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current expand request, held in a field so the main thread can cancel it
     * while expand runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    private static final String PACKAGE_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.";
    private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request in onStartCommand; nothing in this class clears it, so it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Radio75605_PlaylistManager() {
        super("Radio75605_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                                                   context, Radio75605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a constant name, but setStatus only ever stores status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                                      Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Installs the playlist that a later expand or save request will act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and is fresh
     * enough; otherwise it returns null and leaves the reason in status. A cancelled load that did
     * not fail sets no status here, so it stays at LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                // The FileNotFoundException catch below has to stay ahead of the IOException one,
                // since it is a subclass and Java rejects a catch it can never reach.
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. With a limit of 0, the first test is
                    // false and the playlist is accepted.
                    if ( !(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel, so it
                        // gets the playlist even when the loaded broadcast is later dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
     * Otherwise a loader wrapping the playlist writes it, and the PLAYLIST_SAVED broadcast carries
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before saving so that onDestroy leaves this loader running and
            // isSavingOrExpanding reports true.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                                              Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREFS_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this. A null
     * filename or id is left out of the intent rather than stored as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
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

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so if the process dies mid-load this still reports LOADING until
     * a later setStatus replaces it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent runs only after onCreate. Every broadcast goes
        // through this local manager, so only receivers registered in this process get them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // Marks a pending or running loader as cancelled, the same way onStartCommand
                // does.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop the expander
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Any request handled after a cancel
     * still sees cancelled as true.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If the flag, the loader or a leftover expander reports a cancel, the
                    // playlist is neither stored in currentPlaylist nor broadcast, though
                    // loadPlaylist has already passed it to AudioService.
                    if ( !cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status name so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart, since all three reach this branch with a null
                            // playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Local snapshot, so a setCurrentPlaylist call during expansion does not
                    // change which playlist is expanded.
                    final Playlist originalPlaylist = currentPlaylist;
                    if (originalPlaylist != null) {
                        Playlist expandedPlaylist = null;
                        String playlistId = originalPlaylist.id;
                        // A missing resource id extra defaults to 0, for which getStringArray
                        // throws Resources.NotFoundException.
                        int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descrResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes the empty-string test, so shouldSave can still be
                        // true; savePlaylist then rejects it with ERROR_SAVING and an error
                        // broadcast.
                        final boolean shouldSave = !"".equals(filename) &&
                                                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before this request started ends it before any
                        // expander is created.
                        if (cancelled) {
                            expandedPlaylist = null;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            return;
                        } else {
                            if (originalPlaylist != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // Stored in the field before expand runs, so a cancel in
                                    // onStartCommand can reach it mid-run.
                                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                    if (expander != null) {
                                        final String[] files = res.getStringArray(filesResid);
                                        final String[] titles = res.getStringArray(titlesResid);
                                        final String[] descrs = res.getStringArray(descrResid);
                                        final String[] types = res.getStringArray(typesResid);
                                        expander.description = originalPlaylist.description;
                                        expander.description = originalPlaylist.description;
                                        expander.author = originalPlaylist.author;
                                        expander.artwork = originalPlaylist.artwork;
                                        // Metadata is copied onto the expander before build, so
                                        // the built playlist keeps the original description,
                                        // author and artwork.
                                        expandedPlaylist = expander.expand(files, titles, descrs, types).build();
                                    }
                                }
                            }
                        }
                        // The expander can be cancelled from onStartCommand while expand runs;
                        // its result is then dropped.
                        if (expander != null && expander.isCancelled()) {
                            expandedPlaylist = null;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // The order is status EXPANDED, then AudioService, then the broadcast
                            // and the currentPlaylist swap, then the optional save. Receivers
                            // therefore see PLAYLIST_EXPANDED before any PLAYLIST_SAVED.
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the expanded playlist.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = expandedPlaylist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                                if (shouldSave) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        // With no current playlist there is nothing to expand, so the error
                        // broadcast carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again and reports a null currentPlaylist or a
                        // bad filename as ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // this is done in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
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
}
