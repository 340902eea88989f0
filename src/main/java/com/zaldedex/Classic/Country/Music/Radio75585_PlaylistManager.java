/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as readStatus and isLoadingOrExpanding can check progress from other components without a
 * service instance. The last loaded or expanded playlist lives in a static field; expand and save
 * act on it, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand, on the main thread, where they set flags that the worker checks between steps.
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

public class Radio75585_PlaylistManager extends IntentService {
	// IntentService actions
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	/**
	 * getActionPrefix reads OPTIONS, which is a compile-time constant, so these initializers get
	 * its value even though OPTIONS is declared further down.
	 */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	
	// Broadcast intent actions
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Preference(s)
	private static final String PREFS_DEFAULT_STATUS = "STATUS";

	/**
	 * Names the preferences file that holds the persisted status, and is also the base of every
	 * action name.
	 */
	private static final String OPTIONS = "com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager";
	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist replace
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel whichever
	 * operation is in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio75585_PlaylistManager() {
		super("Radio75585_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that requests a playlist be loaded asynchronously
	 * using the Radio75585_PlaylistManager IntentService.
	 *
	 * @param context used to create Intent and ComponentName.
	 * @param filename filename of the playlist file
	 * @return new Intent
	 */
    static Intent createLoadIntent(final Context context,
    		final String filename) {
    	// The component is set explicitly, so the intent is delivered only to this service.
    	final Intent intent = new Intent(ACTION_LOAD, null, context,
    			Radio75585_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Passing 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
    	// falls back to one day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
	
	/**
	 * Loads a playlist from a file.
	 *
	 * @param filename The filename of the playlist to load
	 * @param maxAgeMillisecs maximum age of the file, or 0 for no limit
	 * @return playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() &&
                		!loader.hasFailed()) {
                	// Example: maxAge 86,400,000 ms (one day) and a file stamped two days earlier
                	// gives age 172,800,000, which exceeds the limit, so the status becomes STALE
                	// and null is returned. A negative age, from a timestamp later than now, is
                	// treated as stale too.
                	long ageMillisecs = now - loader.timestamp;
                	if (maxAgeMillisecs > 0L 
            				&& (ageMillisecs < 0L
            						|| ageMillisecs > maxAgeMillisecs)) {
            			this.setStatus(PlaylistStatus.STALE);
            		} else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
            		}
                } else if (loader.hasFailed()) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get its own NOT_FOUND status.
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}
	
	/**
	 * Returns status of previous playlist operation.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(OPTIONS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored key, UNKNOWN is returned.
			if (prefs.contains(PREFS_DEFAULT_STATUS)) {
				final String status = prefs.getString(PREFS_DEFAULT_STATUS, PlaylistStatus.UNKNOWN.name());
				// setStatus stores status.name(), which valueOf maps back to the same constant.
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}

		return playlistStatus;
	}

	/**
	 * Returns the prefix used to construct intent action names
	 */
	public static String getActionPrefix() {
		// Example: ACTION_LOAD becomes OPTIONS followed by ".action.LOAD".
		return OPTIONS + '.';
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio75585_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to a file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null or empty filename or a missing playlist ends with ERROR_SAVING and an error
		// broadcast with no playlist id.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The saver goes into the shared loader field; onDestroy leaves it uncancelled while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// The SAVED broadcast carries only the filename.
					this.broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field is updated before the preferences, so broadcasts built right after see the new
		// value.
		this.status = status;

		// Save status to preferences store
		SharedPreferences prefs = getSharedPreferences(OPTIONS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_DEFAULT_STATUS, status.name());
				// commit writes synchronously, so the status is persisted before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Dispatches the ERROR broadcast to registered listeners.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it first; every call in this class is
		// preceded by setStatus.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {	
		return Radio75585_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns true if expander is running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// These checks read the persisted status rather than the field, so they work from any
		// component holding a context.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if loader or expander is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before onStartCommand and onHandleIntent, which both
		// depend on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing its file; a pending or running load is
		// cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending()
							|| loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Starting the load operation
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the extra is missing;
				// createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if (filename == null
						|| "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Try to load the playlist from a file
					final Playlist newPlaylist = this.loadPlaylist(filename,
							maxAge);
					// Cancellation is checked after loadPlaylist returns; it also picks up an
					// expander cancelled earlier in this same instance.
					if (this.cancelled
							|| (loader != null
									&& loader.isCancelled())
							|| (this.expander != null
									&& this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						// Failed to load.  Broadcast a not loaded message.
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						outIntent.putExtra(EXTRA_STATUS, this.status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Starting the expand operation
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current static playlist, so an earlier load or
				// setCurrentPlaylist is required.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String id = playlist.id;
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

					Playlist newPlaylist = null;
					
					// A cancel that arrived before expansion starts ends the job here with
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the id, name, description, author,
								// category and website of the current one; only its tracks come
								// from the resource arrays.
								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;
								this.expander.website = playlist.website;
								newPlaylist = this.expander.expand(filenames,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after expand, so a cancel during expansion
					// discards its result.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							currentPlaylist = newPlaylist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(outIntent);
						}
                        
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Starting the save operation
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whichever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
		// them one by one on the worker, so a cancel here takes effect during a running job.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}
		// The superclass still queues every intent, including cancel, for onHandleIntent, which
		// ignores cancel.
		return super.onStartCommand(intent, flags, startId);
	}

}
