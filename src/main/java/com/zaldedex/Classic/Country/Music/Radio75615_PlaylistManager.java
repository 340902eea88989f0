/*
 * Runs playlist jobs on the IntentService worker thread, picking load, expand or save from the
 * intent action. Each job records its progress through setStatus, which stores the PlaylistStatus
 * in the instance and in private SharedPreferences, so the static readStatus helpers can query it
 * from other components without the service instance. Results go out as local broadcasts whose
 * actions start with ACTION_PREFIX, while the playlist itself is passed through the static
 * sharedPlaylist. A successful load or expand must put a playlist there before an expand or save
 * can use it. A CANCEL intent is handled in onStartCommand on the calling thread, marking the
 * loader and expander cancelled while onHandleIntent checks those flags after each step.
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

public class Radio75615_PlaylistManager extends IntentService {
	/**
	 * These handles are volatile because onStartCommand and onDestroy touch them from the main
	 * thread while onHandleIntent creates and runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * the same service instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String myName = "Radio75615_PlaylistManager";
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.";
	private static final String STATUS_SHARED_PREF_FILE_NAME = "com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private LocalBroadcastManager broadcastManager;

	public Radio75615_PlaylistManager() {
		super(myName);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Sends MAX_AGE_ANY, so a load started through this intent skips the age check; a LOAD intent
	 * without this extra gets MAX_AGE_ONE_DAY from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75615_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_KEY, fileName);
		intent.putExtra(EXTRA_MAX_AGE_KEY, MAX_AGE_ANY);
		return intent;
	}

	//	In-memory copy of the Playlist that was last loaded or expanded, handed to
	//    receivers of the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts.
	private static Playlist sharedPlaylist = null;
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	/**
	 * Zero turns the age check off, since loadPlaylist only compares ages when the limit is above
	 * zero; one day is 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final long MAX_AGE_ANY = 0L;
	private static final long MAX_AGE_ONE_DAY = 86400000L;

	private static final String EXTRA_FILENAME_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID_KEY = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns the loaded playlist only when the status ends as FRESH, and null on cancel, loader
	 * failure, staleness, a missing file or an IOException. Only the FRESH path notifies
	 * AudioService; the caller sends the broadcast afterwards.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist returnValue = null;
		PlaylistStatus newStatus;
		long fileAgeMilliseconds;
		long currTimeMilliseconds;

		newStatus = PlaylistStatus.UNKNOWN;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return returnValue;
		try {
			currTimeMilliseconds = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// A failed load returns before the final setStatus, keeping ERROR_LOADING. A cancelled
			// load also returns early, leaving LOADING for onHandleIntent to replace with
			// CANCELLED_LOADING.
			if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return returnValue;
			// The age is measured from the time taken before load started. With a one-day limit
			// and a file stamped 25 hours earlier, the age is 90000000 > 86400000, so the result
			// is STALE. A stamp in the future gives a negative age and is also STALE.
			fileAgeMilliseconds = currTimeMilliseconds - playlistLoader.timestamp;
			if (maxAgeMilliseconds > 0L && (fileAgeMilliseconds < 0L || fileAgeMilliseconds > maxAgeMilliseconds)) {
				newStatus = PlaylistStatus.STALE;
				setStatus(newStatus);
				return returnValue;
			}
			returnValue = playlistLoader.getPlaylist(this);
			newStatus = PlaylistStatus.FRESH;
		} catch (FileNotFoundException fnfe) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		if (newStatus == PlaylistStatus.FRESH) AudioService.onPlaylistLoaded(returnValue);
		return returnValue;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written the key at least once. The stored text is always
	 * an enum name written by setStatus, which is what valueOf needs.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		String statusStr;

		SharedPreferences pref = contextWrapper.getSharedPreferences(STATUS_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (pref == null) return returnValue;
		if (pref.contains("STATUS")) {
			statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnValue = PlaylistStatus.valueOf(statusStr);
		}
		return returnValue;
	}
	
	/**
	 * Like the two helpers below, this reads the last persisted status rather than asking a
	 * running service, so it reports whatever setStatus wrote most recently.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean returnValue = false;

		PlaylistStatus status = Radio75615_PlaylistManager.readStatus(contextWrapper);
		returnValue = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean returnValue = false;

		PlaylistStatus status = Radio75615_PlaylistManager.readStatus(contextWrapper);
		returnValue = status == PlaylistStatus.EXPANDING;
		return returnValue;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean returnValue = false;

		PlaylistStatus status = Radio75615_PlaylistManager.readStatus(contextWrapper);
		returnValue = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return returnValue;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, since every result and error is sent
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone while the status is SAVING. A pending or
		// running load is marked CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences pref;
		SharedPreferences.Editor editor;

		//	The status is also persisted so that other components can read it
		//    through readStatus.
		this.status = status;
		// commit writes synchronously, so the status is on disk by the time the next step or a
		// broadcast receiver calls readStatus.
		pref = getSharedPreferences(STATUS_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (pref == null) return;
		editor = pref.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * The current status name tells receivers which failure or cancellation happened. The file
	 * name and playlist id are attached only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_KEY, this.status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME_KEY, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Rejects a null playlist or an empty file name with ERROR_SAVING. Otherwise the status moves
	 * from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Intent intent;

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so a CANCEL intent and onDestroy can both reach this save
		// loader; onDestroy leaves it untouched while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME_KEY, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

		return;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName;
		Playlist loadedPlaylist = null;
		Playlist expandedPlaylist = null;
		Intent broadcastIntent;
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoadingOrExpanding reports true for the whole load, including the
			// empty-name rejection just below.
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// The default applies only when the extra is absent; createLoadIntent always supplies
			// MAX_AGE_ANY.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_KEY, MAX_AGE_ONE_DAY);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

			//	If loading was cancelled, report the cancellation instead of a result
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, because the intent
					// carries only the id and receivers fetch the playlist through
					// getSharedPlaylist.
					Radio75615_PlaylistManager.setSharedPlaylist(loadedPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra here is what loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell an old file from a missing one.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS_KEY, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME_KEY, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			int filesResId;
			int trackTypesResId;
			int descriptionsResId;
			int titlesResId;
			String fileNameToSaveAfter;
			boolean saveAfterExpanding;
			String[] audioFileNames;
			String[] titles;
			String[] descriptions;
			String[] trackTypesStrings;
			String playlistNotExpandedErrorId;

			// Expansion starts from whatever the last successful load or expand placed in
			// sharedPlaylist; without one the job fails at once with ERROR_EXPANDING.
			loadedPlaylist = Radio75615_PlaylistManager.getSharedPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The source id is kept so a cancellation after expansion still reports which playlist
			// was being expanded.
			playlistNotExpandedErrorId = loadedPlaylist.id;
			saveAfterExpanding = false;
			// Resource ids of the string arrays the playlist is expanded from
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
			fileNameToSaveAfter = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// The save flag is read only when a file name is given; an empty name keeps
			// saveAfterExpanding false.
			if (!"".equals(fileNameToSaveAfter)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
			}
			//	If expanding was cancelled, report the cancellation instead of expanding
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander takes the source playlist's id and name, and its description,
					// category, author and website are copied below, so the expanded playlist
					// keeps the same identity.
					playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
					if (playlistExpander != null) {
						audioFileNames = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypesStrings = res.getStringArray(trackTypesResId);
						playlistExpander.description = loadedPlaylist.description;
						playlistExpander.category = loadedPlaylist.category;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.website = loadedPlaylist.website;
						expandedPlaylist = playlistExpander.expand(audioFileNames, titles, descriptions, trackTypesStrings).build();
					}
				}
			}
			// Cancellation is checked after expand returns, so a cancel arriving mid-expansion
			// discards any result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistNotExpandedErrorId);
			} else if (expandedPlaylist != null) {
				// The order is EXPANDED status, AudioService notification, shared playlist swap,
				// broadcast, then the optional save. The save moves the status on to SAVING and
				// then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio75615_PlaylistManager.setSharedPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileNameToSaveAfter);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the playlist from the last successful load or expand; savePlaylist reports
			// ERROR_SAVING when there is none.
			setStatus(PlaylistStatus.SAVING);
			loadedPlaylist = Radio75615_PlaylistManager.getSharedPlaylist();
			fileName = intent.getStringExtra(EXTRA_FILENAME_KEY);
			savePlaylist(loadedPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy, so cancelling
		// here reaches a load or expansion already in progress. stopSelf then stops the service,
		// which runs onDestroy.
		if( intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				this.stopSelf( );
			}
		}
    	// The superclass queues every intent, including CANCEL, for onHandleIntent on the worker
    	// thread.
    	return super.onStartCommand(intent, flags, startId);
	}
}
