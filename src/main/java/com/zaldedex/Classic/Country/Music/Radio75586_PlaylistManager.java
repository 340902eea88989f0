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
 * Task queue intent service for managing playlists.
 * 
 * <p>This service allows client activities to load, expand and save
 * playlists.</p>
 * 
 * <p>Processing of requests is by a worker thread that {@code Intent}
 * objects are queued to. This allows the client activities to return
 * quickly.</p>
 * 
 * <p>When request processing completes successfully or unsuccessfully,
 * broadcasts are sent using a local broadcast manager.</p>
 */
public class Radio75586_PlaylistManager extends IntentService {

	// v -Definitions

	/**
	 * Prefix for intent actions and broadcasts, also the name of the
	 * SharedPreferences file.
	 */
	private static final String TAG_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager";

	/** Prefix for intent extras. */
	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager";

	/** Action intent tag for loading a playlist from a file. */
	private static final String ACTION_LOAD_TAG = TAG_PREFIX + ".action." + "LOAD";
	
	/** Action intent tag for expanding a playlist. */
	private static final String ACTION_EXPAND_TAG = TAG_PREFIX + ".action." + "EXPAND";
	
	/** Action intent tag for saving a playlist to a file. */
	private static final String ACTION_SAVE_TAG = TAG_PREFIX + ".action." + "SAVE";
	
	/** Action intent tag for telling the service to stop running. */
	private static final String ACTION_CANCEL_TAG = TAG_PREFIX + ".action." + "CANCEL";

	/** Broadcast intent tag for reporting loading of a playlist from a file. */
	private static final String BROADCAST_LOAD_TAG = TAG_PREFIX + ".broadcast." + "PLAYLIST_LOADED";
	
	/** Broadcast intent tag for reporting failure to load a playlist. */
	private static final String BROADCAST_NOT_LOADED_TAG = TAG_PREFIX + ".broadcast." + "PLAYLIST_NOT_LOADED";
	
	/** Broadcast intent tag for reporting expanding of a playlist. */
	private static final String BROADCAST_EXPAND_TAG = TAG_PREFIX + ".broadcast." + "PLAYLIST_EXPANDED";
	
	/** Broadcast intent tag for reporting saving of a playlist to a file. */
	private static final String BROADCAST_SAVE_TAG = TAG_PREFIX + ".broadcast." + "PLAYLIST_SAVED";
	
	/** Broadcast intent tag for reporting an error while loading, expanding or saving. */
	private static final String BROADCAST_ERROR_TAG = TAG_PREFIX + ".broadcast." + "ERROR";

	/** Extra in the intent giving the filename for loading and saving playlists. */
	private static final String FILENAME_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "FILENAME";

	/** Extra in the intent giving the ID of a Playlist object. */
	private static final String PLAYLIST_ID_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "PLAYLIST_ID";

	/** Extra in the intent giving the status of the playlist manager for an error. */
	private static final String STATUS_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "STATUS";

	/** Extra in the intent giving the maximum age in milliseconds of a loaded playlist. */
	private static final String MAX_AGE_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "MAX_AGE_MILLISECS";

	/** Extra in the intent telling whether to save a playlist after expanding it. */
	private static final String SAVE_AFTER_EXPAND_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "SAVE_AFTER_EXPANDING";

	/** Extra in the intent giving the ID of the string array resource holding the file names. */
	private static final String FILES_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "FILES_RES_ID";

	/** Extra in the intent giving the ID of the string array resource holding the titles. */
	private static final String TITLES_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "TITLES_RES_ID";

	/** Extra in the intent giving the ID of the string array resource holding the descriptions. */
	private static final String DESCRIPTIONS_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "DESCRIPTIONS_RES_ID";

	/** Extra in the intent giving the ID of the string array resource holding the track types. */
	private static final String TRACK_TYPES_EXTRA_TAG = EXTRA_PREFIX + ".extra." + "TRACK_TYPES_RES_ID";
	
	/** Default length of time in milliseconds before a playlist is considered stale. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
	
	// ^ -Definitions
	// v -Members

	/** Ref to the helper which supports loading and saving of playlists. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Ref to the helper which supports expanding of playlists. */
	private volatile Playlist.PlaylistExpander expander;

	/** Playlist of the last successful load or expand, or the one set by a client. */
	private static Playlist currentPlaylist = null;
	
	/** Broadcaster for broadcasting results of actions. */
	private LocalBroadcastManager broadcaster;
	
	/** The current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Whether a shutdown request has been received by <code>onStartCommand()</code>. */
    private volatile boolean cancelled = false;

    // ^ -Members
	// v -Intent factory methods
    
	/**
	 * Creates a load intent for loading existing playlists.
	 * @param packageContext Context to use to get package info, such as from an activity.
	 * @param fileName File name of playlist file.
	 * @return Intent to be passed to {@code Radio75586_PlaylistManager}.
	 */
	static Intent buildLoadIntent(Context packageContext, String fileName) {
		// The action string selects the branch in onHandleIntent; an intent with no matching
		// action is dequeued and ignored.
		Intent intent = new Intent(ACTION_LOAD_TAG, null, packageContext, Radio75586_PlaylistManager.class);
		
		intent.putExtra(FILENAME_EXTRA_TAG, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built with
		// this intent loads however old it is. Without this extra the handler falls back to
		// DEFAULT_MAX_AGE_MILLISECS, 86,400,000 ms or one day.
		intent.putExtra(MAX_AGE_EXTRA_TAG, 0L);
		
		return intent;
	}
	
	// ^ -Intent factory methods
	// v -Methods
	
	/**
	 * Constructor which just passes the name of this class to the super class.
	 */
	public Radio75586_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Radio75586_PlaylistManager.class.getSimpleName());
	}
    
	/**
	 * Called by {@link #onHandleIntent(Intent)} when it's passed a load request.
	 * @param fileName Passed-in filename of playlist file.
	 * @param maxAgeMilliSecs Maximum age of the playlist; 0 or less for no limit.
	 * @return The loaded playlist, or null if it is stale or could not be loaded.
	 */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	// The loader is kept in a field so that onStartCommand and onDestroy, running on the main
    	// thread, can mark it cancelled while read() runs on the worker thread.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before read() so that the time spent reading doesn't count
				// towards the playlist's age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 2 days (172,800,000 ms) ago with the default one-day
					// limit gives an age above the limit, so it is STALE. A negative age means a
					// timestamp in the future, which is also treated as stale.
					long playlistAgeMilliSecs = currentTimeMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0
						&& (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only here does the method return a non-null playlist; a stale, cancelled
						// or failed read leaves it null.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so clients
				// can tell a first run apart from a bad file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		
		return playlist;
    }

	/**
	 * Returns the current PlaylistManager status stored in a SharedPreference.
	 * @param contextWrapper Context used to open the SharedPreferences file.
	 * @return The status stored under "{@code STATUS}" in the SharedPreferences
	 * file named by {@link #TAG_PREFIX}. If there's no preferences file or no
	 * such entry, returns {@code PlaylistStatus.UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status is written by setStatus with commit(), so another component reading here sees
		// the last state set on the worker thread.
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(TAG_PREFIX, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name isn't a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return the prefix of Intent TAGs strings.
	 * @return String prefix.
	 */
	static public String getActionPrefix() {
		return TAG_PREFIX + ".";
	}

	/**
	 * Sets the current playlist held by this service to the supplied Playlist.
	 * @param playlist Playlist to hold.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the supplied playlist to the given filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, null name or empty name skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
		
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVE_TAG);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA_TAG, fileName);
		    
				broadcaster.sendBroadcast(broadcastIntent);
				
				// Returning here keeps a successful save from also falling through to the error
				// status and broadcast below.
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The status is held both in the field, for broadcasts from this service, and in
	 * SharedPreferences, for the static readStatus checks made from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPref = getSharedPreferences(TAG_PREFIX, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() is synchronous, so the stored status is up to date before the next step
				// on the worker thread runs.
				editor.commit();
			}
		}
		
	}


	/**
	 * Broadcast local broadcast manager, notifying subscribers of error.
	 * @param fileName Filename for which to broadcast error report.
	 * @param playlistId ID of the playlist for which to broadcast error report.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_TAG);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with the error so receivers can tell which stage failed or
		// was cancelled.
		broadcastIntent.putExtra(STATUS_EXTRA_TAG, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA_TAG, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_TAG, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist held by this service.
	 * @return Playlist of the last successful load or expand, or the one set by a client.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the PlaylistManager is busy expanding something.
	 * @return True if the playlist manager is busy expanding something,
	 * else false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is busy loading or expanding
	 * something.
	 * @return True if the playlist manager is busy loading or expanding
	 * something, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is busy saving or expanding
	 * something.
	 * @return True if the playlist manager is busy saving or expanding
	 * something, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}


	// ^ -Methods
	// v -Overridden methods of class Service

	/**
	 * Overridden version of {@code Service}'s onCreate() method.
	 * Retrieves a ref to a local broadcast manager.
	 */
	@Override
    public void onCreate() {
		super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
    }
	

	/**
	 * Overridden version of {@code Service}'s onDestroy() method.
	 * Cancels a running load or expansion.
	 */
	@Override
    public void onDestroy() {
        // A save in progress is left to finish, so destroying the service doesn't cut a playlist
        // file short; only reads and writes outside SAVING are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
        }
	    super.onDestroy();
    }
	
	// ^ -Overridden methods of class Service
	// v -Overridden methods of class IntentService
	
	/**
	 * Override of IntentService's method, which handles each queued request.
	 * This method is executed on a worker thread.
	 * @param intent The value passed to {@code startService(Intent)}.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_TAG.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String fileName= intent.getStringExtra(FILENAME_EXTRA_TAG);
	        	long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_EXTRA_TAG, DEFAULT_MAX_AGE_MILLISECS);
	        	if (fileName != null && !"".equals(fileName)) {
	        		Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
	        		// The result is broadcast only if no cancel arrived during loading. Otherwise
	        		// it is reported as CANCELLED_LOADING, and currentPlaylist keeps its old
	        		// value.
	        		if (cancelled == false
	        			&& (loader == null || !loader.isCancelled())
	        			&& (expander == null || !expander.isCancelled())) {
	        			if (playlist != null) {
	        				if (playlist != null) {
	        		
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(BROADCAST_LOAD_TAG);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// currentPlaylist is replaced only on a successful, uncancelled
		        				// load.
		        				currentPlaylist = playlist;
		        				broadcastIntent.putExtra(FILENAME_EXTRA_TAG, fileName);
		        				broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_TAG, playlist.id);
		        		    
		        				broadcaster.sendBroadcast(broadcastIntent);
	        				}
	        			} else {
		        			// A null playlist here means stale, not found or a read error. The
		        			// status extra says which one.
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_NOT_LOADED_TAG);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		    // At this point status still holds the value that loadPlaylist set.
		        		    broadcastIntent.putExtra(STATUS_EXTRA_TAG, status.name());
		        			broadcastIntent.putExtra(FILENAME_EXTRA_TAG, fileName);
		        		    
		        			broadcaster.sendBroadcast(broadcastIntent);
		        			
	        			}
	        		} else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(fileName, null);
	        		}
	            } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
	        	}
            } else if (ACTION_EXPAND_TAG.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion works on the playlist already held from a load or from
	        	// setCurrentPlaylist; with none held it ends in ERROR_EXPANDING.
	        	Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
		        	String playlistID = playlist.id;
		            // Missing resource IDs default to 0, and getStringArray throws
		            // Resources.NotFoundException for ID 0.
		            int fileResID = intent.getIntExtra(FILES_EXTRA_TAG, 0);
		            int titlesResID = intent.getIntExtra(TITLES_EXTRA_TAG, 0);
		            int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_EXTRA_TAG, 0);
		            int trackTypesResID = intent.getIntExtra(TRACK_TYPES_EXTRA_TAG, 0);
		        	String fileName = intent.getStringExtra(FILENAME_EXTRA_TAG);
		        	boolean saveIt = false;
					// A null file name gets through this check, and savePlaylist later rejects it
					// as an error.
					if (!"".equals(fileName)) {
						saveIt = intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA_TAG, false);
					}
					
					if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			
						return;
		            } else if (playlist != null) {
			        	Resources res = getResources();
		            	if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileResIDs = res.getStringArray(fileResID);
								String[] titlesResIDs = res.getStringArray(titlesResID);
								String[] descriptionsResIDs = res.getStringArray(descriptionsResID);
								String[] trackTypesResIDs = res.getStringArray(trackTypesResID);
				        		// The expander takes over the source playlist's description, author,
				        		// category and website.
				        		expander.description = playlist.description;
				        		expander.author = playlist.author;
				        		expander.category = playlist.category;
				        		expander.website = playlist.website;
				        		playlist = expander.expand(
				    				fileResIDs,
				    				titlesResIDs,
				    				descriptionsResIDs,
				    				trackTypesResIDs).build();
							} else {
								playlist = null;
							}
		            	} else {
		            		playlist = null;
		            	}
					}
					// A cancel during expand() takes priority over any result, so a partly
					// expanded playlist is never published or saved.
					if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
	        			
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
			        		
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPAND_TAG);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_TAG, playlist.id);
				    
							broadcaster.sendBroadcast(broadcastIntent);
						}
		        		
						if (saveIt) {
		        			// The save runs only after the expanded broadcast, so it ends with
		        			// SAVED or ERROR_SAVING as the stored status.
		        			savePlaylist(playlist, fileName);
		                }
				    } else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistID);
	            	
		        	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	        	}
            } else if (ACTION_SAVE_TAG.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist playlist = currentPlaylist;
	        	// savePlaylist sets ERROR_SAVING if no playlist is held or no file name is given.
	        	savePlaylist(playlist, intent.getStringExtra(FILENAME_EXTRA_TAG));
            } else if (ACTION_CANCEL_TAG.equals(action)) {
	        	// Cancelling is handled in onStartCommand().
            }
        }
    }
	
    /**
     * Handles a cancel request at once, before passing every request
     * on to be queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before queueing, so a cancel takes effect at once instead
    	// of waiting behind queued requests.
    	if (intent != null && ACTION_CANCEL_TAG.equals(intent.getAction())) {
    		// The flag is never reset, so once cancelled this service instance reports every later
    		// load and expand as cancelled.
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
        		expander.cancel();
    		}
            stopSelf();
    	}
        // Cancel intents are still queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    // ^ -Overridden methods of class IntentService
}
