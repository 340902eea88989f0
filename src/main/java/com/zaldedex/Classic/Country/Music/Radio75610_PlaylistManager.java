/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static helpers can
 * read it from other components without binding to the service. A loaded or expanded playlist is
 * kept in a static field, and later expand and save requests work from it. Cancel requests are
 * acted on in onStartCommand on the main thread, which flags the loader or expander that the
 * worker is using.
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

public class Radio75610_PlaylistManager extends IntentService {
	/**
	 * Built from getActionPrefix() during static initialization, so every action and broadcast
	 * name shares one prefix.
	 */
	public static final String PLAYLIST_LOAD_ACTION = getActionPrefix() + "action.LOAD";
	public static final String PLAYLIST_EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	public static final String PLAYLIST_SAVE_ACTION = getActionPrefix() + "action.SAVE";
	public static final String PLAYLIST_CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	private static final String FILENAME_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds. A value of 0 or less turns off the age check in loadPlaylist, and
	 * onHandleIntent uses one day when the extra is absent.
	 */
	protected static final String MAX_AGE_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager";
	private static final String STATUS_PREFERENCE_NAME = "STATUS";
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty, and it stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so once a cancel arrives, every later load or expand handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Max age 0 makes the load accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadPlaylistIntent = new Intent(Radio75610_PlaylistManager.PLAYLIST_LOAD_ACTION, null,
				context, Radio75610_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Radio75610_PlaylistManager.FILENAME_EXTRA, playlistFileName);
		loadPlaylistIntent.putExtra(Radio75610_PlaylistManager.MAX_AGE_EXTRA, (long) 0);
		return loadPlaylistIntent;
	}

	public Radio75610_PlaylistManager() {
		super(Radio75610_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null on cancel, failure, a stale file or a missing file, and the status it sets
	 * tells which. Only the FRESH path returns a playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Published to the field so a cancel arriving on the main thread can mark this loader
			// CANCELLED mid-load.
			this.loader = loader;
			try {
				// Captured before loading, so time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A plain cancel leaves the status at LOADING; onHandleIntent then replaces it
				// with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				else {
					long fileDate = loader.timestamp;
					long age = now - fileDate;
					// With maxAge one day (86,400,000) and a file stamped 90,000,000 ms before
					// now, the age exceeds maxAge and the file is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
					return playlist;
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
		return null;
	}
	
	/**
	 * Yields UNKNOWN when nothing has been stored yet. The stored string is always written by
	 * setStatus from status.name(), so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE_NAME))
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each of these helpers re-reads the preference on every call, so the answer reflects the last
	 * status committed by the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Any null playlist, null or empty filename, or IOException ends in ERROR_SAVING plus an error
	 * broadcast. The filename is added to that broadcast only when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field, and onDestroy skips cancelling it while the status is
			// SAVING, so a save is not cut off by the service stopping.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					savedIntent.putExtra(Radio75610_PlaylistManager.FILENAME_EXTRA, filename);
					
					broadcaster.sendBroadcast(savedIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit, unlike apply, writes before returning, so a receiver of the broadcast sent next that
	 * calls getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Reads the status field, so callers set the error status first.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		
		if (playlistFileName != null)
			errorIntent.putExtra(Radio75610_PlaylistManager.FILENAME_EXTRA, playlistFileName);

		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		
		broadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, because every path ends in a broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancels by setting the loader's state directly.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default applies only to intents not built by createLoadIntent, which
				// always passes 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
						DateUtils.DAY_IN_MILLIS);
				
				if ((playlistFileName != null) && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// Cancellation outranks a successful load: a playlist read after the cancel
					// flag was set is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							loadedIntent
									.putExtra(FILENAME_EXTRA, playlistFileName);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA,
									playlist.id);

							broadcaster.sendBroadcast(loadedIntent);
						}
						return;
					}
					// The status extra carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING for a
					// loader that stopped without failing.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, playlistFileName);
					
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
				// Reached only when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
			else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				boolean savePlaylistAfterExpanding = false;
				String playlistFileName = null;
				String loadedPlaylistId = null; // kept for broadcasting an error
		
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
					// Each of these extras is 0 when absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					playlistFileName = intent.getStringExtra(FILENAME_EXTRA);

					// A null filename passes this test, so with the flag set, savePlaylist runs
					// and reports ERROR_SAVING.
					savePlaylistAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it while expand runs.
							Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.name);
							this.expander = expander;
							if (expander != null) {
								String[] contentFiles = res
										.getStringArray(filesResId);

								String[] contentTitles = res
										.getStringArray(titlesResId);

								String[] contentDescriptions = res
										.getStringArray(descriptionsResId);

								String[] contentTrackTypes = res
										.getStringArray(trackTypesResId);
								expander.name = loadedPlaylist.name;
								expander.name = loadedPlaylist.name;
								expander.name = loadedPlaylist.name;
								// The name and description are copied from the loaded playlist so
								// the expanded one keeps them.
								expander.description = loadedPlaylist.description;

								expandedPlaylist = expander
										.expand(contentFiles, contentTitles,
												contentDescriptions,
												contentTrackTypes).build();
							}
						}
					}
				}
				
				// Checks the expander field, since the local expander is out of scope here.
				if ((loadedPlaylist != null) && (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
			        // AudioService is told before the broadcast and before currentPlaylist is
			        // replaced.
			        AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						currentPlaylist = expandedPlaylist;
						
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
				else {
					// Covers a missing current playlist, null resources, and an expand that
					// produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current, so an earlier load or expand must have set
				// it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, even while the worker is busy with an
	 * earlier request. The cancel intent is still queued, but onHandleIntent ignores it. stopSelf
	 * then asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && PLAYLIST_CANCEL_ACTION.equals(intent.getAction()))
		{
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
