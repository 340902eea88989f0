/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value. That status is kept both
 * in a field and in shared preferences. onHandleIntent dispatches on the action. A load reads a
 * file through a Playlist.PlaylistLoader and applies an age check. An expand builds a new playlist
 * from the shared playlist plus four string-array resources. A save writes the shared playlist to
 * a file. Loaded and expanded playlists are kept in a static field so later expand or save
 * requests can use them, while cancel requests are acted on in onStartCommand on the main thread.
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

public class Radio75602_PlaylistManager extends IntentService 
{
	/**
	 * Also serves as the shared preferences file name that setStatus writes and readStatus reads,
	 * so both must keep using it.
	 */
	private static final String PACKAGE = "com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PREFIX = PACKAGE + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, applied when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	/**
	 * Static so the playlist stays reachable after this service instance stops, which lets a later
	 * EXPAND or SAVE intent find what an earlier LOAD produced.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request; the worker checks it after a load and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio75602_PlaylistManager() 
	{
		// The name is used for the IntentService worker thread.
		super("Radio75602_PlaylistManager");
	}

	/**
	 * Because max age is 0, loadPlaylist skips the age check, so a file built from this intent
	 * loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio75602_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 disables the age check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and the age check
	 * passed; otherwise it returns null with the reason in status. For example, with a max age of
	 * 86,400,000 and a file stamped 90,000,000 ms before now, the age exceeds the limit and the
	 * result is STALE. A cancelled load that did not fail leaves status as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask != null)
		{
			try
			{
				// Captured before the load, so the age is measured against the moment loading
				// began.
				long nowMillisecs = System.currentTimeMillis();                       
				fileTask.load(this, filename);
				
				if (fileTask.isCancelled() || fileTask.hasFailed())
				{
					// Loading was cancelled or failed, nothing to return
					if (fileTask.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long fileLastModifiedMillisecs = fileTask.timestamp;
					long ageMillisecs = nowMillisecs - fileLastModifiedMillisecs;
					
					// A negative age means the file's timestamp lies in the future, which is also
					// treated as STALE; a max age of 0 or less accepts any age.
					if ((maxAgeMillisecs > 0) &&
							((ageMillisecs < 0) || 
							(ageMillisecs > maxAgeMillisecs)))
					{
						// File is too old or too new, don't load it
						setStatus(PlaylistStatus.STALE);
					}	
					else
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified on the worker thread before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}            
			}
			catch (FileNotFoundException ex)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise never reach NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
		
	/**
	 * Gives UNKNOWN when nothing has been stored yet. A stored value must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
				
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
			
	/**
	 * Called after a successful load and after a successful expand, so the latest result replaces
	 * the previous one.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		Radio75602_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/**
	 * Null or empty input, or a failed write, ends as ERROR_SAVING with an error broadcast; SAVED
	 * is set only after save returns.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if ((playlist != null) && 
				(filename != null) && 
				!"".equals(filename))
		{
			// Persisting SAVING first lets isSavingOrExpanding report it. It also makes onDestroy
			// leave the loader running during the write.
			setStatus(PlaylistStatus.SAVING);
			
			// Initialize saving
			fileTask = new Playlist.PlaylistLoader(playlist);
			
			if (fileTask == null)
			{
				return;
			}

			try
			{		
				fileTask.save(this, filename);
				// Reached only when save returns without an IOException.
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);

			// Broadcast name of saved playlist
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The filename lets receivers match the broadcast to the save they asked for.
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast error to caller
			broadcastError(filename, null);			
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus called right afterwards sees the new value.
	 * Each status change is therefore a disk write on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
		
			if (editor != null)
			{
				editor.putString("STATUS", status.name());			
				editor.commit();
			}
		}
	}
	
	/**
	 * Every caller sets status just before calling, so the STATUS extra names the specific failure
	 * or cancellation.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getSharedPlaylist() 
	{
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so other components can query
	 * them through any ContextWrapper without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts stay within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while saving, so an unfinished write is not interrupted.
		if ((status != PlaylistStatus.SAVING) &&
				(fileTask != null) && 
				(fileTask.isRunning() || fileTask.isPending()))
		{
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expandTask != null) && 
				(expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}

		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent playlistIntent)
	{
		if (playlistIntent != null)
		{
			final String action = playlistIntent.getAction();
		
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so an empty name goes from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = playlistIntent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the one-day default; createLoadIntent always
				// sends 0.
				final long maxAgeMillisecs = playlistIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation is checked before the result. A cancel that arrives after the
					// file has loaded therefore still gives CANCELLED_LOADING, and the playlist is
					// not shared. expandTask may still hold a task from an earlier expand in this
					// instance.
					if (cancelled ||
							((fileTask != null) && fileTask.isCancelled()) ||
							((expandTask != null) && expandTask.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error to caller
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast the loaded playlist
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Radio75602_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers can
							// fetch it with getSharedPlaylist.
							setSharedPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{					
						// Broadcast that we could not load the playlist
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Radio75602_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist stored, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error to caller
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already shared by a load or setSharedPlaylist;
				// without one the request ends as ERROR_EXPANDING with neither filename nor id.
				Playlist sourcePlaylist = getSharedPlaylist();
				String playlistId = null;
				
				if (sourcePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					playlistId = sourcePlaylist.id;
					boolean saveAfterExpanding = false;

					// Each id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = playlistIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = playlistIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = playlistIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = playlistIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
					String saveFilename = playlistIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist later rejects it and ends as
					// ERROR_SAVING.
					if (!"".equals(saveFilename))
					{
						saveAfterExpanding = playlistIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Returns before any resources are read, so a cancel already received costs
					// nothing here.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error to caller
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
					
						if (resources != null)
						{
							// The expander is seeded with the source id and name; the remaining
							// metadata is copied onto its fields below.
							expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						
							if (expandTask != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								// Initialize the expand task
								
								expandTask.website = sourcePlaylist.website;
								expandTask.category = sourcePlaylist.category;
								expandTask.description = sourcePlaylist.description;
								expandTask.category = sourcePlaylist.category;
																								
								// Do the expanding
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A cancel from onStartCommand can interrupt the expand while it runs, so this
					// is checked before the result is used.
					if ((expandTask != null) && (expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error to caller
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is persisted before AudioService and receivers are told. If a
						// save follows, status moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Set the expanded playlist
						if (expandedPlaylist != null)
						{
							// Broadcast the expanded playlist
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared playlist, so
							// a later SAVE writes the expanded version.
							setSharedPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Should we save the newly expanded playlist?
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, saveFilename);
						}						
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error to caller
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error to caller
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A SAVE with no shared playlist reaches savePlaylist with null and ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getSharedPlaylist();
				String filename = playlistIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// NOTE: Cancel is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent playlistIntent, int flags, int startId)
	{
		if (playlistIntent != null)
		{
			final String action = playlistIntent.getAction(); 
						
			if (ACTION_CANCEL.equals(action)) 
			{
				// Note intent so it is ignored by the next LOAD operation
				cancelled = true;
								
				if (fileTask != null)
				{
					// Stop playlist loading on the main thread
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null)
				{
					// Stop playlist expanding on the main thread
					expandTask.cancel();
				}
				
				// Without a start id, stopSelf asks the system to stop the service even if other
				// requests are queued.
				stopSelf();
			}
		}

		// The superclass queues every intent for onHandleIntent, cancel intents included, where
		// CANCEL does nothing further.
		int returnValue = super.onStartCommand(playlistIntent, flags, startId);
		
		return returnValue;
	}
}
