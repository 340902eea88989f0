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
 * Loads, expands and saves playlists in the background.
 */

public class Radio75616_PlaylistManager extends IntentService
{
	// Local broadcasts
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	/**
	 * Action and broadcast names are built from getActionPrefix(), which must stay a static method
	 * returning a constant so these static initializers can call it before the class is fully set
	 * up.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_EXPANSION_ERROR = getActionPrefix()+"broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	/**
	 * Creates an intent that loads the given file, with no maximum age.
	 *
	 * @param context The context this Intent might be broadcast within
	 * @param filename The filename to load
	 * @return the intent ready to be used with Context#startService
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent;
		intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Radio75616_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; without this extra onHandleIntent would use
		// its one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private LocalBroadcastManager broadcaster;

	// The last loaded or expanded playlist.
	private static Playlist currentPlaylist;

	// Current status, also stored in SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a CANCEL action arrives.
	private volatile boolean cancelled;

	// Loader of the playlist currently being loaded or saved.
	private volatile Playlist.PlaylistLoader store;

	// Expander of the playlist currently being expanded.
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Constructs a new PlaylistManager.
	 */
	public Radio75616_PlaylistManager()
	{
		// Name is for debugging.
		super("Radio75616_PlaylistManager");
	}

	/**
	 * Loads the playlist from the file.
	 *
	 * @param filename Disk filename from which to load a new playlist
	 * @param maxAgeMillisecs Maximum number of milliseconds old the playlist
	 * may be, or 0 or less for no maximum age.
	 * @return the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist tempPlaylist;
		tempPlaylist = null;

		// Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
		// cancelled from another thread while load() runs.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				boolean wasStale;
				long millisecondsAgo;
				wasStale = false;

				long unixTimeMilliseconds;
				// The time is taken before loading, so a slow load does not count against the
				// playlist's age.
				unixTimeMilliseconds = System.currentTimeMillis();
				store.load(this, filename);

				// A cancelled or failed load leaves tempPlaylist null. A failure sets
				// ERROR_LOADING; a cancel is reported by the caller.
				if (!store.isCancelled()&&!store.hasFailed())
				{
					millisecondsAgo = unixTimeMilliseconds - store.timestamp;

					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAge 86400000 and a playlist saved 90000000 ms ago gives STALE.
					if ((maxAgeMillisecs > 0l)&&((millisecondsAgo < 0l)||(millisecondsAgo > maxAgeMillisecs)))
						wasStale = true;

					if (!wasStale)
					{
						tempPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only for fresh playlists; stale ones return null
						// and never reach it.
						AudioService.onPlaylistLoaded(tempPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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

		return tempPlaylist;
	}

	/**
	 * Reads the status of the background PlaylistManager from
	 * SharedPreferences.
	 *
	 * @param context cannot be null
	 * @return the status. UNKNOWN if no status was stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus tempStatus;
		tempStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings;
		// The preference file name and the "STATUS" key must match those in setStatus, or
		// readStatus will always return UNKNOWN.
		settings = context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null)&&(settings.contains("STATUS")))
		{
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
			// example after a constant is renamed.
			tempStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return tempStatus;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 *
	 * @param context cannot be null
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean tempIsExpanding;
		tempIsExpanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			tempIsExpanding = true;
		return tempIsExpanding;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 *
	 * @param context cannot be null
	 * @return true if loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean tempIsLoadingOrExpanding;
		tempIsLoadingOrExpanding = false;
		PlaylistStatus tmpStatus;
		tmpStatus = readStatus(context);
		if ((tmpStatus == PlaylistStatus.LOADING)||(tmpStatus == PlaylistStatus.EXPANDING))
			tempIsLoadingOrExpanding = true;
		return tempIsLoadingOrExpanding;
	}

	/**
	 * Returns true if currently saving or expanding.
	 *
	 * @param context cannot be null
	 * @return true if currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean tempIsSavingOrExpanding;
		tempIsSavingOrExpanding = false;
		PlaylistStatus tmpStatus;
		tmpStatus = readStatus(context);
		if ((tmpStatus == PlaylistStatus.SAVING)||(tmpStatus == PlaylistStatus.EXPANDING))
			tempIsSavingOrExpanding = true;
		return tempIsSavingOrExpanding;
	}

	/**
	 * Returns the prefix shared by the actions and broadcasts of this
	 * service.
	 *
	 * @return the prefix for all of our Intent actions
	 */
	public static String getActionPrefix()
	{
		String tempActionPrefix;
		tempActionPrefix = "com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.";
		return tempActionPrefix;
	}

	/**
	 * Gets the last loaded or expanded playlist.
	 *
	 * @return the playlist, or null
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		// The field is static, so the playlist outlives this IntentService instance and is shared
		// with callers outside the service.
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves a file, changing status as necessary.
	 *
	 * @param playlist the playlist to save, or null
	 * @param filename the filename to save to, or null
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// An empty filename is rejected here as well, which is why ACTION_EXPAND can pass a null
		// filename through without a check.
		if ((playlist != null)&&(filename != null)&&(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent;
				intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Any invalid argument or IOException ends here; a successful save returns early, so both
		// outcomes are never broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Initialize the PlaylistManager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Destroy the PlaylistManager and cancel running loading and expanding.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file is not left half written; only loads are
		// cancelled on destroy.
		if ((status != PlaylistStatus.SAVING)&&(store != null)&&((store.isPending())||(store.isRunning())))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null)&&((expander.isPending())||(expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Process an Intent using ACTION_LOAD, _EXPAND, _SAVE, or _CANCEL.
	 * All other actions are ignored.
	 *
	 * @param intent Contains the _ACTION, which may be that ACTION_LOAD,
	 * etc.
	 * @see #ACTION_LOAD
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 * @see #ACTION_SAVE
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 * @see #ACTION_EXPAND
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs;
			// Without the extra, the maximum age defaults to 24*60*60*1000 = 86400000 ms, one day.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l*60l*60l*1000l);

			// A missing or empty filename is an error.
			if ((filename != null)&&(!"".equals(filename)))
			{

				final Playlist tempPlaylist;
				tempPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// The cancel flag can be set on the main thread by onStartCommand while this
				// worker thread loads, so it is checked after loading returns.
				if ((cancelled)||((store != null)&&(store.isCancelled()))||((expander != null)&&(expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (tempPlaylist != null)
				{
					if (tempPlaylist != null)
					{
						final Intent newIntent;
						newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = tempPlaylist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}
				}
				else
				{
					final Intent newIntent;
					newIntent = new Intent();
					newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status here is the value loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, telling receivers why nothing loaded.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(newIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand;
			playlistToExpand = currentPlaylist;
			if (playlistToExpand != null)
			{
				final int encodedResourceId,originalResourceId,originalTracktypeResourceId;
				// A missing resource ID stays 0, and getStringArray(0) throws
				// Resources.NotFoundException, which is not caught here.
				encodedResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				originalResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				originalTracktypeResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int originalAudiotypeResourceId;
				originalAudiotypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding;
				saveAfterExpanding = false;
				// "".equals(null) is false, so a null filename with the save flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				if ((!"".equals(filename))&&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					saveAfterExpanding = true;

				Playlist playlist;
				playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{

					final Resources resources;
					resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if (expander != null)
						{
							final String[] files, titles, descriptions, tracktypes;
							files = resources.getStringArray(encodedResourceId);
							titles = resources.getStringArray(originalResourceId);
							descriptions = resources.getStringArray(originalTracktypeResourceId);
							tracktypes = resources.getStringArray(originalAudiotypeResourceId);
							// The expander takes its author, category, website and description from
							// the loaded playlist, so a playlist must be loaded before EXPAND.
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expander.website = playlistToExpand.website;
							expander.description = playlistToExpand.description;
							playlist = expander.expand(files, titles, descriptions, tracktypes).build();
						}
					}
				}

				if ((expander != null)&&(expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						final Intent newIntent;
						newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(newIntent);
					}

					if(saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Handles an Intent saying we should try to cancel a currently running
	 * action; other Intents are passed on unchanged.
	 *
	 * @param intent Contains the _ACTION, which may be ACTION_CANCEL.
	 * @see #ACTION_CANCEL
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action;
			action = intent.getAction();
			if (Radio75616_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Handled here rather than in onHandleIntent, because the IntentService queues
				// intents one at a time and a CANCEL would otherwise wait until the running job
				// finished.
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}

		// Every intent, including CANCEL, still goes to the superclass so it is queued;
		// onHandleIntent then ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves status in SharedPreferences so that the status can be read when
	 * status is needed but when PlaylistManager isn't running.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences settings;

		settings = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor;
			editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously so that readStatus in another component sees the
				// new status right away.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename the filename to broadcast, or null
	 * @param playlistId the playlist ID to include, or null
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANSION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status set just before the call, so callers must call
		// setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
