/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It records each step's status in private SharedPreferences so other components can poll
 * it through the static readers, and it reports outcomes through local broadcasts. Load reads a
 * file and publishes the result as the static shared playlist. Expand builds a new playlist from
 * that shared one plus four string-array resources, optionally followed by a save. Save writes the
 * shared playlist to a file. Cancel requests are caught in onStartCommand on the main thread,
 * where they set flags and cancel the live loader or expander. onCreate must run first, because it
 * sets the broadcast manager that every result and error path sends through.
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
 * A service dedicated to load, expand and save playlists in the background.
 */
public class Radio75568_PlaylistManager extends IntentService {
	
	/* The local broadcast manager instance, obtained for the current context. */
	private LocalBroadcastManager broadcastManager;
	
	/* Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	
	/* Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	
	/* Whether this manager was cancelled before it completed its task. */
	private volatile boolean cancelled;
	
	/* The playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* The playlist, shared with other components. */
	private static Playlist sharedPlaylist;
	
	/* Prefix of the actions and broadcasts. */
	private static final String PREFIX = "com.zaldedex.Classic.Country.Music.Radio75568.PlaylistManager.";

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age check; an intent without that extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Radio75568_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(i);
	}
	
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * These extra keys are not built from PREFIX, so senders and receivers must use the constants
	 * rather than composing the key themselves.
	 */
	static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Carries a PlaylistStatus constant's name as a string, so receivers convert it back with
	 * valueOf.
	 */
	static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	
	/* Broadcasts. */
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/* Cached preferences. */
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75568.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/* Static status methods. */
	static PlaylistStatus readStatus(ContextWrapper con) {
		// Stays UNKNOWN until some instance has called setStatus; the stored name is turned back
		// into a constant with valueOf, which throws IllegalArgumentException for a name that
		// matches no constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return(result);
	}
	/**
	 * These read the persisted status rather than the instance field, so they answer from any
	 * component, even after the service has stopped, with the last status written.
	 */
	static boolean isExpanding(ContextWrapper con) { return readStatus(con) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus s = readStatus(con);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus s = readStatus(con);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/* Shared playlist static getters and setters. */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	/**
	 * The playlist is published by load and expand on the worker thread and read by expand and
	 * save, so a save writes whichever playlist was published last.
	 */
	static void setSharedPlaylist(Playlist pl) { sharedPlaylist = pl; }
	
	/**
	 * Playlist manager with name.
	 */
	public Radio75568_PlaylistManager() {
		super("Radio75568_PlaylistManager");
	}

	/**
	 * Loads a playlist from the given filename.
	 * 
	 * @param filename The playlist filename to be loaded.
	 * @param maxAgeMillis The max age for the playlist to be loaded. Zero or negative disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for a stale, failed, missing or cancelled load; the status set along the
		// way tells these cases apart.
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Reference time for the age check.
				
				long t0 = System.currentTimeMillis();

				// load reads the header, including the timestamp used below; getPlaylist is only called
				// if the loader was not cancelled or aborted meanwhile.
				loader.load(this, filename);
				
				// Only proceed if not halted.
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// If the playlist is stale (older than a particular amount of time) ...
					
					long dur = t0 - loader.timestamp;
					
					// For example, with maxAgeMillis at one day (86,400,000) and a file stamped
					// 90,000,000 ms before t0, dur exceeds the limit and the load is rejected. A
					// negative dur, meaning a timestamp later than now, is rejected too.
					if (maxAgeMillis > 0) {
						if (dur < 0 || dur > maxAgeMillis) {
							
							// ... this is a stale playlist, leave it immediately.
							
							setStatus(PlaylistStatus.STALE);
							return(null);
						}
					}
					
					// The playlist body is only built after the age check passes, and AudioService
					// is told of it before onHandleIntent broadcasts the load.
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(pl);
				} else if (!loader.isCancelled()) {
					// A cancelled loader leaves the status at LOADING here; onHandleIntent then
					// records CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException so that a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(pl);
	}
	
	/**
	 * Handles the load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			String filename;
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so pollers see activity
				// even for a request that fails immediately.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the age limit defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked first, so a cancel reports an error even if a playlist
				// was loaded. The expander check looks at whatever expander an earlier request on
				// this instance left behind, since the fields outlive each intent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				
				} else if (pl != null) {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so receivers
						// can fetch it with getSharedPlaylist.
						setSharedPlaylist(pl);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
				
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				
				return;
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String plId = null;
				boolean saveAfterExpanding = false;
				
				// Expanding works on the shared playlist, so a successful load must come first;
				// without one the request ends with ERROR_EXPANDING and no ids.
				Playlist source = getSharedPlaylist();
				Playlist pl;
				
				if (source != null) {
					
					plId = source.id;
					
					// Each id defaults to 0 when missing, and getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches, so senders must
					// supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. The save
					// flag is then honoured, and savePlaylist rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					
					} else if (source != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before expanding starts, so a
							// cancel arriving on the main thread can reach it; the source's id,
							// name and metadata are copied over.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander exp = expander;
								exp.description = source.description;
								exp.author = source.author;
								exp.category = source.category;
								exp.website = source.website;
								pl = exp.expand(files, titles, descriptions, trackTypes).build();
							} else
								pl = null;
						} else
							pl = null;
					} else
						pl = null;
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Only the expander's own cancelled state is tested here, not the cancelled flag.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
				
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(pl);
					
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist with the expanded one means a later
						// ACTION_SAVE writes the expanded version.
						setSharedPlaylist(pl);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// The save runs on the same worker thread right after the expanded broadcast,
					// so the status moves from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(pl, filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
				
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist or filename ends in ERROR_SAVING inside savePlaylist.
				Playlist pl = getSharedPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation already took effect in onStartCommand; by the time the queued
				// intent arrives here there is nothing left to do.
				return;
			}
		}
	}
	
	/**
	 * Saves a playlist into the given filename.
	 * 
	 * @param pl The playlist to be saved.
	 * @param filename The playlist local filename where to export it to.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Wrapping the playlist in a new loader replaces the field, so onStartCommand's cancel
		// targets the save, whereas onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets and saves the given playlist status.
	 * 
	 * @param newStatus The playlist's new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the persisted value are kept in step, and commit writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the error that occurred during some action.
	 * 
	 * @param filename The playlist filename, if any.
	 * @param plId The playlist id, if any.
	 */
	private void broadcastError(String filename, String plId) {
		// The broadcast reports the current status field, so callers set the status first; every
		// caller in this class does.
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (plId != null) i.putExtra(EXTRA_PLAYLIST_ID, plId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Obtains a broadcast manager for the current context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Interrupts any ongoing task and cleans up.
	 */
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so an ongoing save is not cancelled
		// here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// This cancels an expander that is still pending or running when the service is destroyed.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Interrupts any ongoing task.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be blocked in the worker, which is
		// how a cancel reaches a running task. The intent is still passed to super, so it is also
		// queued and later ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent,  flags, startId));
	}
}
