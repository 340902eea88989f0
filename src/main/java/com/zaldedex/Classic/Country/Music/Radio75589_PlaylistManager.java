/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the loaded playlist's items from string-array resources, and SAVE
 * writes the loaded playlist to a file. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static helpers can report progress from any
 * component. Results go out as local broadcasts carrying filename, playlist id or status extras.
 * EXPAND and SAVE work on the static loaded playlist, so they need a prior successful LOAD or a
 * call to setLoadedPlaylist. CANCEL is acted on in onStartCommand, which sets flags that the
 * worker checks.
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

public class Radio75589_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix. EXTRA_PREFIX is a separate string
	 * without the "Radio75589." part.
	 */
	public static final String ACITON_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75589.PlaylistManager.";

	public static final String ACTION_CANCEL = ACITON_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACITON_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACITON_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACITON_PREFIX + "action.SAVE";

    public static final String BROADCAST_PREFIX = ACITON_PREFIX + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String SHARED_PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75589.PlaylistManager";

	public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    

	/**
	 * Works out to 86,400,000 ms. It is used when a LOAD intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio75589_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// loadPlaylist checks age only when maxAge > 0, so this intent accepts a file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 to ignore max age
    	return intent;
    }
  
    /**
     * Reads the status that updateStatus persisted, so no running service instance is needed.
     * Returns UNKNOWN when there are no preferences or the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if ((sharedPrefs != null) && (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)))
    	{
    		status = PlaylistStatus.valueOf(sharedPrefs.getString(
    				SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD, a
     * successful EXPAND and setLoadedPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;  
    /**
     * The following fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;  
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Only a CANCEL intent in onStartCommand sets this. Once set on this instance, a finished LOAD
     * is reported as cancelled and EXPAND stops before building.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
  
    public Radio75589_PlaylistManager()
    {
        super("Radio75589_PlaylistManager");
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }	
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    }	
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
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
		// playlistFile holds the saving loader during a save. Skipping it here lets a running save
		// finish, while a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/*
     * LOAD reads a playlist from a file, EXPAND builds the items of the loaded
     * playlist from string array resources (optionally saving it afterwards),
     * and SAVE writes the loaded playlist to a file.
     */    
    
	@Override  
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    	{
    		return;
    	}    
        
    	String action = intent.getAction();
        
    	if (ACTION_LOAD.equals(action))
    	{
    		updateStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Falls back to the 24-hour default when the extra is missing.
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		
    		if ((filename == null) || "".equals(filename))
    		{
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		Playlist playlist = loadPlaylist(filename, maxAge);        
    		        
    		// Checked after loading finishes, so a cancel that arrives mid-load gives
    		// CANCELLED_LOADING and leaves loadedPlaylist unchanged, even if a playlist was
    		// returned.
    		if (cancelled || 
    				(playlistFile != null && playlistFile.isCancelled()) || 
    				(playlistBuilder != null && playlistBuilder.isCancelled()))
            {
            	updateStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
    		
    		if (playlist != null)
    		{
    			if (playlist != null)
    			{
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// This is the only place LOAD replaces the shared playlist, and it happens
    				// only on a fresh, uncancelled result.
    				loadedPlaylist = playlist;
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}    		
    		}
    		else
    		{
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status here is the one loadPlaylist left behind, for example STALE for a
    			// file 30 hours old under the default age, or NOT_FOUND or ERROR_LOADING.
    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
    		}

    	}
    	else if (ACTION_EXPAND.equals(action))
    	{
    		updateStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = loadedPlaylist;
    		
    		if (playlist == null)
    		{
    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		String playlistId = playlist.id;
    		// Each resource id defaults to 0 when its extra is absent.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
    		// An empty filename turns saving off. A null filename still honours the flag, and
    		// savePlaylist then reports ERROR_SAVING.
    		boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
    				EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist playlistWithExpandedItems = null;

            if (cancelled)
            {
            	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
    		else if (playlist != null)
    		{
    			Resources resources = getResources();
    			
    			if (resources != null)
    			{
            		// The expander starts with only the id and name, so the other metadata is
            		// copied in below. It is stored in the field so onStartCommand and onDestroy
            		// can cancel it during expand.
            		playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            		
            		if (playlistBuilder != null)
            		{
            			String[] files = resources.getStringArray(filesResId); 
            			String[] titles = resources.getStringArray(titlesResId);
            			String[] descriptions = resources.getStringArray(descriptionsResId);
            			String[] trackTypes = resources.getStringArray(trackTypesResId);
            	        
            			playlistBuilder.description = playlist.description;
            			playlistBuilder.artwork = playlist.artwork;
            			playlistBuilder.category = playlist.category;
            			playlistBuilder.website = playlist.website;
            			playlistWithExpandedItems = playlistBuilder.expand(
            					files, titles, descriptions, trackTypes).build();
	            	}            						
    			}
    		}
    		
    		// A CANCEL handled on the main thread can call cancel() on the expander while expand
    		// runs. A cancelled result is discarded here before the status becomes EXPANDED.
    		if ((playlistBuilder != null) && playlistBuilder.isCancelled())
    		{
    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            	return;
    		}
    		else if (playlistWithExpandedItems != null)
    		{
                updateStatus(PlaylistStatus.EXPANDED);
                // This receives the expanded playlist, matching the shared loaded playlist.
                AudioService.onPlaylistExpanded(playlistWithExpandedItems);  
                
    			if (playlistWithExpandedItems != null)
    			{
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Replacing the shared playlist means a later SAVE writes the expanded items
    				// and not the originally loaded ones.
    				loadedPlaylist = playlistWithExpandedItems;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistWithExpandedItems.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    			
    			if (saveAfterExpanding)
    			{
    				// This runs on the same worker thread, so the status moves from EXPANDED to
    				// SAVING and then to SAVED or ERROR_SAVING before the next queued intent
    				// starts.
    				savePlaylist(playlistWithExpandedItems, filename);
    			}
    		}
    		else
    		{
    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    	}
    	else if (ACTION_SAVE.equals(action))
    	{
    		updateStatus(PlaylistStatus.SAVING);
    		// Saves whatever the shared field holds. If no playlist was loaded, savePlaylist
    		// reports ERROR_SAVING.
    		Playlist playlist = loadedPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
    	}
    	else if (ACTION_CANCEL.equals(action))
    	{
    		// Cancelling is handled in onStartCommand
    	}
    }
 
	/**
	 * This runs on the main thread when the intent arrives, before it waits in the queue, so a
	 * CANCEL reaches a load or expand that is already running. The intent is still passed to
	 * super, so it is later queued and reaches the empty CANCEL branch.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {    	
    	if (intent != null)
    	{    		
    		String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
            	
    			if (playlistFile != null)
            	{
            		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
    	    	
    			if (playlistBuilder != null)
            	{
            		playlistBuilder.cancel();
            	}

    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    public static String getActionPrefix()
    {
    	return ACITON_PREFIX;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	// The loader is kept in the field so a cancel from onStartCommand or onDestroy can mark it
    	// CANCELLED while load runs.
    	playlistFile = new Playlist.PlaylistLoader();
    	
    	if (playlistFile != null)
    	{
        	long difference;
        	
    		try
    		{
                // The time is taken before the load starts, so the time spent reading the file is
                // not counted in the age.
                long now = System.currentTimeMillis();                
                playlistFile.load(this, filename);
                                
                // A cancelled or failed load yields no playlist
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                	difference = now - playlistFile.timestamp;  
                     
                	// A timestamp in the future (negative difference) also counts as stale. For
                	// example, with maxAge 86,400,000 and a file written 90,000,000 ms before now,
                	// the status is STALE and the method returns null.
                	if ((maxAge > 0) && ((difference < 0) || (difference > maxAge)))
                	{
                		updateStatus(PlaylistStatus.STALE);
                    }
                	else
                	{
                		playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                	}
                }
                else if (playlistFile.hasFailed())
                {
                	// A loader that is cancelled but has not failed leaves the status at LOADING.
                	// The caller then reports that case as cancelled.
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                }
    		}
    		catch(FileNotFoundException e)
    		{
    			updateStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    	    	e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Without a playlist and a non-empty filename there is nothing to write, so the method
    	// reports ERROR_SAVING and keeps the current playlistFile.
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
		updateStatus(PlaylistStatus.SAVING);		
		// This replaces any loading loader in playlistFile. Because the status is SAVING,
		// onDestroy leaves this loader alone, though a CANCEL still marks it cancelled.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile != null)
		{
			try
			{
				playlistFile.save(this, filename);
				// SAVED and the broadcast happen only if save returns without an IOException.
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch(IOException e)
			{
		    	e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so readStatus
     * in another component sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status)
	{
    	this.status = status;
    	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (sharedPrefs != null)
    	{
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Every error broadcast carries the current status, which tells receivers which step
    	// failed or was cancelled. Filename and playlist id are added only when they are non-null.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null)
    	{
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
		if (playlistId != null)
    	{
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}
