/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports the outcomes through local broadcasts. Activities start it with LOAD,
 * EXPAND, SAVE or CANCEL intents. A successful LOAD sets the static current playlist, EXPAND
 * rebuilds that playlist from four string-array resources and can then save it, and SAVE writes it
 * to a named file. Each step records a PlaylistStatus both in a volatile field and in a private
 * preferences file, so the static query methods can answer without a running instance. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander
 * before the queue reaches it.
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
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields below are shared between them.
 */
public class Radio75591_PlaylistManager extends IntentService {




    // Intent actions that your Activity can send to this Service for playlist management:
    private static final String ACTION_PREFIX                 = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.";
    /**
     * onHandleIntent compares the action string exactly against these four, so any other action
     * does nothing.
     */
    private static final String ACTION_LOAD                   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE                   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND                 = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL                 = ACTION_PREFIX + "action.CANCEL";

    // Actions for broadcasts that the Service sends back to your Activity:
    private static final String ACTION_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; its STATUS extra then tells
     * STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";

    // Name of the preferences file that holds the current status:
    private static final String PREFS_NAME                    = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager";

    // Extras:
    private static final String EXTRA_PREFIX                  = "com.zaldedex.Classic.Country.Music.PlaylistManager.";
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Age limit in milliseconds for a loaded file; zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Set in onCreate; every broadcast goes through it, so responses reach only receivers inside
     * this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; a successful LOAD and EXPAND replace it, SAVE
     * and EXPAND read it, and other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader of the latest load or save, replaced on each request; volatile so a cancel made on
     * the main thread reaches the worker's loader.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and checked by LOAD and EXPAND on the worker thread.
     */
    private volatile boolean cancelRequested;

    public Radio75591_PlaylistManager() {
        super("Radio75591_PlaylistManager");
    }



    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check, so a file of any age is accepted; without the extra the handler would apply one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio75591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    /**
     * Loads the file through a new PlaylistLoader and returns the playlist, or null when it is
     * stale, missing, failed or cancelled. It records the matching status but sends no broadcast,
     * and on success hands the playlist to AudioService before returning. A loader that was
     * cancelled but did not fail leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // Taken before load runs, so the elapsed time does not include the load itself.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                if (!(store.isCancelled() || store.hasFailed())) {
                    long lastUpdated = store.timestamp;
                    long elapsed = now - lastUpdated;

                    // Example: maxAgeMillis of one day (86,400,000) and a timestamp two days old
                    // give an elapsed time of 172,800,000, so STALE is set and null is returned. A
                    // negative elapsed time, from a timestamp later than now, also counts as
                    // stale. With maxAgeMillis 0 the playlist is always taken.
                    if ((maxAgeMillis > 0l) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Reads the persisted status, so the result reflects the last setStatus call even from another
     * component or after the service has stopped; with no stored value it gives UNKNOWN. valueOf
     * throws IllegalArgumentException for a stored name that is no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Every action string, broadcasts included, begins with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio75591_PlaylistManager.currentPlaylist = playlist;
    }



    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException from save instead
     * records ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load, so a later cancel targets this one.
            store = new Playlist.PlaylistLoader(playlist);

            try {
                if (store != null) {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Let Activity know new playlist saved to file
                    Intent response = new Intent();
                    response.setAction(ACTION_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }



    /**
     * Updates the field and the preferences file together. commit writes synchronously, so a
     * readStatus call made right after sees the new value. broadcastError and the NOT_LOADED
     * broadcast read the field, so the status must be set before they run.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }


    /**
     * Sends ACTION_ERROR with the current status name, plus whichever of filename and playlist id
     * are non-null; callers must record the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(response);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the persisted status rather than a live instance, so they work from any
     * context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }


    /**
     * LOADING lasts from the start of a LOAD until loadPlaylist records an outcome; a cancelled
     * load that did not fail keeps it until CANCELLED_LOADING is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus readStatus = readStatus(ctx);
        return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus readStatus = readStatus(ctx);
        return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast needs this; the framework calls onCreate before any intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stops any worker still running when the service is destroyed, and uses the last status
        // to choose which ones.
        if (status != null) {
            switch (status) {
                case SAVING:
                    // A save in progress is left to finish; only the expander is stopped
                    if (expander != null) {
                        if (expander.isRunning() || expander.isPending()) {
                            expander.cancel();
                        }
                    }
                    break;

                default:
                    if (store != null) {
                        if (store.isRunning() || store.isPending()) {
                            // Marking the loader CANCELLED makes the LOAD handler report
                            // CANCELLED_LOADING through its isCancelled check.
                            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        }
                    }

                    if (expander != null) {
                        if (expander.isRunning() || expander.isPending()) {
                            expander.cancel();
                        }
                    }

                    break;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //##################
            //## LOAD PLAYLIST ##
            //##################
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so status queries see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = (String)intent.getStringExtra(EXTRA_FILENAME);
                long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Treat the load as cancelled if a cancel was requested or a worker was stopped:
                    if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Let Activity know new playlist loaded:
                            Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio75591_PlaylistManager.currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                    } else {
                        // Let Activity know that playlist not loaded:
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, this.status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(response);
                    }
                }

                //###################
                //## EXPAND PLAYLIST ##
                //###################
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the shared playlist from an earlier load or setCurrentPlaylist; with
                // none, ERROR_EXPANDING is reported without ids.
                Playlist toBeExpanded = Radio75591_PlaylistManager.currentPlaylist;

                if (toBeExpanded != null) {
                    String playlistId = toBeExpanded.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four array IDs defaults to 0 when absent, and getStringArray
                    // throws Resources.NotFoundException for an ID it cannot find, so senders must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion starts ends the request here, before
                    // any expander is built.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                        return;
                    } else if (toBeExpanded != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the source playlist's id, name, author,
                            // description and website, then builds the new playlist from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
                            if (expander != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.name = toBeExpanded.name;
                                expander.author = toBeExpanded.author;
                                expander.description = toBeExpanded.description;
                                expander.website = toBeExpanded.website;
                                expandedPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel from onStartCommand or onDestroy
                    // during expansion discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service, the broadcast and currentPlaylist all use the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio75591_PlaylistManager.currentPlaylist = expandedPlaylist;
                            response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(response);
                        }

                        // Saving runs last, so its SAVING and then SAVED or ERROR_SAVING statuses
                        // replace EXPANDED in the preferences.
                        if (saveAfterExpanding) {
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

                //##################
                //## SAVE PLAYLIST ##
                //##################
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then writes SAVING again or ERROR_SAVING, and saves whatever
                // currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio75591_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                //##################
                //## CANCEL ALL ##
                //##################
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
        // effect while a worker is still busy. The CANCEL intent is still passed to super and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which makes its own cancel pass over
                // the workers based on the last status.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
