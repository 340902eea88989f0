/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are queued and handled one
 * at a time on a worker thread, while CANCEL is acted on at once in onStartCommand on the main
 * thread. The playlist being worked on is kept in a static field that each step hands to the next:
 * LOAD fills it, EXPAND reads and replaces it, and SAVE writes it to a file. Every status change
 * is stored both in a field and in shared preferences, so the static helpers can read progress
 * through any ContextWrapper. Outcomes are sent as local broadcasts whose extras carry the file
 * name, the playlist id or the status name.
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

public class Radio75569_PlaylistManager extends IntentService
{
    /**
     * Volatile because the main thread marks the loader cancelled in onStartCommand and onDestroy
     * while the worker thread may be using it for a load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and checked by the worker thread in onHandleIntent, before
     * expanding and after loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlasts a single intent and this service instance within the process;
     * setLoadedPlaylist and getLoadedPlaylist expose it to other classes.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the playlist only when the load succeeded and the data is fresh enough, otherwise
     * null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled load
     * returns null and sets no status here, so onHandleIntent can report the cancellation.
     */
    private Playlist loadPlaylist(final String fileName, final long maxPlaylistAge)
    {
        Playlist theLoadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file does not add to the
                // measured age.
                final long now = System.currentTimeMillis();

                loader.load(Radio75569_PlaylistManager.this, fileName);

                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    final long fileLastModified = loader.timestamp;
                    final long delta = now - fileLastModified;

                    // A maxPlaylistAge of zero or less turns the age check off. Otherwise, with
                    // the default of 86,400,000 ms and data two hours old, delta is 7,200,000 and
                    // the playlist is FRESH; a timestamp later than now gives a negative delta and
                    // counts as STALE.
                    if ((maxPlaylistAge <= 0) || ((delta >= 0) && (delta <= maxPlaylistAge)))
                    {
                        theLoadedPlaylist = loader.getPlaylist(Radio75569_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(theLoadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled())
                {
                    // Reached when the loader failed without being cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException exception)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return theLoadedPlaylist;
    }

    /**
     * Any path that does not reach the successful return, whether from a null playlist, a null or
     * empty file name or an IOException, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((playlist != null)
            && (fileName != null)
            && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being saved, so onDestroy sees it. While
            // status is SAVING, onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fileName);

                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error handling that follows the if block.
                return;
            }
            catch (final IOException exception)
            {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public Radio75569_PlaylistManager()
    {
        super("Radio75569_PlaylistManager");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this on the main thread before it queues the intent. That lets CANCEL
     * interrupt a load or expansion that is already running on the worker thread.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy once the system tears it
                // down.
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, so onHandleIntent must accept
        // CANCEL and do nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy()
    {
        // When status is SAVING, the loader is left alone so a save that is in progress is not
        // marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isPending()
                || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) &&
            (expander.isPending()
             || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap each other.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            Playlist playlist = null;

            if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to one day (1000 × 60 × 60 ×
                // 24 = 86,400,000 ms). createLoadIntent sends 0, which disables the check.
                final long maxAge = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((fileName != null) && (!"".equals(fileName)))
                {
                    playlist = loadPlaylist(fileName, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return ;
                }

                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (null == playlist)
                {
                    final Intent _intent = new Intent();
                    _intent.setAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here tells receivers why nothing was loaded: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    _intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
                    _intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(_intent);
                }
                else if (playlist != null)
                {
                    final Intent _intent = new Intent();
                    _intent.setAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the input for later EXPAND and SAVE intents.
                    // Receivers get only its id and fetch the object itself through
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;

                    _intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fileName);
                    _intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(_intent);
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local variable, so the whole expansion uses one playlist even if
                // setLoadedPlaylist replaces the static field while it runs.
                final Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null)
                {
                    Playlist expandedPlaylist = null;

                    final String playlistId = playlistToExpand.id;

                    // All four resource ids default to 0 when the extras are missing.
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers must supply each of them.
                    final int filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag is true and the file name is not the empty
                    // string. savePlaylist then rejects a null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander is stored in the field before expanding, so a CANCEL
                            // arriving during expand can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The descriptive fields of the source playlist are copied so the
                                // expanded playlist keeps them.
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.website = playlistToExpand.website;

                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a CANCEL that arrived during expansion is
                    // reported as CANCELLED_EXPANDING even when a playlist was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the expanded result.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                final Intent _intent = new Intent();
                                _intent.setAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                _intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing the shared playlist means a later SAVE or EXPAND works
                                // on the expanded version.
                                loadedPlaylist = expandedPlaylist;

                                _intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(_intent);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before status moves on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds at this moment. A null playlist ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here - this action gets handled in onStartCommand (above)
            }
        }
    }

    /**
     * commit writes the preference before returning, so readStatus called through another
     * ContextWrapper sees the new status as soon as this method returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name must match a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxt)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        PlaylistStatus status = defaultStatus;

        final SharedPreferences prefs = ctxt.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null)
            && (prefs.contains("STATUS")))
        {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends the status most recently set as the failure reason. The file name and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit intent for this service with a maximum age of 0, so the loaded file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(final Context ctxt, final String filename)
    {
        final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.LOAD", null, ctxt, Radio75569_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Each action and broadcast string used in this class begins with this prefix. The extra keys
     * use a different prefix without the Radio75569 segment.
     */
    public static String getActionPrefix()
    {
        return "com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status from preferences and not from the field, so it works from any
     * ContextWrapper without a reference to a running service.
     */
    static boolean isExpanding(final ContextWrapper ctxt)
    {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the stored status is exactly LOADING or EXPANDING. Any later status,
     * including failures, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist most recently loaded or expanded by this class, or the one set through
     * setLoadedPlaylist, or null if none has been set.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
}
