/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, handling one
 * queued intent at a time and reporting each outcome as a local broadcast. Every stage records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can read progress through the static helpers without a service instance. The last loaded or
 * expanded playlist is held in a static field, and both expand and save act on it, so a successful
 * load must come first. Cancel commands arrive on the main thread through onStartCommand, which
 * flags the loader or expander the worker is using and stops the service.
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

public class Radio75606_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expansion, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are written by the worker thread in onHandleIntent and cancelled
	 * from the main thread in onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel command; checked after loading and before expansion begins.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last setStatus value so broadcastError and the not-loaded broadcast can report
	 * which stage the service reached.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_PREFIX = 
		"com.zaldedex.Classic.Country.Music.Radio75606."
		+ "PlaylistManager.";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX
		+ "broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX
		+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
		+ "action.EXPAND"; 
	private static final String ACTION_SAVE = ACTION_PREFIX
		+ "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX
		+ "action.CANCEL";
	
	// A playlist file name
	private static final String EXTRA_FILENAME = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
		
	/**
	 * When this extra is absent onHandleIntent uses one day; createLoadIntent sets it to 0, which
	 * turns off the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_STATUS =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	

	
	public Radio75606_PlaylistManager()
	{
		super("Radio75606_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, so loadPlaylist accepts a file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String pls)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio75606_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pls);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Loads the playlist from the given file.  If maxAge is greater than
	// zero, a playlist whose creation age exceeds maxAge milliseconds is
	// reported as stale and not returned.
	private Playlist loadPlaylist(String pls, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status;
		
		// Kept in the field rather than a local so a cancel command can flag this loader while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load(), so age is measured from the start of loading.
				// With timestamp 10,000, loadTime 70,000 and maxAge 60,000 the age is 60,000 and
				// the playlist is accepted; one more millisecond makes it STALE, as does a
				// negative age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, pls);
				// A cancelled loader sets no status here; onHandleIntent detects it through
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long creationAge = loadTime - loader.timestamp;
					if (maxAge <= 0 ||
					    (creationAge >= 0 && creationAge <= maxAge))
					{
						playlist = loader.getPlaylist(this);
		    			status = PlaylistStatus.FRESH;
		    			setStatus(status);
		    			// AudioService is notified before onHandleIntent stores the playlist and
		    			// broadcasts it.
		    			AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						status = PlaylistStatus.STALE;
		    			setStatus(status);
					}
				}
				else if (loader.hasFailed())
				{
					status = PlaylistStatus.ERROR_LOADING;
	    			setStatus(status);
				}
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
    			setStatus(status);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
    			setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context whether or not the service is
	 * running. Only setStatus writes the key, using name(), so the string maps back through
	 * valueOf; with no key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it to saveFile, ending in SAVED plus a saved
	 * broadcast, or ERROR_SAVING plus an error broadcast for a null playlist, a null or empty
	 * name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String saveFile)
	{
		if (playlist == null || saveFile == null || "".equals(saveFile))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFile, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel during saving flags the save loader,
			// while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, saveFile);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, saveFile);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFile, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Adds the current status, so callers must call setStatus before this to report the right
	 * stage; null file names and ids are simply left out.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			    || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			    || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onStartCommand or
		// onHandleIntent, and every broadcast depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not flagged, so a save in progress is not marked cancelled
		// by the service going away.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Cause termination of loading or saving operation.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Cause termination of expanding (creating) operation.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String pls = intent.getStringExtra(EXTRA_FILENAME);
				// Absent the extra, 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
				if (pls == null || "".equals(pls))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pls, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(pls, maxAge);
					// If loading or expanding was cancelled,
					// broadcast an error.
					if (cancelled
					    || (loader != null && loader.isCancelled())
					    || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pls, null);
					}
					else
					{
						// A null result covers stale, missing and failed loads; the not-loaded
						// broadcast carries the status set by loadPlaylist so receivers can tell
						// these apart, for example STALE for an old file.
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before broadcasting so receivers
								// calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								result.putExtra(EXTRA_FILENAME, pls);
								result.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(result);
							}
						}
						else
						{
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, pls);
		    				broadcastManager.sendBroadcast(result);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion builds a new playlist from the current one plus four string-array
				// resources named by id extras, then optionally saves it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				String expandedId = null;
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					expandedId = playlist.id;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only by the boolean extra and a file name other than "";
					// a null name passes this check and then ends in ERROR_SAVING inside
					// savePlaylist.
					final boolean saveAfterExpanding =
						(!"".equals(fileName)
						 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Checked before any resource work, so a cancel that arrived earlier skips
					// expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources res = this.getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
								if (expander != null)
								{
			    					String[] audioFiles = res.getStringArray(filesResId);
			    					String[] titles = res.getStringArray(titlesResId);
			    					String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Metadata is copied from the source playlist so the expanded
									// playlist keeps its website, category, name and default track
									// type.
									expander.website = playlist.website;
									expander.category =
										playlist.category;
									expander.name =
										playlist.name;
									expander.defaultTrackType = playlist.defaultTrackType;
			    					expanded = expander.expand(audioFiles,
										titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					// expand() may return after a cancel, so cancellation is checked before any
					// result is used.
					if (expander != null && expander.isCancelled())
					{
						// Expanding this playlist was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					}
					else if (expanded != null)
					{
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is told about the expanded playlist before
			    		// currentPlaylist is replaced with it.
			    		AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// read the expanded one.
							setCurrentPlaylist(expanded);
							result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			    			broadcastManager.sendBroadcast(result);
						}
						// Saving runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist was last loaded or expanded; if there is none,
				// savePlaylist records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFile);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here but cause onHandleIntent() to return.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each command arrives, so a cancel takes effect at once instead of
	 * waiting behind the intent the worker is handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// If loading the playlist, cancel it.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If expanding a loaded playlist, cancel it.
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which flags the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on to IntentService, where onHandleIntent receives it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
