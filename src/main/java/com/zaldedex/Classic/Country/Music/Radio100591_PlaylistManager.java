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
 * A background task for loading, expanding and saving playlists.
 */
public class Radio100591_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
		= "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.ERROR";
	private static final String KEY_PREFIX = "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager";
	private static final String EXTRA_KEY_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.";

	public static final String KEY_AUDIO_TRACKS_FILES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	public static final String KEY_AUDIO_TRACKS_TITLES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	public static final String KEY_AUDIO_TRACKS_DESCRIPTIONS_RES_ID
		= EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String KEY_AUDIO_TRACKS_TRACK_TYPES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String KEY_LOAD_MAX_AGE_MILLISECS
		= EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String KEY_PLAYLIST_FILENAME
		= EXTRA_KEY_PREFIX + "extra.FILENAME";
	public static final String KEY_PLAYLIST_ID
		= EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	public static final String KEY_SAVE_AFTER_EXPANDING
		= EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String KEY_PLAYLIST_STATUS
		= EXTRA_KEY_PREFIX + "extra.STATUS";

	/**
	 * Example: 24 * 60 * 60 * 1000 = 86,400,000 ms; used when a load intent carries no maximum
	 * age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L;	// 24 hours

	/**
	 * Static so the playlist outlives each short-lived service instance; load and expand replace
	 * it, save reads it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	private	volatile Playlist.PlaylistLoader loader;
	private	volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio100591_PlaylistManager()
	{
		super("Radio100591_PlaylistManager");
	}

	/**
	 * Helper method to create an intent for loading a playlist.
	 * @param filename The filename to load the playlist from.
	 * @return Returns the intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100591_PlaylistManager.class);
		intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
		// Zero disables the age check; without this extra the load falls back to
		// DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra(KEY_LOAD_MAX_AGE_MILLISECS, 0L);	// No maximum age
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 * @param filename The filename to load the playlist from.
	 * @return Returns the loaded Playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				if ( (!loader.isCancelled()) && (!loader.hasFailed()) )
				{
					// Age is measured from the time taken just before loading, so a slow load does
					// not count against the file's age.
					long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// A maximum age of zero or less disables the age check; a timestamp in the
					// future (negative age) is treated as stale rather than fresh.
					if ( (maxAgeMillisecs <= 0L) || ( (ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs) ) )
					{
						playlist = loader.getPlaylist(this);
						// A file that is readable but too old yields STALE and a null playlist, so
						// the caller broadcasts PLAYLIST_NOT_LOADED rather than an error.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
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
	 * Helper method to get the status of the current playlist.
	 * @param context Caller's context.
	 * @return Returns the status of the current playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences rather than the instance field, so callers
		// outside the running service see the last recorded state.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ( (preferences != null) && (preferences.contains("STATUS")) )
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;

	}

	/**
	 * Get the common key prefix.
	 * @return Returns the common key prefix.
	 */
	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	/**
	 * Set the current playlist.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to a file.
	 * @param playlist Reference to the playlist to be saved.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or missing playlist skips straight to ERROR_SAVING and an error
		// broadcast.
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Return here so a successful save does not fall through to the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Helper method to record the given status into preferences.
	 * @param status The status to record into preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is mirrored to preferences so the static query helpers can read it; commit
		// writes synchronously on the worker thread.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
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

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status recorded just before this call, so setStatus must run first.
		intent.putExtra(KEY_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(KEY_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current playlist.
	 * @return Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Helper method to determine if we're currently expanding a playlist.
	 * @param context Caller's context.
	 * @return Returns true if currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to determine if we're currently loading/expanding a playlist.
	 * @param context Caller's context.
	 * @return Returns true if currently loading/expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Helper method to determine if we're currently saving/expanding a playlist.
	 * @param context Caller's context.
	 * @return Returns true if currently saving/expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Lifecycle method called after the object is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Lifecycle method called before the object is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Abort any active background operation
		if ( (status != PlaylistStatus.SAVING) &&
			(loader != null) && ( (loader.isPending()) || (loader.isRunning()) ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( (expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) )
			expander.cancel();

		// Call base handler
		super.onDestroy();
	}

	/**
	 * Executes the requested background action in this class.
	 * @param intent The action requested for this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
				// Without an explicit extra, playlists older than 24 hours are rejected as stale.
				final long maxAgeMillisecs = intent.getLongExtra(KEY_LOAD_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Check for invalid filename
				if ( (filename == null) || ("".equals(filename)) )
				{
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Try loading a playlist from the file
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Check if operation was cancelled
				if ( (cancelled) || ( (loader != null) && (loader.isCancelled())) ||
					( (expander != null) && (expander.isCancelled()) ) )
				{
					// Operation cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				// Did we succeed?
				else if (playlist != null)
				{
					// Notify that we loaded a playlist
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(KEY_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				// Not successful, notify with what we have
				else
				{
					// Notify by broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(KEY_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(KEY_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works from the playlist set by a previous load or setCurrentPlaylist;
				// with none, it fails with no id in the error.
				Playlist source = currentPlaylist;
				Playlist destination = null;
				boolean saveAfterExpanding = false;
				if (source != null)
				{
					playlistId = source.id;
					// A resource id of 0 here makes getStringArray throw, so all four ids must be
					// supplied.
					int trackFilesResId = intent.getIntExtra(KEY_AUDIO_TRACKS_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(KEY_AUDIO_TRACKS_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(KEY_AUDIO_TRACKS_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(KEY_AUDIO_TRACKS_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
					// A null filename still passes this test, in which case savePlaylist later
					// reports a save error.
					if ( (!"".equals(filename)) && (intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false)) )
						saveAfterExpanding = true;

					// Check if operation was cancelled
					if (cancelled)
					{
						// Operation cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(trackFilesResId);
								final String[] titles = res.getStringArray(trackTitlesResId);
								final String[] descriptions = res.getStringArray(trackDescriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.category = source.category;
								expander.category = source.category;
								expander.artwork = source.artwork;
								// The expander copies the source's metadata before adding the four
								// parallel arrays of tracks.
								destination = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check if expansion was cancelled
					if ( (expander != null) && (expander.isCancelled()) )
					{
						// Operation cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					// Did we succeed?
					else if (destination != null)
					{
						// Notify about playlist being expanded
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told about the expanded playlist, and the broadcast
						// carries the expanded one's id.
						AudioService.onPlaylistExpanded(destination);

						if (destination != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast so
							// receivers reading getCurrentPlaylist see it.
							currentPlaylist = destination;
							broadcastIntent.putExtra(KEY_PLAYLIST_ID, destination.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Should we also be saving?
						if (saveAfterExpanding)
						{
							// Try saving
							savePlaylist(destination, filename);
						}
					}

					// Expanding playlist failed
					else
					{
						// Notify by broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Notify by broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))			// Save the current playlist to a file.
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist source = currentPlaylist;
				final String filename = intent.getStringExtra(KEY_PLAYLIST_FILENAME);
				savePlaylist(source, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Handle our own commands
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel current play list operation
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which also cancels any pending loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
