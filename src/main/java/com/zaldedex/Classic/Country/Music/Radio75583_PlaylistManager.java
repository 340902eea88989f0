/*
 * Runs playlist load, expand, save and cancel requests in a background service and reports each
 * outcome to the app through local broadcasts. onHandleIntent dispatches on the intent's action to
 * loadPlaylist, the expand path or savePlaylist, while onStartCommand acts on cancel requests at
 * once. updateStatus records progress both in a volatile field and in private shared preferences,
 * which the static readStatus, isExpanding and isBusy checks read without needing a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, and later expand
 * and save requests read it from there, so a successful load must come before either.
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

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one at
 * a time, while onStartCommand and onDestroy run on the main thread; the fields both sides touch
 * are volatile for that reason.
 */
public class Radio75583_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;  // One day
	/**
	 * Static, so it is shared by every instance of the service in the process and outlives any one
	 * of them.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by onStartCommand and never cleared, so once a cancel arrives, any later load or
	 * expand this instance handles reports cancellation.
	 */
	private volatile boolean cancelled = false;

	
	public Radio75583_PlaylistManager() {
		super("Radio75583_PlaylistManager");
	}
	
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75583_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so a stored file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Returns null on every failure after recording the reason in status, leaving the caller to
	 * choose which broadcast to send.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// The time is taken before load so that the time spent loading does not count toward
			// the file's age.
			long timeNow = System.currentTimeMillis(); 
			playlistStore.load(this, filename);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if (!playlistStore.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Give up without notifying audio service or sending a broadcast
				return null;
			}
			// Is what we loaded still fresh?
			long age = timeNow - playlistStore.timestamp;
			// With the default day, a file stamped 25 hours earlier has age 90,000,000 >
			// 86,400,000 and is STALE; a negative age means a timestamp in the future and is also
			// treated as stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistStore.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			// The audio service is told about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException x) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;  // Calling code must check for this and take appropriate action
		} catch (IOException x) {
			x.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}


	/**
	 * Reads the same preferences file that updateStatus writes, returning UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREFS_PLAYLIST_MANAGER = "com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager";
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException for a stored name that matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
		
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * A null list, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The list is wrapped in a new loader, replacing any earlier one, so onDestroy and
		// onStartCommand act on this save.
		playlistStore = new Playlist.PlaylistLoader(list);
		if (playlistStore == null) {
			return;  // Can't save if we've got nowhere to store it
		}
		try {
			playlistStore.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			// Send a broadcast back to the original caller
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// The saved broadcast carries only the filename, not the playlist id.
			broadcastManager.sendBroadcast(intent);
		} catch (IOException x) {
			x.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * commit writes synchronously, so by the time this returns, readStatus called from another
	 * component already sees the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final String PREFS_PLAYLIST_MANAGER = "com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager";
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is taken from the status field, so callers must call updateStatus before
	 * this to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING counts as busy saving too, since an expand request may end in a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any broadcast is sent; every send below uses this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A store that is in the middle of saving is left running so the file is not cut off when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent always carry 0 here; the one-day default applies
				// only when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist list = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading because onStartCommand can flag it on
					// the main thread while loadPlaylist is running.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (list != null) {
						if (list != null) {
							// Send a broadcast back to the original caller
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the list here is what lets a later expand or save request
							// find it.
							setCurrentPlaylist(list);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why loading failed, e.g. NOT_FOUND,
						// STALE or ERROR_LOADING, as set by loadPlaylist.
						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand.
				final Playlist preparedList = getCurrentPlaylist();
				if (preparedList == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = preparedList.id;
				// A missing extra yields 0, which is not a valid resource id, so callers must
				// supply all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename does not, and would make
				// savePlaylist report ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist list = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preparedList.id);
					return;
				} else if (preparedList != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(preparedList.id, preparedList.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes over the prepared list's description, author,
							// category and website.
							playlistExpander.description = preparedList.description;
							playlistExpander.author = preparedList.author;
							playlistExpander.category = preparedList.category;
							playlistExpander.website = preparedList.website;
							// The four arrays are passed to expand in the order files, titles,
							// descriptions, track types.
							list = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand is reported as cancellation even if a list
				// was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (list != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the expanded list before the broadcast and before any
					// save.
					AudioService.onPlaylistExpanded(list);
					if (list != null) {
						// Send a broadcast back to the original caller
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(list);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens after the expanded broadcast, so receivers first hear of the
					// expansion, then of the save or its error.
					if (saveAfterExpanding) {
						savePlaylist(list, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set here and again inside savePlaylist; a null current playlist
				// ends as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist list = getCurrentPlaylist();
				savePlaylist(list, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// A cancel intent still reaches this queue, where it does nothing further.
				; // Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because waiting for the worker queue would only
			// reach this intent after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running loader or
				// expander once more.
				stopSelf();
			}
		}
	    // The superclass queues every intent, including cancels, for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}


}
