/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array resources
 * with a PlaylistExpander and can go on to save it. SAVE writes the current playlist. The result
 * is kept in a static current playlist shared by all instances, and each state change is committed
 * to shared preferences so other components can poll it through the static status helpers. CANCEL
 * is acted on in onStartCommand on the main thread, which is why the loader, expander and flags
 * are volatile.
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

public class Radio100589_PlaylistManager extends IntentService {	
	/**
	 * Replaced by each load or save, and reached from the main thread by onStartCommand and
	 * onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and read when LOAD and EXPAND requests are handled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus, which broadcastError and the
	 * not-loaded broadcast put in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, so every broadcast helper needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public Radio100589_PlaylistManager() {
        super("Radio100589_PlaylistManager");
    }

    /** Gets an intent for starting the playlist manager to load a playlist by file name. */
    static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.LOAD",
								   null,
								   context,
								   Radio100589_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", file);
		// A max age of 0 turns off the staleness test in loadPlaylist; an intent without this
		// extra gets one day by default in onHandleIntent.
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /** Loads a playlist from the given file, unless the file is older than the permitted age. */
	private Playlist loadPlaylist(String file, long maxAgePermitted) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the file's age is measured from when the request
				// started.
				long timeNow = System.currentTimeMillis(); 
				loader.load(this, file);
				// Returns null. A failure sets ERROR_LOADING, and the caller reads the cancel
				// flags to pick CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or error during loading
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// For example, with the one-day default of 86,400,000 ms, a file stamped
				// 90,000,000 ms ago is STALE; a timestamp in the future gives a negative age and
				// is STALE as well.
				long fileAge = timeNow - loader.timestamp;
				if (maxAgePermitted > 0 && (fileAge < 0 || fileAge > maxAgePermitted)) {
					// File is too old, or its age is negative
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// The FRESH status and the AudioService notice happen only on this path; every
				// other path leaves the result null.
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper callerContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = callerContext.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a constant.
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Ends with a dot; the action and broadcast strings start with it, but the extra keys use a
	 * different prefix without the Radio100589 part.
	 */
	public static String getPackagePrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager."; 
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/** Saves a playlist to the given file. */
	private void savePlaylist(Playlist pl, String file) {		
    	if (pl != null && file != null && !"".equals(file)) {
    		setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy leaves it alone while status is SAVING, so
			// a write in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", file);
    			broadcastManager.sendBroadcast(intent);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(file, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper callerContext) {
		return readStatus(callerContext)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return status==PlaylistStatus.LOADING
			|| status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return status==PlaylistStatus.SAVING
			|| status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipping a save keeps a file that is being written from being cut short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            
    		if ("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.LOAD".equals(action)) {
				// Processes requests to load a playlist. Loads it, and broadcasts an intent giving the playlist's ID.
    			setStatus(PlaylistStatus.LOADING);
    			String file = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
    			// A LOAD intent without this extra allows files up to one day old.
    			long maxAgePermitted = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
    														DateUtils.DAY_IN_MILLIS);
    			if (file != null && !"".equals(file)) {
    				Playlist playlist = loadPlaylist(file, maxAgePermitted);
    				// Checked before the result, so any cancellation wins over whatever status
    				// loadPlaylist set. This includes an expander left cancelled by an earlier
    				// EXPAND.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					// Cancelled during loading
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(file, null);
    				} else if (playlist != null) {
						if (playlist != null) {
			    			Intent playlistIntent = new Intent();
			    			playlistIntent.setAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Set before broadcasting, so receivers that call getCurrentPlaylist
			    			// see the new playlist.
			    			currentPlaylist = playlist;
			    			playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", file);
			    			playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			broadcastManager.sendBroadcast(playlistIntent);
						}
    				} else {
				    	// Reached when no cancel is seen; the STATUS extra holds what loadPlaylist
				    	// left, such as NOT_FOUND, STALE or ERROR_LOADING.
				    	Intent errorIntent = new Intent();
				    	errorIntent.setAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	errorIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
				    	errorIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", file);
				    	broadcastManager.sendBroadcast(errorIntent);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(file, null);
    			}
            } else if ("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist current = currentPlaylist;
    			if (current != null) {
	    			String currentId = current.id;
	    			Playlist result = null;
	    			boolean save = false;
	    			
	    			// Get info about expansion
	    			int filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String saveFile = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
	    			// A null file name passes this test; savePlaylist then rejects it and reports
	    			// ERROR_SAVING.
	    			if (!"".equals(saveFile) &&
	    					intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
	    				save = true;
	    			}
	    			
	    			// Checked once before the work starts; a cancel during expanding is caught
	    			// after it through the expander.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, current.id);
	        			return;
	    			} else {
			    		// Expand it now!
		    			Resources res = getResources();
		    			if (res != null) {
			    			expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Copies the current playlist's metadata so the expanded playlist
                                // keeps it.
                                expander.expandMode = current.expandMode;
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
		    			}
	    			}
		    		
					// As with loading, a cancellation is reported even if expand produced a
					// result.
					if (expander != null && expander.isCancelled()) {
						// Cancelled during expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the playlist before currentPlaylist is replaced
						// and the broadcast goes out.
						AudioService.onPlaylistExpanded(result);
						
		    			if (result != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = result;
			    			broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", result.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			
						// Saving changes the status to SAVING and then to SAVED or ERROR_SAVING,
						// so EXPANDED does not stay as the persisted status.
						if (save) {
							savePlaylist(result, saveFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
    			} else {
    				// EXPAND needs a playlist already set by LOAD or setCurrentPlaylist.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            } else if ("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));
            } else if ("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.CANCEL".equals(action)) {
         		cancelled = true;
     			if (loader != null) {
         			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     			}
     			if (expander != null) {
         			expander.cancel();
     			}
            	// Stopping the service leads to onDestroy, which checks the loader and expander
            	// again.
            	stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
