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

/*
 * Handles loading, expanding and saving playlists by means of an IntentService.
 * 
 * While this service is running, listeners can receive broadcasts indicating status of playlist
 * operations. See the "public static final" constants below for the broadcasted actions and extras.
 */
public class Radio75587_PlaylistManager extends IntentService {
	/**
	 * Built by a static call rather than a literal; it must be initialised before the constants
	 * below, which concatenate it.
	 */
	static final String ACTION_PREFIX = getActionPrefix();

	public static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + 
		"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + 
		"broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Prefix without its trailing dot, so the status preferences file name follows the action
	 * prefix.
	 */
	private static final String SHARED_PREFS_FILE = ACTION_PREFIX.substring(0, 
		ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	/* The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;  // sends the status broadcasts to local listeners
	/**
	 * Replaced on each expand and cancelled from onStartCommand or onDestroy on another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value last written to shared preferences; broadcasts report this field as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio75587_PlaylistManager() {
		super("Radio75587_PlaylistManager");
	}
	
	/* Builds and returns an Intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio75587_PlaylistManager.ACTION_LOAD, null, context, 
			Radio75587_PlaylistManager.class);
		
		intent.putExtra(Radio75587_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept a file of any age; without the extra, onHandleIntent
		// defaults to one day.
		intent.putExtra(Radio75587_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		
		return intent;
	}
	
	/* Returns: the loaded playlist, or null if none was loaded (e.g. a playlist file doesn't
	 *          exist or is too old)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in a field so onDestroy and onStartCommand can mark it cancelled while readFile
		// runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The age is measured from before the read, so read time doesn't count against the
				// limit.
				final long START_TIME_MILLISECS = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled read returns null without changing the status, so the caller's
				// cancel check decides what is broadcast.
				if (loader.isCancelled())
				{}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// A negative age, meaning the file timestamp is in the future, is treated as
					// stale unless there is no age limit.
					final long AGE_MILLISECS = START_TIME_MILLISECS - loader.timestamp;
					
					// a maximum age of zero or less accepts any age
					if ((maxAgeMillisecs <= 0L) || 
					    ((AGE_MILLISECS >= 0) && (AGE_MILLISECS <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/* Returns a value indicating any past (during the service's lifetime) or current (if still in 
	 * progress) status of the worker thread.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so other components can query it through loadStatus
		// without binding to the service.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// Throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/* Prefix shared by the actions and broadcasts of this service. */
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75587.PlaylistManager.";
	}
	
	/* Allows the current playlist to be assigned to another playlist, without marking the assigned
	 * playlist as loaded/expanded/saved.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to the file and broadcasts BROADCAST_PLAYLIST_SAVED; a null playlist, an
	 * empty name or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is reused as the writer, which lets onDestroy see isWriting() on it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field and the preferences together so the in-service state and the stored state
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				// commit() is synchronous, so the status can be read right after this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before; callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/* Returns the current playlist.
	 * 
	 * @note  May return null; callers must always be prepared to receive null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* Indicates whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* Indicates whether a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/* Indicates whether a playlist is being saved or expanded.
	 */
	static boolean isLoadingOrSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* A running save is not cancelled.
		 */
		if (status == PlaylistStatus.SAVING) {}
		else {
			// Only loads are marked cancelled here; the check above lets a save finish.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		final Resources resources;
		
		if (intent == null) {}
		else {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent.
				long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				
				if ((FILENAME == null) || "".equals(FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					
					return;
				}
				
				/* Load the playlist.  If the service, the loader or the expander has been
				 * cancelled, don't broadcast that the playlist was loaded and don't set the
				 * current playlist to the loaded playlist.
				 */
				final Playlist loadedPlaylist = loadPlaylist(FILENAME, maxAgeMillisecs);
				// Checked after the load, so a cancel that arrives mid-read still blocks the
				// loaded broadcast and the update to currentPlaylist.
				boolean cancelled = this.cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled());
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
					
					return;
				}
				
				if (loadedPlaylist == null) {
					/* Tell listener that a playlist didn't load (e.g. because the stored
					 * playlist wasn't recent enough, wasn't found, or there was an I/O error).
					 */
					Intent loadingIntent = new Intent();
					loadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadingIntent.putExtra(EXTRA_STATUS, status.name());
					loadingIntent.putExtra(EXTRA_FILENAME, FILENAME);
					broadcaster.sendBroadcast(loadingIntent);
				}
				else {
					/* Tell listener that a playlist was loaded.
					 */
					if (loadedPlaylist != null) {
						Intent loadingIntent = new Intent();
						loadingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a load was neither cancelled nor null.
						currentPlaylist = loadedPlaylist;
						loadingIntent.putExtra(EXTRA_FILENAME, FILENAME);
						loadingIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(loadingIntent);
					}
				}
			}
			else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					final String EXPANDED_PLAYLIST_ID;
					final String FILENAME;
					Playlist playlistToExpand = null;
					Playlist expandedPlaylist = null;
					
					/* Expand the current playlist.
					 */
					playlistToExpand = currentPlaylist;
					
					// Expanding needs a loaded or assigned playlist first.
					if (playlistToExpand == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						
						return;
					}
					
					EXPANDED_PLAYLIST_ID = playlistToExpand.id;
					
					// Zero is not a valid resource id; if an extra is missing, getStringArray
					// throws Resources.NotFoundException.
					final int FILES_RES_ID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					FILENAME = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one doesn't and ends in
					// ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = ("".equals(FILENAME)) ? 
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, EXPANDED_PLAYLIST_ID);
						return;
					}
					else {
						if ((playlistToExpand == null) ||
							((resources = getResources()) == null)) {
						}
						else {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
								playlistToExpand.name);
						
							if (expander != null) {
								String[] files = resources.getStringArray(FILES_RES_ID);
								String[] titles = resources.getStringArray(TITLES_RES_ID);
								String[] descriptions = 
									resources.getStringArray(DESCRIPTIONS_RES_ID);
								String[] trackTypes = 
									resources.getStringArray(TRACK_TYPES_RES_ID);
								
								// copy the base playlist's various values to the matching Expander fields
								expander.name = playlistToExpand.name;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.website = playlistToExpand.website;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// A cancel during the build takes precedence over any result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, EXPANDED_PLAYLIST_ID);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent intentToSend = new Intent();
								intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before it is
								// saved.
								currentPlaylist = expandedPlaylist;
								intentToSend.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(intentToSend);
							}
							
							if (SAVE_AFTER_EXPANDING) {
								savePlaylist(expandedPlaylist, FILENAME);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, EXPANDED_PLAYLIST_ID);
						}
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again, or ERROR_SAVING if the filename is empty.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
				else if (ACTION_CANCEL.equals(action)) {
					/* Handled in onStartCommand().
					 */
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must act here on the main thread, because onHandleIntent runs queued intents one
		// at a time and would only see it after the running job.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
