/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll the state through the
 * static readStatus helpers. A successful load or expand is kept in the static currentPlaylist,
 * which later expand and save requests use as their input, so one of them must succeed before
 * expand or save can produce anything. Cancellation arrives through onStartCommand on the main
 * thread and sets flags that the worker checks after loading or expanding.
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

import com.zaldedex.Classic.Country.Music.Playlist.PlaylistExpander;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75576_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file holding the last status under PREF_STATUS; setStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Request actions handled by onHandleIntent; the cancel action is also intercepted in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this app's process
	 * get them; each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; loader is replaced for each load and each save.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset in this class, so later load or expand requests
	 * handled by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives service instances; package code reaches it through the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
			
	public static String getActionPrefix() {
		return "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when the preference is absent; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String strStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so callers need no
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored file is
	 * accepted; without this extra the load handler would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio75576_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	public Radio75576_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio75576_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error path sends through this broadcaster, so it must exist before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save is not marked cancelled; otherwise a
		// pending or running load is flagged CANCELLED directly through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancels the playlist manager via the ACTION_CANCEL_PLAYLIST_MANAGER intent
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs intents one at a time
			// and would only see this one after the current work ends. The intent still goes to
			// super and is queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Loads a stored playlist
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted at the start so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), which the not-loaded broadcast forwards.
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// The result is only broadcast if loading was not cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only here on a successful load, so a
								// stale or failed load leaves the previous playlist for later
								// expand and save requests.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation wins even when a playlist was loaded: it is discarded and
						// currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion always starts from the last loaded or expanded playlist; with none it
				// fails at once with ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each extra is the id of a string-array resource read below; a missing extra
					// defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveExpandedPlaylist = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the cancel flag is checked before starting; a cancel arriving during
					// expand is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						Resources resources;
						if (basePlaylist != null && (resources = getResources()) != null) {
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The base playlist's website, category, description and author
								// are handed to the expander along with its id and name.
								expander.website = basePlaylist.website;
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expand
					// reports CANCELLED_EXPANDING even if expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the expanded playlist before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// If the playlist has been expanded and needs to be saved, saves it to the specified filename
						if (saveExpandedPlaylist) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// EXPANDED status is overwritten when a save follows.
							savePlaylist(playlist, filenameToSave);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// the result of an expand queued before it.
				Playlist basePlaylist = currentPlaylist;
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(basePlaylist, filenameToSave);
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
			}
		}
	}	
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error; each sets
	 * its own status except cancellation, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file is not added to the age.
				long queryTime = System.currentTimeMillis();
				
				// Loads the playlist file
				loader.load(this, filename);
				// If the loading process has been cancelled or failed, do not create the playlist
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Calculates the playlist age, and if the age is out of bounds, returns a null playlist
				long age = queryTime - loader.timestamp;
				// Example: a max age of one day (86,400,000 ms) and a file stamped 90,000,000 ms
				// before queryTime gives an age over the limit, so STALE. A negative age, meaning
				// a timestamp after queryTime, is also stale; a max age of 0 skips the check.
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Creates and returns the playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is notified here, before the caller decides whether to broadcast or
				// discard the result.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map a missing file to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// May be null
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without creating a
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filenameToSave) {
		if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, with status
			// SAVING, does not cancel it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filenameToSave);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToSave, null);
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so callers set the status first to
	 * tell receivers which failure happened; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates the field and commits synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
