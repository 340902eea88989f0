/*
 * Background service that loads a playlist from a file, expands it with track arrays read from
 * string-array resources, and saves it back, one request at a time on the IntentService worker
 * thread. onHandleIntent dispatches each request by action to loadPlaylist, savePlaylist or the
 * inline expand branch, and results go out as local broadcasts whose extras carry the filename,
 * playlist id or status. The working playlist lives in the static currentPlaylist, so a LOAD must
 * fill it before EXPAND or SAVE have anything to work on, and callers read it through
 * getSharedPlaylist(). Every status change is also committed to shared preferences, which lets the
 * static readStatus helpers answer from any context without a live service. CANCEL is handled on
 * the main thread in onStartCommand so it can reach work that is already running.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75600_PlaylistManager extends IntentService
{
    /**
     * Shared prefix of every action and broadcast name; getActionPrefix() exposes it.
     */
    private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.";
    /**
     * Preferences file that holds the last status under the key "STATUS".
     */
    private static final String SHARED_PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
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
     * Static, so the playlist outlives each service instance and is reachable through the static
     * getSharedPlaylist() and setSharedPlaylist().
     */
    private static Playlist currentPlaylist = null;
    /**
     * Broadcasts stay inside this process; it is assigned in onCreate, which runs before any
     * intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loading and saving; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;

    public Radio75600_PlaylistManager()
    {
        // IntentService gives this name to its worker thread.
        super("Radio75600_PlaylistManager");
    }
    
    /**
     * Returns an intent to start this service with action LOAD and a specified playlist filename
     * Upon successfully loading a playlist, a Broadcast will be sent with the action BROADCAST_PLAYLIST_LOADED, 
     * and the loaded playlist will be stored in currentPlaylist and can be retrieved by calling getSharedPlaylist()
     * @param context  The context
     * @param filename  The filename
     * @return A new intent object that should be used with {@link Context#startService(android.content.Intent)}
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	// The action string equals ACTION_LOAD.
    	Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.action.LOAD", null, context, Radio75600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }
    
    // load a playlist (accessed via an intent from onHandleIntent)
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
    	currentLoader = new Playlist.PlaylistLoader();
    	if (currentLoader != null)
    	{
	    	try
	    	{
	    		// Captured before load() runs, so the age is measured from the start of the
	    		// request.
	    		long now = System.currentTimeMillis();
	    		currentLoader.load(this, filename);
	    		// Returns null; a failure sets ERROR_LOADING for the NOT_LOADED broadcast, and a
	    		// cancel is left to the caller's cancel check.
	    		if (currentLoader.isCancelled() || currentLoader.hasFailed())
	    		{
	    			if (!currentLoader.isCancelled())
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			return (playlist);
	    		}
	    		long ageMillisecs = now - currentLoader.timestamp;
	    		// A max age of 0 or less skips the check, and a negative age (a timestamp later
	    		// than now) counts as stale. Example: with a max of 86,400,000 ms (24 h), a
	    		// timestamp 90,000,000 ms old gives STALE and null.
	    		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
	    		{
	    			setStatus(PlaylistStatus.STALE);
	    			return(null);
	    		}
	    		playlist = currentLoader.getPlaylist(this);
	    		
	    		setStatus(PlaylistStatus.FRESH);
	    		
                // Called only on success; an IOException thrown by getPlaylist skips both this
                // call and FRESH.
                AudioService.onPlaylistLoaded(playlist);
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
	    		// must come before the one for its superclass IOException.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return (playlist);
    }
    
    /**
     * Returns the last recorded status of the PlaylistManager service
     * @param contextWrapper The context
     * @return The last recorded status of the PlaylistManager service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
        	// With no stored STATUS, UNKNOWN is returned.
        	if (sharedPrefs.contains("STATUS"))
    		{
        		String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			// setStatus stores name(), which valueOf maps back to the constant; a string that
    			// is not a constant name would make valueOf throw IllegalArgumentException.
    			status = PlaylistStatus.valueOf(statusString);
    		}
        }
        
        return (status);
    }

    /**
     * Returns the ACTION_PREFIX string
     * @return The ACTION_PREFIX string
     */
    public static String getActionPrefix()
    {
    	return (ACTION_PREFIX);
    }

    static void setSharedPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    // save a playlist
    private void savePlaylist(Playlist playlist, String filename)
    {        
        // Null or empty input fails before currentLoader is replaced, and the error broadcast
        // carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
    	
    	setStatus(PlaylistStatus.SAVING);
        
        // save playlist
        currentLoader = new Playlist.PlaylistLoader(playlist);
        if (currentLoader == null)
        	return;
        try
        {
        	currentLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // send a broadcast
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	    broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);

        }
    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	// save status to preferences
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The status extra carries the current status, so the failure must be set with setStatus
     * first, as each caller here does.
     */
    private void broadcastError(String filename, String currentPlaylistId)
    {
        // send a broadcast
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
	    broadcastManager.sendBroadcast(broadcastIntent);
    }
    		
    static Playlist getSharedPlaylist()
    {
    	return (currentPlaylist);
    }
    
    /**
     * These helpers read the persisted status, so they work without a running service and reflect
     * only the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is not cancelled when the service is destroyed; a pending or running
    	// load or expansion is.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if (currentLoader != null && (currentLoader.isRunning() || currentLoader.isPending()))
	    		currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (currentExpander != null && (currentExpander.isRunning() || currentExpander.isPending()))
    		currentExpander.cancel();
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Intents arrive one at a time on the worker thread, so LOAD, EXPAND and SAVE never
            // overlap within this service.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86,400,000 ms (24 h); createLoadIntent passes 0,
                // which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else
                {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	// A cancel takes precedence over any result, so even a loaded playlist is
	            	// discarded.
	            	if (cancelled || (currentLoader != null && currentLoader.isCancelled()) || (currentExpander != null && currentExpander.isCancelled()))
	            	{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	            	else if (playlist != null)
	            	{
	            		if (playlist != null)
	            		{
		        	        // send a broadcast
		                    final Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Stored before the broadcast is sent so receivers calling
		                    // getSharedPlaylist() see this playlist.
		                    currentPlaylist = playlist;
		        	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	        broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	}
	            	else
	            	{
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		        broadcastManager.sendBroadcast(broadcastIntent);
	            	}
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion reads the static currentPlaylist; if it is null, ERROR_EXPANDING is
                // broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);
	            Playlist unexpandedPlaylist = currentPlaylist;
	            Playlist expandedPlaylist = null;
	            if (unexpandedPlaylist != null)
	            {
	                boolean saveAfterExpanding = false;

	                final String currentPlaylistId = unexpandedPlaylist.id;
	            	// All four resource ids are needed: they default to 0, and getStringArray
	            	// throws Resources.NotFoundException for an id that does not exist.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename also passes this test, so the save flag is read and
	                // savePlaylist then reports ERROR_SAVING.
	                if (!"".equals(filename))
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // A cancel received before this point ends the request before any resource is
	                // read.
	                if (cancelled)
	                {
	                	expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, unexpandedPlaylist.id);
		            	return;
	                }
	                else if (unexpandedPlaylist != null)
	                {
	                	final Resources resources = getResources();
	                	if (resources != null)
	                	{
	                		// The expander takes only id and name, so the remaining properties are
	                		// copied across below.
	                		currentExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
			                if (currentExpander != null)
	    	            	{
	                			// get resources
	                			String[] filesArray = null;
	    	            		String[] titlesArray = null;
	    	            		String[] descriptionsArray = null;
	    	            		String[] trackTypesArray = null;
	    	            		filesArray = resources.getStringArray(filesResId);
	    	            		titlesArray = resources.getStringArray(titlesResId);
	    	            		descriptionsArray = resources.getStringArray(descriptionsResId);
	    	            		trackTypesArray = resources.getStringArray(trackTypesResId);
	    	            		
			                	// set properties from the unexpanded playlist
			                	currentExpander.description = unexpandedPlaylist.description;
		                		currentExpander.artwork = unexpandedPlaylist.artwork;
		                		currentExpander.author = unexpandedPlaylist.author;
		                		currentExpander.category = unexpandedPlaylist.category;
			                	
								// initialize the arrays from the resources and expand the playlist
								expandedPlaylist = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			            	}
	                	}
	                }
	            	// A cancel during expand() takes precedence over its result.
	            	if (currentExpander != null && currentExpander.isCancelled())
	            	{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
		            	return;
	            	}
	            	else if (expandedPlaylist != null)
	            	{
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                		if (expandedPlaylist != null)
                		{
		        	        // send a broadcast
		                    final Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the unexpanded one before the
		                    // broadcast, so getSharedPlaylist() and later EXPAND or SAVE requests
		                    // see it.
		                    currentPlaylist = expandedPlaylist;
		        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        	        broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		if (saveAfterExpanding)
                		{
                			// Saving runs after the EXPANDED broadcast on the same worker thread
                			// and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                			savePlaylist(expandedPlaylist, filename);
                		}
	            	}
	            	else
	            	{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentPlaylistId);
	            	}
	            }
	            else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, expanded or not; a null playlist ends in
                // ERROR_SAVING.
                final Playlist unexpandedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        savePlaylist(unexpandedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// do nothing
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
            final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches the loader and expander while the worker thread is still busy, and
			// stopSelf() then asks the service to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	        	if (currentLoader != null)
	        		currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (currentExpander != null)
	        		currentExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return (super.onStartCommand(intent, flags, startId));
	}
	
}
