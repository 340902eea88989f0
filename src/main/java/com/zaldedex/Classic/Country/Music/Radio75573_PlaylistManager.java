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
 * An {@link IntentService} for loading, saving and expanding a {@link Playlist}.
 */
public class Radio75573_PlaylistManager extends IntentService {    
	
    /**
     * Actions and broadcasts are matched by appending a verb such as LOAD, EXPAND, SAVE or CANCEL
     * to these prefixes, so senders and receivers must use the same strings.
     */
    private static final String ACTION_BASE = "com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.action.";
    private static final String BROADCAST_BASE = "com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.";

    /**
     * Return intent prefix for this service.
     * 
     * @return intent prefix
     */
    public static String getActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.";
    }
    
    /**
     * Static so it outlives any single service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
        
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new  {@link Radio75573_PlaylistManager}.
     */
    public Radio75573_PlaylistManager() {
        super("Radio75573_PlaylistManager");
    }
    
    /**
     * Creates an {@link Intent} to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // MAX_AGE is set to 0, which turns off the staleness check in loadPlaylist, so a file of
        // any age is accepted.
        Intent intent = new Intent(ACTION_BASE + "LOAD", null, context, Radio75573_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Loads a playlist from internal or external storage.
     * 
     * @param filename
     * @param maxAgeMillis
     * @return Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null when the loader fails or is cancelled, or when the file is stale, missing
    	// or unreadable; the status is set in each of those cases except cancellation.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    	    // The time is taken before loading, so the time spent reading does not count
	    	    // toward the file's age.
	    	    long startTime = System.currentTimeMillis();
	    		loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed()) {
	                // a failure is an error; a cancel is reported by the caller
	                if (!loader.isCancelled()) {
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } else {
	                // determine if file is too old
	                long fileAge = startTime - loader.timestamp;
	                // A negative age means the file is dated in the future, and that is treated as
	                // stale as well. For example, with maxAgeMillis 86400000 and an age of
	                // 90000000, the playlist is stale.
	                if (maxAgeMillis > 0 && 
	                    (fileAge < 0 || fileAge > maxAgeMillis)) {
	                    // stale playlist file
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                    // build the playlist
	                	playlist = loader.getPlaylist(this);
	                	// AudioService is notified only after the status becomes FRESH, so anyone
	                	// who reads the status during that notification sees FRESH.
	                	setStatus(PlaylistStatus.FRESH);
	                    // notify AudioService
	                    AudioService.onPlaylistLoaded(playlist);
	                }
	            }
	        } catch (FileNotFoundException e) {
	            // A missing file gets its own status, so callers can tell "no file yet" apart from
	            // a read error.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	return playlist;
    }
    
    /**
     * Returns the last status update.
     * 
     * @param context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// The value persisted by setStatus is read back, so the status can be queried from outside
    	// the service and across instances.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		// valueOf throws if the stored text is not an enum name, so every stored value must
    		// come from setStatus.
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	} 
    	return result;
    }
       
    /**
     * Sets current playlist so it is in sync with AudioService's playlist.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns current playlist, which is kept in sync with AudioService's playlist.
     * 
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Indicates whether {@link Playlist.PlaylistExpander} is running.
     * 
     * @param context
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
    	// The result is only as current as the last setStatus commit, and it is never a check of a
    	// live thread.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander} is running.
     * 
     * @param context
     * @return boolean
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether {@link Playlist.PlaylistLoader} is saving or {@link Playlist.PlaylistExpander} is running.
     * 
     * @param context
     * @return boolean
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }

    /**
     * Obtains the local broadcast manager.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
    /**
     * If not saving to file, set loader state to CANCELLED if it is running.
     * If expanding, cancel the expander.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish so that the file is not left half written; only loads
        // are cancelled here.
        if (status != PlaylistStatus.SAVING && 
            loader != null && 
           (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
           (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles supported actions:
     * 
     * LOAD:  Loads a playlist from internal or external storage.
     * 
     * EXPAND:  Expands the current playlist from string array resources.
     * 
     * SAVE:  Saves current playlist to file.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread. A null intent is
        // ignored.
        if (intent == null) { return; }
        final String action = intent.getAction();
        if ((ACTION_BASE + "LOAD").equals(action)) {
        	// LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
        	// read.
        	setStatus(PlaylistStatus.LOADING);
        	// get filename to load
        	String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
        	// get maximum age for file
        	long maxAgeMillis = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	// load from file        	
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        	// This check runs after the load because a CANCEL may have arrived while loadPlaylist
        	// was blocking.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
                return;
        	}
        	if (playlist != null) {
        		if (playlist != null) {
            		Intent notification = new Intent();
            		// set the action
            		notification.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
            		notification.addCategory(Intent.CATEGORY_DEFAULT);
            		// store in current playlist
            		currentPlaylist = playlist;
            		// attach file name
            		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
            		// attach playlist ID
            		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		// broadcast playlist
            		broadcaster.sendBroadcast(notification);
            	}
        	} else {
            	Intent notification = new Intent();
        		// set the action
        		notification.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
        		notification.addCategory(Intent.CATEGORY_DEFAULT);
        		// attach error status
        		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
        		// attach file name
        		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        		// broadcast unloaded playlist
                broadcaster.sendBroadcast(notification);
        	}
        } else if ((ACTION_BASE + "EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// current playlist
            Playlist playlist = currentPlaylist;
        	if (playlist != null) {
        		// cache playlist ID
                String playlistId = playlist.id;
                // get file name
        		String filename;
        		// look for string resources containing parallel arrays of URLs, names, descriptions...
            	int filesResId, namesResId, descriptionsResId, trackTypesResId;        	
            	// Each id defaults to 0 when its extra is missing, and getStringArray throws for
            	// 0, so callers must supply all four.
            	filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
            	namesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
            	descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		// reset playlist to null by default
        		Playlist expandedPlaylist = null;
        		// get filename to save playlist to if instructed to do so
            	filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
            	// save playlist to file after expanding?
            	boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError((String)null, playlist.id);
            		return;
        		} else {
        			if (playlist != null) {
            			Resources resources = getResources();
                		if (resources != null) {
                			// create an expander
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                			if (expander != null) {
                				// read string resources
                				String [] files = resources.getStringArray(filesResId);
                				String [] names = resources.getStringArray(namesResId);
                				String [] descriptions = resources.getStringArray(descriptionsResId);
                				String [] trackTypes = resources.getStringArray(trackTypesResId);
                				// pass in configuration information...
                		        expander.description = playlist.description;
                				expander.author = playlist.author;
                				expander.category = playlist.category;
                				expander.website = playlist.website;
                    			// build the expanded playlist
                    			expandedPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
                			}
                		}
            		}            		
        		}
        		// A CANCEL can stop the expander partway, so cancellation is checked before the
        		// result is used.
        		if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError((String)null, playlistId);
            		return;
        		}
        		if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// notify AudioService
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		// send notification
            		if (expandedPlaylist != null) {
                		Intent notification = new Intent();
                		// set the action
                		notification.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
                		notification.addCategory(Intent.CATEGORY_DEFAULT);
                		// store in current playlist
                		currentPlaylist = expandedPlaylist;
                		// attach playlist ID
                		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                		// broadcast playlist
                		broadcaster.sendBroadcast(notification);
                	}
            		if (saveAfterExpand) {
            			// Saving sets the status further, to SAVED or ERROR_SAVING, which replaces
            			// EXPANDED.
            			savePlaylist(expandedPlaylist, filename);
            		}
        		} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String)null, playlistId);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError((String)null, (String)null);
        		return;
        	}
        } else if ((ACTION_BASE + "SAVE").equals(action)) {
        	// save current playlist to file
            setStatus(PlaylistStatus.SAVING);
        	// If there is no current playlist or no filename, savePlaylist reports ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));
        } else if ((ACTION_BASE + "CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }
 
    /**
     *  Handles CANCEL by stopping the loader and expander and calling
     *  {@link #stopSelf()} before the intent is queued.
     *  
     *  {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // earlier work is still running on the worker thread.
        if (intent != null) {
        	final String action = intent.getAction();
            if ((ACTION_BASE + "CANCEL").equals(action)) {
                // The flag is never reset on this instance, so every later LOAD on it reports
                // CANCELLED_LOADING.
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // CANCEL still goes through super and gets queued, but onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Saves a playlist to file.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Nothing is written when the playlist or the filename is missing or empty.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;    		
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// A new loader replaces the field, so onDestroy and CANCEL act on the save, not on an
    	// earlier load.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null) {
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		// send notification
	    		Intent notification = new Intent();
	    		// set the action
	    		notification.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
	    		notification.addCategory(Intent.CATEGORY_DEFAULT);
	    		// attach filename
	    		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
	    		// broadcast playlist
	    		broadcaster.sendBroadcast(notification);
	        } catch (IOException e) {
	            e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	        }
    	}
    }
    
    /**
     * Save current status.
     * 
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The in-memory status is what broadcasts send; the persisted copy is what the static
    	// readers see.
    	this.status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		// commit writes synchronously, so static readers see the new status as soon as
        		// this returns.
        		editor.commit();
        	}	
    	}
    }

    /**
     * Send notification of an error condition
     * 
     * @param filename (optional) statuses related to loading/saving/cancelling
     * @param playlistID (optional) statuses related to expanding
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent notification = new Intent();
		// set the action
		notification.setAction(BROADCAST_BASE + "ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// attach error status
		notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
		// attach file name
		if (filename != null) {
			notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		}
		// attach playlist ID
		if (playlistID != null) {
			notification.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		// broadcast error
        broadcaster.sendBroadcast(notification);
    }
}
