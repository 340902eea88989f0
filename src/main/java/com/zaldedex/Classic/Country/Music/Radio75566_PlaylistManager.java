/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step is recorded as a PlaylistStatus in
 * private SharedPreferences, so other components can poll progress through the static helpers. A
 * load reads a file through Playlist.PlaylistLoader, can reject it as stale, and stores it in the
 * static currentPlaylist. Expand and save both read currentPlaylist, so they need an earlier load
 * or setCurrentPlaylist. Cancel intents are handled in onStartCommand on the main thread; the
 * worker checks the flags and states set there after each step.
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
 * An {@link IntentService} subclass for handling asynchronous playlist tasks in
 * a service on a separate handler thread.
 */
public class Radio75566_PlaylistManager extends IntentService
{
    // Constants ============================================================

    private static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.action.LOAD";
    /**
     * Each action string is the getActionPrefix value plus "action." and a verb; onHandleIntent
     * and onStartCommand compare against them with equals.
     */
    private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.action.CANCEL";

    /**
     * Request extras use a shorter prefix than the actions. When MAX_AGE_MILLISECS is absent, the
     * load falls back to one day.
     */
    private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered inside this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.broadcast.ERROR";

    /**
     * STATUS holds PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * valueOf.
     */
    private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

    // State Variables ======================================================

    private static Playlist currentPlaylist;

    // Instance Variables ===================================================

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both references are replaced on the worker thread, while onStartCommand and onDestroy on the
     * main thread change their state to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand handling in onHandleIntent
     * check it.
     */
    private volatile boolean cancelled;

    // Constructor ==========================================================

    public Radio75566_PlaylistManager()
    {
        // The name given to super is the name of the IntentService worker thread.
        super("Radio75566_PlaylistManager");
    } // end constructor

    // Public Methods -------------------------------------------------------

    /**
     * Creates the Intent that is passed to an {@link IntentService} to load a
     * playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent, so it always starts this service, with the action
        // onHandleIntent dispatches on and no data URI.
        Intent intent = new Intent(Radio75566_PlaylistManager.ACTION_LOAD, null, context, Radio75566_PlaylistManager.class);
        intent.putExtra(Radio75566_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist tests only positive
        // ages, so loads started from here are never reported STALE.
        intent.putExtra(Radio75566_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // end static method createLoadIntent

    // Private Methods ------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age compares the file's timestamp with
                // the moment loading began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader is checked first: it returns null without changing status, so
                // the caller's cancellation check decides what is reported.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A failed load is reported as ERROR_LOADING; a cancelled load returns null
                    // and the caller reports it.
                    if (!loader.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    } // end if
                    return playlist;
                } // end if
                else
                {
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis of one day (86,400,000) and a timestamp
                    // 90,000,000 ms before currentTime, age exceeds the limit and the result is
                    // STALE and null. A negative age, meaning a timestamp in the future, also
                    // counts as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    } // end if
                    // The playlist is only built after the age check passes. AudioService is told
                    // about it before the caller stores it in currentPlaylist and broadcasts.
                    playlist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } // end else
            } // end try
            catch (FileNotFoundException e)
            {
                // This catch has to come before the IOException one, because Java rejects a catch
                // for a subclass after its superclass has already been caught.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } // end catch
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            } // end catch
        } // end if
        // Null here means not found or a load error. In both cases status was already set, and the
        // caller puts it in the NOT_LOADED broadcast.
        return playlist;
    } // end loadPlaylist

    /**
     * Reads the same preferences file and key that setStatus writes. It returns UNKNOWN when
     * nothing has been stored, and it works from any context even while the service is not
     * running.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            } // end if
        } // end if

        return result;
    } // end static method readStatus

    /**
     * All ACTION_ strings, both requests and broadcasts, start with this prefix; the EXTRA_ keys
     * do not.
     */
    public static String getActionPrefix()
    {
        return "com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save request will use, without
     * loading one.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio75566_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING. A null filename
        // is then simply left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } // end if
        else
        {
            // While status is SAVING, onDestroy leaves the loader alone, so a write in progress is
            // not marked cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one wrapping the playlist to write, so cancel
            // handling now reaches this loader rather than the one from the last load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                return;
            }

            try
            {
                // SAVED is set and PLAYLIST_SAVED sent only after save returns without an
                // IOException.
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Radio75566_PlaylistManager.ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio75566_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } // end try
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            } // end catch
        } // end else
    } // end method savePlaylist

    /**
     * The enum is stored by name() and read back with valueOf in readStatus. commit writes
     * synchronously on the worker thread, so a readStatus call that runs after it sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75566.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            } // end if
        } // end if
    } // end method setStatus

    /**
     * The STATUS extra comes from the status field at the time of the call, so every caller sets
     * the failure status first. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(Radio75566_PlaylistManager.EXTRA_FILENAME, filename);
        } // end if
        if (playlistId != null)
        {
            intent.putExtra(Radio75566_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        } // end if
        this.broadcastManager.sendBroadcast(intent);
    } // end private method broadcastError

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus, so they reflect the last persisted status, even one
     * left behind after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return Radio75566_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    } // end static method isExpanding

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio75566_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // end static method isLoadingOrExpanding

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio75566_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } // end static method isSavingOrExpanding

    // Event Handlers =======================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager. onCreate runs before the first onStartCommand and
        // onHandleIntent, so it is set before any of them use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end method onCreate

    @Override
    public void onDestroy()
    {
        // A loader still running or pending is marked CANCELLED directly, except during a save.
        // Work on the worker thread sees this at its next cancellation check.
        if (this.status != PlaylistStatus.SAVING && this.loader != null)
        {
            if (this.loader.isRunning() || this.loader.isPending())
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } // end if
        } // end if
        if (this.expander != null)
        {
            if (this.expander.isRunning() || this.expander.isPending())
            {
                this.expander.cancel();
            } // end if
        } // end if
        super.onDestroy();
    } // end method onDestroy

    /**
     * Handles incoming intents. <br/>
     * <b>Note:</b>
     * This method is invoked on the worker thread with a request to process.
     * 
     * @param intent the Intent that this service was passed.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and unknown actions do nothing. A CANCEL intent also reaches here after
        // onStartCommand has handled it, and is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio75566_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio75566_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(Radio75566_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } // end if
                else
                {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel during the load is
                    // reported as CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } // end if
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio75566_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            Radio75566_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio75566_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio75566_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } // end if
                    } // end else if
                    else
                    {
                        // Reached when loadPlaylist returned null without being cancelled. STATUS
                        // then tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio75566_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio75566_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Radio75566_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } // end else
                } // end else
            } // end if
            else if (Radio75566_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whichever playlist a load or setCurrentPlaylist left in
                // the static field.
                Playlist playlist = Radio75566_PlaylistManager.currentPlaylist;
                if (playlist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } // end if
                else
                {
                    // The id is kept in a local so the error broadcasts at the end can name the
                    // source playlist.
                    String playlistId = playlist.id;
                    // Array resource ids default to 0 when missing. The four arrays are read from
                    // resources and passed to expand together, in the same order.
                    int filesResId = intent.getIntExtra(Radio75566_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio75566_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio75566_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio75566_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio75566_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
                            Radio75566_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList;
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } // end if
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field, not only in a local, so
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // The constructor receives only the id and name, so the other
                                // metadata is copied from the source playlist onto the expander
                                // before expanding.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
                            } // end if
                            else
                            {
                                expandedList = null;
                            } // end else
                        } // end if
                        else
                        {
                            expandedList = null;
                        } // end else
                    } // end else if
                    else
                    {
                        expandedList = null;
                    } // end else
                    // A cancelled expander wins over any result, which is then dropped;
                    // currentPlaylist stays the unexpanded playlist.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } // end if
                    else if (expandedList != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio75566_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio75566_PlaylistManager.currentPlaylist = expandedList;
                            broadcastIntent.putExtra(Radio75566_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } // end if
                        // The save runs after the EXPANDED broadcast. It moves status on to SAVING
                        // and then SAVED or ERROR_SAVING, so the last persisted status comes from
                        // the save.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedList, filename);
                        } // end if
                    } // end else if
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } // end else
                } // end else
            } // end else if
            else if (Radio75566_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // The save writes currentPlaylist, whatever a load, expand or setCurrentPlaylist
                // last left there.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio75566_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Radio75566_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } // end else if
            else if (Radio75566_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            } // end else if
        } // end if
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService calls onStartCommand on the main thread when an intent arrives, not when
        // its turn in the queue comes, so a cancel reaches work already running on the worker
        // thread.
        if ((intent != null) && Radio75566_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            // Once set, cancelled is checked by every later load and expand handled by this
            // instance.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation
            // of a running loader or expander.
            stopSelf();
        } // end if
        // The call to super still queues the intent, so even a cancel intent reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
} // end class Radio75566_PlaylistManager
