/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, and reports each
 * outcome to the app through local broadcasts. A load puts its result in the static
 * loadedPlaylist, and a later expand request builds a larger playlist from string-array resources
 * on top of it. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * loader and expander that the worker thread is using. Every status change is written both to a
 * volatile field and to SharedPreferences, so the static readStatus helpers can report progress
 * from other components without a service instance.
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

public class Radio75572_PlaylistManager extends IntentService
{
    /**
     * The action and broadcast strings all begin with the value returned by getActionPrefix, so a
     * receiver can match on that prefix.
     */
    private static final String ACTION_LOAD   = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix, without the Radio75572 part, so getActionPrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME              = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME   = "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

	/**
	 * It is static, so it stays in the process after the service is destroyed and is shared with
	 * other components through getLoadedPlaylist and setLoadedPlaylist. Expand and save requests
	 * read it, and load and expand requests replace it.
	 */
	private static Playlist loadedPlaylist = null;
	
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus  status           = PlaylistStatus.UNKNOWN;
    private volatile boolean         cancelRequested  = false;
    /**
     * This one field holds either the loader used for loading or the one created for saving.
     * onDestroy uses status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader   loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;
          
    private LocalBroadcastManager broadcastManager = null;
              
    
    public static String getActionPrefix()
    {
        return "com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.";
    }    
    

//  ---------------------------------------------------------------------------
//                       Intent creators
//  ---------------------------------------------------------------------------        

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio75572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,            filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,   (long) 0);
        return intent;
    }

    
    
//  ---------------------------------------------------------------------------
//      An IntentService
//  ---------------------------------------------------------------------------    

    public Radio75572_PlaylistManager()
    {
        super("Radio75572_PlaylistManager");
    }

    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }        

    @Override
    public void onDestroy()
    {
        // While status is SAVING, loader holds the saving instance, so it is not marked cancelled.
        // Otherwise a pending or running load or expand is cancelled when the service stops.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
//  ---------------------------------------------------------------------------
//     Called on seperate worker thread from the application (UI) thread
//  ---------------------------------------------------------------------------    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // The status is persisted before any work starts, so isLoadingOrExpanding reports
                // true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                Playlist candidate = null;
                // The 24-hour default applies only when the extra is absent. 24*3600*1000 =
                // 86,400,000 ms, which still fits in an int before it is widened to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty filename gives ERROR_LOADING and an error broadcast, and no file
                // access takes place.
                if (filename != null && !"".equals(filename))
                    candidate = loadPlaylist(filename, maxAgeMillis);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // check not canceled
                if (cancelRequested 
                    || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled())) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (candidate != null)
                {
                    if (candidate != null) 
                    {
                        final Intent loaderBroadcast = new Intent();
                        loaderBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaderBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast is sent, so a receiver
                        // that calls getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = candidate;
                        loaderBroadcast.putExtra(EXTRA_FILENAME,    filename);
                        loaderBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loaderBroadcast);
                    }
                } 
                else 
                {
                    // The status carried here is the one loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    final Intent loaderBroadcast = new Intent();
                    loaderBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loaderBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loaderBroadcast.putExtra(EXTRA_STATUS,   status.name());
                    loaderBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loaderBroadcast);
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setLoadedPlaylist cannot swap the
                // base playlist partway through the expansion.
                Playlist expanded = null, original = loadedPlaylist;
                if (original != null)
                {

                    // Resource ids of the string arrays to expand from
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save after expanding only when asked to and the filename is not empty
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still counts as not empty here, so save can be true.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null) 
                        {

                            // The expander keeps the original id and name, and the metadata copied
                            // below carries over as well. The expanded playlist therefore replaces
                            // the loaded one under the same id.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) 
                            {
                                String[] files        = resources.getStringArray(filesId);
                                String[] titles       = resources.getStringArray(titlesId);  
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesId);
    
                                // populate the expander fields
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.website = original.website;
                                
                                expanded = expander.expand(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }

                    // expander.cancel() may run from onStartCommand or onDestroy while expand is
                    // working. Such a result is thrown away even if it was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }

                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            final Intent expanderBroadcast = new Intent();
                            expanderBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanderBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            expanderBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expanderBroadcast);
                        }
                        
                        // Saving runs on this same worker thread after the EXPANDED broadcast. It
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) 
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                
                        broadcastError(null, original.id);
                        
                    }
                }
                else  // loadedPlaylist == null
                {
                    // An expand without a prior successful load, or after loadedPlaylist was
                    // cleared, always ends here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                // The current static playlist is saved. If nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                // no code here -- canceling is handled in onStartCommand()
            } 
        }
    }


    /**
     * On-demand cancellation (this is the place where the intent first becomes available).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. A cancel can therefore reach a
        // loader or expander that onHandleIntent is still running, instead of waiting behind it.
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels again. The cancel intent is still
                // passed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    
    
//  ---------------------------------------------------------------------------
//                           Helper functions
//  ---------------------------------------------------------------------------    
        
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // carrying the filename, with no file written.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
        else 
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be saved and replaces any earlier loading instance
            // in the shared field. This is why onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) 
                return;
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }                        
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {                                    
        Playlist candidate = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) 
            return null;
        try
        {
            // The time is taken before load, so a slow read does not add to the measured age of
            // the file.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                // A cancelled load keeps the LOADING status, and onHandleIntent then sets
                // CANCELLED_LOADING. Only a real failure is recorded as ERROR_LOADING here.
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            final long age = now - loader.timestamp;
            // Take maxAgeMillis = 86,400,000 and a timestamp 90,000,000 ms before now: the age
            // exceeds the limit, so the result is STALE. A timestamp later than now gives a
            // negative age, which is also STALE. When maxAgeMillis is 0 or less, the check is
            // skipped.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is built only after the age check passes, and AudioService is told
            // about it before onHandleIntent decides whether to broadcast it.
            candidate = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(candidate);
        } catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }    
        return candidate;
    }
    

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        // commit() writes synchronously, so a readStatus call from another component sees the new
        // status as soon as this method returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) 
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) 
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf expects a name that setStatus
     * wrote, that is, a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) 
        {
            final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    

    /**
     * This and the two helpers below read the persisted status rather than the instance field, so
     * callers do not need the service to be running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * The current status goes into every error broadcast, which lets receivers tell ERROR_ states
     * from CANCELLED_ ones. The filename and playlist id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());  
        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

}
