/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from string-array resources on top of the current one, and SAVE writes the current
 * playlist to a file. Each step records its PlaylistStatus in a field and in private shared
 * preferences, so other components can follow progress through the static query methods, and each
 * outcome is reported as a local broadcast. The static currentPlaylist passes work between steps:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand,
 * outside the queue, by setting a flag and cancelling whichever loader or expander is active.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldedex.Classic.Country.Music.Playlist.PlaylistExpander;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistLoader;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75579_PlaylistManager extends IntentService {
	
	/**
	 * This preferences file carries the last status across service instances; setStatus writes it
	 * and the static query methods read it, so the name and key must match in both.
	 */
	private final static String STATUS_SHARED_PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager";
	private final static String STATUS_SHARED_PREFERENCES_STATUS_KEY = "STATUS";
	
	/**
	 * The workers are volatile because onStartCommand and onDestroy cancel them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared in this class; LOAD checks it after loading and
	 * EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist; it holds the last loaded or expanded playlist, which EXPAND and SAVE
	 * take as input.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which runs only for a positive
	 * limit; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String sourceFile) {

			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.LOAD", null, context, Radio75579_PlaylistManager.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", sourceFile);
			intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
				
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; otherwise the stored text must be a
	 * PlaylistStatus name, which is what setStatus stores.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains(STATUS_SHARED_PREFERENCES_STATUS_KEY) == true)) {
				status = PlaylistStatus.valueOf(sp.getString(STATUS_SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status; 
	}
	
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request can
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Radio75579_PlaylistManager() {	
		super("Radio75579_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Set before any intent is handled, because every broadcast in this class goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {

		// A running save is left alone: savePlaylist puts its own PlaylistLoader in this field and
		// sets SAVING, so only a load in progress is cancelled here.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			((playlistLoader.isPending() == true) || (playlistLoader.isRunning() == true))) {
			
			playlistLoader.state = LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null) &&
			((playlistExpander.isPending() == true) || (playlistExpander.isRunning() == true))) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.LOAD".equals(action) == true) {
				
				Playlist playlist = null;
				// Set before the file name is checked, so the status reads LOADING even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				String sourceFile = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day (24*60*60*1000 = 86,400,000 ms)
				// count as stale; createLoadIntent passes 0 to accept any age.
				long maxAgeMillis = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);
				
				if ((sourceFile == null) || ("".equals(sourceFile) == true)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(sourceFile, null);
				}
				else {
					
					playlist = loadPlaylist(sourceFile, maxAgeMillis);
					
					// Cancellation is checked before the result, so a load that finished but was
					// cancelled is still reported as CANCELLED_LOADING and currentPlaylist stays
					// unchanged.
					if ((cancelled == true) ||
						((playlistLoader != null) && (playlistLoader.isCancelled() == true)) ||
						((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(sourceFile, null);
						
					}
					else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent broadcast = new Intent();
					         broadcast.setAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_LOADED");
					         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					         
					         // Stored before the broadcast goes out, so receivers can fetch the
					         // playlist with getCurrentPlaylist as soon as they see its id.
					         Radio75579_PlaylistManager.currentPlaylist = playlist;
					         
					         broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", sourceFile);
					         broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					         broadcastManager.sendBroadcast(broadcast);
						}
					}
					else if (playlist == null) {
						
						Intent broadcast = new Intent();
				         broadcast.setAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				         
				         // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
				         // or ERROR_LOADING, so receivers can tell why nothing was loaded.
				         broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
				         broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", sourceFile);
				         broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.EXPAND".equals(action) == true) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = Radio75579_PlaylistManager.currentPlaylist;
				String playlistId = null;
				int resourceFilesArrayId = 0;
				int titlesArrayId = 0;
				int descriptionsArrayId = 0;
				int trackTypesArrayId = 0;
				String sourceFile = null;
				boolean save = false;

				// Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one there is no playlist id to report.
				if (playlist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					
					return;
				}
				else {
					
					playlistId = playlist.id;
					// Each extra is the id of a string-array resource, and the four arrays are
					// passed to expand together.
					resourceFilesArrayId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesArrayId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsArrayId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesArrayId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					sourceFile = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
					
					// An empty file name turns saving off; a null one does not, so savePlaylist
					// then rejects it with ERROR_SAVING.
					if ("".equals(sourceFile) == false) {
						save = intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
				}
				
				Playlist expandedPlaylist = null;
				
				
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					
					Resources res = this.getResources();
					
					if (res != null) {
						
						// Kept in the field so that a CANCEL arriving on the main thread can stop
						// it mid-expansion.
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						
						if (playlistExpander != null) {
							
							String[] resourceFiles = res.getStringArray(resourceFilesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descriptions = res.getStringArray(descriptionsArrayId);
							String[] trackTypes = res.getStringArray(trackTypesArrayId);
							
							// The constructor takes only the id and name, so the remaining
							// metadata of the base playlist is copied here and carries over to the
							// expanded playlist.
							playlistExpander.author = playlist.author;
							playlistExpander.website = playlist.website;
							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							expandedPlaylist = playlistExpander.expand(resourceFiles, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				
				// As in LOAD, cancellation takes precedence over any result.
				if ((playlistExpander != null) && (playlistExpander.isCancelled() == true)) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					
				}
				else if (expandedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
						Intent broadcast = new Intent();
				         broadcast.setAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				         
				         // Replaces the loaded playlist, so a later SAVE writes the expanded one.
				         Radio75579_PlaylistManager.currentPlaylist = expandedPlaylist;
				         broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				         broadcastManager.sendBroadcast(broadcast);
					}
					
					// The save runs on the same worker thread after the broadcast, and the status
					// moves through SAVING to SAVED or ERROR_SAVING.
					if (save == true) {
						this.savePlaylist(expandedPlaylist, sourceFile);
					}
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.SAVE".equals(action) == true) {
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when the request is handled, not what it
				// held when the request was sent.
				savePlaylist(Radio75579_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.CANCEL".equals(action) == true) {}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so it can reach a load or expansion
			// that onHandleIntent is still running.
			if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.CANCEL".equals(action) == true) {
				
				this.cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stops the service; onDestroy then also cancels any pending or running worker.
				stopSelf();
			}
		}
	
		// The CANCEL intent is still handed to the superclass, and its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String sourceFile, long maxAgeMillis) {
		
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, sourceFile);
				
				// A cancelled load returns null without changing the status; the caller then sees
				// the cancel and sets CANCELLED_LOADING.
				if ((playlistLoader.isCancelled() == true) || (playlistLoader.hasFailed() == true) ) {
					if (playlistLoader.hasFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Example: with the one-day limit, a timestamp two days old gives an age of
				// 172,800,000 ms, which is over 86,400,000, so the result is STALE; a timestamp in
				// the future gives a negative age and is also STALE.
				long age = (now - playlistLoader.timestamp);
				
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					
					setStatus(PlaylistStatus.STALE);
					return (Playlist) null;
				}
				
				playlist = playlistLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is an IOException, so this catch must come first to report
				// a missing file apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String destinationFile) {
		
	
		if ((playlist == null) || (destinationFile == null) || ("".equals(destinationFile) == true)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(destinationFile, null);
		}
		else {
			
			this.setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader gives it the save method and also replaces the
			// field that onDestroy checks.
			this.playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null) {}
			else {
				
				try {
					
					// SAVED and its broadcast are reached only if save returns without throwing.
					playlistLoader.save(this, destinationFile);
					
					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			         
					broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", destinationFile);
					broadcastManager.sendBroadcast(broadcast);
			         
				} catch (IOException e) {
					e.printStackTrace();
					
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(destinationFile, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field that broadcasts report and persists it for the static query methods;
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				
				edit.putString(STATUS_SHARED_PREFERENCES_STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String sourceFile, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Every error carries the status that explains it, while the file name and playlist id are
        // added only when known.
        broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
        
        if (sourceFile != null) {
        	broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", sourceFile);
        }
        
        if (playlistId != null) {
        	broadcast.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
	}
}
