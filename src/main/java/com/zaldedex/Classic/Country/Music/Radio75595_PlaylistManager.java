/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is handled straight away in onStartCommand on the main thread. Each step's status
 * is kept in the status field and also written to SharedPreferences under "STATUS", so the static
 * query methods can read it from any ContextWrapper without a service instance. The shared static
 * currentPlaylist links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it
 * to a file. Outcomes go out as local broadcasts built on the action prefix.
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

public class Radio75595_PlaylistManager extends IntentService {

	public Radio75595_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio75595_PlaylistManager");
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and reach
	 * whichever loader or expander the worker is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here clears it, so once set, every later LOAD, and every EXPAND with a current
	 * playlist, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Android runs onCreate before any intent arrives, so this is set before the first broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * It is static so the playlist outlives service instances and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Broadcasts read this in-memory copy, while setStatus also persists it for the static
	 * queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns null when the load is cancelled, stale or failed; each of these sets a status except
	 * cancellation, which leaves LOADING for the caller to resolve. A maxAge of 0 or less turns
	 * the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) { 
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(null == loader) {
			return playlist;
		}
		
		try {
			// The time is taken before reading the file, so time spent loading does not count
			// toward the age.
			long loadTime = System.currentTimeMillis();
			loader.load(this, filename);
			
			if(loader.isCancelled()) {
				return playlist;
			}
			
			if(loader.isCancelled()) {
				return playlist;
			}
			
			// a negative age (saved in the future) also counts as stale
			long dataAge = loadTime - loader.timestamp; 
			// Example: with maxAge 86,400,000 (one day), data saved 90,000,000 ms before loadTime
			// gives dataAge 90,000,000, which is above maxAge, so the status becomes STALE and
			// null is returned.
			if(maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told first; onHandleIntent sets currentPlaylist only afterwards, and
			// only if nothing was cancelled.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
		
	}

	/**
	 * Reads the preferences file named by the action prefix minus its trailing dot and returns
	 * UNKNOWN when no status has been stored. valueOf would throw on a name that is not a
	 * PlaylistStatus constant, but setStatus stores only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		final PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =  cw.getSharedPreferences(Radio75595_PlaylistManager.getActionPrefix().substring(0,Radio75595_PlaylistManager.getActionPrefix().length() - 1),Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				return PlaylistStatus.valueOf(prefs.getString("STATUS","UNKNOWN"));
			} else return result; 
		} else {
			return result;
		}
	}
	
	/**
	 * The trailing dot is stripped by getStatus and setStatus to form the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING. Otherwise the
	 * loader field is replaced by a saving loader, which onDestroy leaves alone while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {	
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastPlaylistSaved = new Intent();
					broadcastPlaylistSaved.setAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastPlaylistSaved.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastPlaylistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =  getSharedPreferences(Radio75595_PlaylistManager.getActionPrefix().substring(0,Radio75595_PlaylistManager.getActionPrefix().length() - 1),Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 skips the staleness check;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.LOAD",null,context,Radio75595_PlaylistManager.class);
		result.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",filename);
		result.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this, as each one here does. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcastError.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcastError.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastError);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work from any component whether or not the
	 * service is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return Radio75595_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio75595_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio75595_PlaylistManager.getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null) {

			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =  loadPlaylist(filename, maxAge);
					// The expander may still be one from an earlier EXPAND; if that one was
					// cancelled, this LOAD is also reported as cancelled.
					if(!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) { 
							Intent broadcastPlaylistLoaded = new Intent();
							broadcastPlaylistLoaded.setAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist= playlist;
							broadcastPlaylistLoaded.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
							broadcastPlaylistLoaded.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
						} else {
							Intent broadcastPlaylistNotLoaded = new Intent();
							broadcastPlaylistNotLoaded.setAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastPlaylistNotLoaded.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
							broadcastPlaylistNotLoaded.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND builds a new playlist from four string-array resources whose ids arrive
				// as extras, copying the id, name and metadata from the current playlist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Radio75595_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0; 
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
		
				if(playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Checking for cancellation before reading the resources avoids doing the work
					// at all once CANCEL has arrived.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else {	
					
						if(playlist != null) {
							Resources res = getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				
					// A cancel that arrives during expand wins over a built result.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						// The listener gets the expanded playlist, and
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcastPlaylistExpanded = new Intent();
							broadcastPlaylistExpanded.setAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here means a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastPlaylistExpanded.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
						}
						
						// The save runs after the EXPANDED broadcast, so the final persisted
						// status becomes SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so a LOAD or
					// setCurrentPlaylist must come first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and does all of the validation.
				savePlaylist(Radio75595_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));
			} else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.CANCEL".equals(action)) {			
				cancelRequested=true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		} 
		return super.onStartCommand(intent, flags, startId);
	}
}
