/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in a
 * field and in SharedPreferences, so other components can read progress through the static
 * getStatus helpers. Results go out as local broadcasts whose action names extend getActionPrefix.
 * The static currentPlaylist holds the last loaded or expanded playlist; EXPAND uses it as its
 * source and SAVE writes it, so both need a LOAD or setCurrentPlaylist first. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that is still running.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75603_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcaster;	
	/**
	 * Static, so it outlives any one service instance and is shared by every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while the main thread reads
	 * it in onStartCommand and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	public Radio75603_PlaylistManager() {
		super("Radio75603_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAgeMillis is above zero; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Radio75603_PlaylistManager.ACTION_LOAD, null, context, Radio75603_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}	
	
	/**
	 * Yields "com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.", with a trailing
	 * dot that action names are appended to.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "Radio75603" + ".PlaylistManager.";
	}								
	
	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file, and the status it
	 * sets tells these cases apart. A cancelled load that has not failed sets no status here, so
	 * the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loaderStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the start of this load back to the loader's timestamp. For
					// example, a start at 1,000,000 and a timestamp of 900,000 give 100,000 ms,
					// which is fresh under the one-day limit. A negative age, from a timestamp
					// later than the start, also counts as stale.
					long ageMillis = loaderStartTime - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {		
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, so a CANCEL during the save marks this loader
			// cancelled; onDestroy leaves the loader alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}		
	
	/**
	 * The field is set before the preference is written; broadcastError reads the field, so
	 * callers must call setStatus before broadcastError. commit writes synchronously, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file name is the action prefix minus its trailing dot,
		// "...Radio75603.PlaylistManager"; getStatus builds the same name.
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Sends the current status name together with whichever of filename and id are not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value instead of the instance field, so it works from any ContextWrapper
	 * with no reference to the service. It returns UNKNOWN until a status has been stored, and
	 * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				String statusString = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}		
		return result;
	}	
	
	/**
	 * These three checks each take one getStatus snapshot and compare it with the named states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}		
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The intent is still passed on, and its queued copy later does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio75603_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio75603_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0 here, so only intents built some other way get
				// the one-day default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A playlist that loaded successfully is still dropped if the service flag,
					// the loader or the expander reports a cancel.
					if ((!cancelled) && (loader == null || (!loader.isCancelled())) && (expander == null || (!expander.isCancelled()))) {
						if (playlist != null) {
							// Notify listeners (through the Broadcast Receiver) that the Playlist is loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on this successful path, so a
								// failed or stale load keeps the previous playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}						
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (Radio75603_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Retrieve the relevant parameters from the intent
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call from another thread during
				// expansion does not change the source.
				Playlist source = currentPlaylist;
				if (source != null) {
					String id = source.id;
					// Every resource id extra defaults to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException if any of the four is
					// missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						if (source != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander takes the source id and name, and the lines below
								// copy description, category, website and artwork from the source.
								expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = source.description;
									expander.category = source.category;
									expander.website = source.website;
									expander.artwork = source.artwork;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}	
					// Cancellation is checked after expand returns, so a cancelled expansion's
					// result is dropped and currentPlaylist keeps the source.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}						
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced with it.
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners (through the Broadcast Receiver) that the expanded Playlist is ready to use
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE intent writes the
							// expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}					
						// Save the expanded Playlist if requested.
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING before the next intent
							// starts.
							savePlaylist(playlist, filename);
						}
					}						
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if (Radio75603_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again, to SAVING or to ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Radio75603_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
			}
		}
	}	
	
	// Constants defining the package prefix for the Playlist Manager module
	private static final String PACKAGE_PREFIX = "com.zaldedex.Classic.Country.Music.";
	
	/**
	 * Each action equals getActionPrefix() followed by "action." and the action name.
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "Radio75603" + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "Radio75603" + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "Radio75603" + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "Radio75603" + ".PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a prefix without "Radio75603", unlike the action names.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; it is computed in int arithmetic, which holds
	 * it without overflow.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1;	
}
