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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * recording progress in a persisted status and reporting results as local broadcasts.
 */
public class Radio75574_PlaylistManager extends IntentService {   

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.LOAD", null, context, Radio75574_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a load started through this intent
		// accepts a file of any age.
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from the named file and hand it to the AudioService.
	 * <p><b>WARNING:</b> This should be called in a BACKGROUND THREAD, or your UI may appear sluggish. 
	 * 
	 * @param filename name of the playlist file to load
	 * @param maxAgeMillisecs how old the playlist file is allowed to be. Set to 0 (or less) to accept a file of any age
	 * @return playlist object, or null if it could not be loaded (within the required age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		Playlist playlist = null;
		
		// Start a new loader (replacing any previous one)...		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
		
			try {
				// Record current system time (used later to compare against the file's retrieval time)...
				long now = System.currentTimeMillis();
				// Load the file...
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Only go on if loading was neither cancelled nor failed...
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Load okay: determine its age...
					long ageMillisecs = now - playlistLoader.timestamp;
					
					// With a positive limit, a file retrieved "in the future" (negative age, e.g.
					// after the clock moved back) counts as stale just like one older than the
					// limit.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						// Don't parse the playlist if it is too old or its age is negative...
						setStatus(PlaylistStatus.STALE);						
					else {
						// Parse the file's contents...
						playlist = playlistLoader.getPlaylist(this);
						// Status becomes FRESH before the playlist reaches the AudioService, so
						// anything reading the status during that hand-off already sees the load
						// as finished.
						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the AudioService...
						AudioService.onPlaylistLoaded(playlist);
					}
				} 			
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so callers can tell it apart from a read
				// error; in both cases the method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // try..catch
			
		} // file != null	
		
		return playlist;
	}
	
	/**
	 * Save specified playlist to the named file and broadcast the result.
	 * <p><b>WARNING:</b> This should be called in a BACKGROUND THREAD, or your UI may appear sluggish.
	 *  
	 * @param playlist Playlist object to be saved
	 * @param filename name of the playlist file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Start a new loader for the playlist (replacing any previous one)...
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast an intent to all registered receivers saying that we've finished saving the playlist...
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				// Returning here keeps the success path from reaching the error status and error
				// broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();				
			} // try..catch
			
		} // playlist != null
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast an intent to all registered receivers saying that we couldn't save the playlist...
		broadcastError(filename, null);
		
	} // savePlaylist 
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		
		// Persist the status so that it can be read from outside the service (see readStatus)...
		SharedPreferences preferences = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	} // setStatus
	
	/**
	 * The STATUS extra holds whatever status was set last, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		this.broadcaster.sendBroadcast(broadcastIntent);
	} // broadcastError
	
	/**
	 * With no stored value the result is UNKNOWN; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = ctx.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	} // readStatus
	
	/**
	 * Is the current playlist being expanded?
	 * 
	 * @param ctx ContextWrapper on which to read status flag
	 * @return true if playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = Radio75574_PlaylistManager.readStatus(ctx);
		return playlistStatus == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	/**
	 * Is the current playlist being loaded or expanded?
	 *
	 * @param ctx ContextWrapper on which to read status flag
	 * @return true if playlist is loading/expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = Radio75574_PlaylistManager.readStatus(ctx);   	
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding	

	/**
	 * Is the current playlist being saved or expanded?
	 *
	 * @param ctx ContextWrapper on which to read status flag
	 * @return true if playlist is saving/expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = Radio75574_PlaylistManager.readStatus(ctx);   	
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	} // isSavingOrExpanding		

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the current playlist outlives this service instance and is shared by every caller
	 * in the process.
	 */
	private static Playlist currentPlaylist;
	// Use local broadcast manager to advertise messages to fellow components in the same process...
	private LocalBroadcastManager broadcaster;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio75574_PlaylistManager.currentPlaylist = playlist;
	} // setCurrentPlaylist	

	public static String getPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.";
	}

	public Radio75574_PlaylistManager() {
		super("Radio75574_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
		
	} // onCreate
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left running so a save in progress is not cut short when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();

	} // onDestroy	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.LOAD".equals(action)) {
			
			// Load the playlist file...
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");					
			// Default age can be overridden by supplying a value of 0...
			final long maxAgeMillisecs = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);				
			// LOADING is set first, then replaced by ERROR_LOADING, so a reader never sees LOADING
			// remain after a bad request.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the file and parse the contents... 
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);					
			
			// Cancellation can arrive through onStartCommand on another thread while the load
			// runs, so it is checked after loading and takes priority over the load result.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} // cancelled...
			
			if (playlist == null)
				// loadPlaylist will have set status... 
				// Broadcast an intent to all registered receivers saying that we couldn't load the playlist...
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
					return;
				}

			if (playlist != null) {

				// Make this new playlist the current one...
				setCurrentPlaylist(playlist);

				// Broadcast an intent to all registered receivers saying that we loaded a playlist...
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				this.broadcaster.sendBroadcast(broadcastIntent);      	
				return;	
			}	
			
		} else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// Expand the playlist with the tracks listed in the given resource arrays...
			Playlist playlist = null;
			
			// Retrieve Playlist object to expand (the one currently loaded) ...
			Playlist playlistToExpand = getCurrentPlaylist();
			// Expanding needs a loaded playlist; without one nothing is read from the intent.
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistToExpandId = (playlistToExpand != null) ? playlistToExpand.id : null; 
			
			// Check if the playlist file should be saved once the playlist has been expanded...
			boolean saveAfterExpanding = false;   		

			int filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
			// Saving after expansion needs both the flag and a filename that is not empty; a null
			// filename still passes here and is rejected later by savePlaylist.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpandId);
				return;
			} else if (playlistToExpand != null) {
				
				// Get our resources...
				Resources res = getResources();       

				if (res != null) {

					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (playlistExpander != null) {

						// A resource id left at its default of 0 is not a valid resource, so
						// getStringArray throws for it.
						String[] fileNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);          					

						// Copy the properties of the playlist being expanded...
						playlistExpander.name = playlistToExpand.name;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.website = playlistToExpand.website;

						playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();

					} // playlistExpander != null     			

				} // res != null				

			} // playlistToExpand != null    

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpandId);
				return;
			} // cancelled...
			
			if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				// The AudioService gets the expanded playlist, which also replaces the current
				// playlist below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
				
					// Broadcast an intent to all registered receivers saying that we expanded the playlist...
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);      		
					broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					// Make this new playlist the current one...
					setCurrentPlaylist(playlist);

					this.broadcaster.sendBroadcast(broadcastIntent);      	
					
				} // playlist != null

				// Save the expanded playlist...
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);

			} else 	{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast an intent to all registered receivers saying that we couldn't expand the playlist...
				broadcastError(null, playlistToExpandId);
			}						

		} else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.SAVE".equals(action)) {
			
			// Sets SAVING before any checks; savePlaylist then moves the status to SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlistToSave = getCurrentPlaylist();      	
			String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");

			savePlaylist(playlistToSave, filename);  // status...  

		} else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.CANCEL".equals(action)) {

			// Cancellation is handled in onStartCommand...

		} // action
		
	} // onHandleIntent	

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
	 * or expander at once instead of waiting behind the current job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Set the 'cancelled' flag and stop any running loader/expander...
			if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for the rest of this instance's life, so later LOAD and
				// EXPAND intents it handles are also reported as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand	
	
}
