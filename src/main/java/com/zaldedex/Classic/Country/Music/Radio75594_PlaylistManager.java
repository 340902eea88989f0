/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. A LOAD reads a file through a
 * PlaylistLoader, checks its age and publishes the result as the static current playlist; an
 * EXPAND builds a new playlist from four string-array resources, reusing the current playlist's id
 * and metadata, and can save it afterwards; a SAVE writes the current playlist to a file. Every
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can query progress without a service instance. A CANCEL is caught on the main thread in
 * onStartCommand, which marks the in-flight loader or expander cancelled; the worker checks those
 * marks once the blocking call returns.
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

/**
 * Handles playlist-related actions: it expands playlists and saves/loads
 * them to/from file. Actions run in a background thread.
 */
public class Radio75594_PlaylistManager extends IntentService {

  /**
   * Prefix shared by the action and broadcast names, so a receiver can build any of them from
   * getActionPrefix.
   */
  private static final String ACTION_PREFIX = "com.zaldedex.Classic.Country.Music.Radio75594.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";

  /**
   * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it on
   * the main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only in onStartCommand and never cleared, so once a cancel arrives every later LOAD or
   * EXPAND handled by this service instance reports itself cancelled.
   */
  private volatile boolean cancelRequested;
  /**
   * Used both for loading and, through savePlaylist, for saving, so whichever operation ran last
   * owns this field; volatile so the main-thread cancel sees the worker's current object.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcaster;

  /**
   * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE and
   * EXPAND read it, and callers reach it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Radio75594_PlaylistManager() {
    super("Radio75594_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, which is the only way a
    // cancel can reach work already running in onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save also runs through the loader field, so the loader is left alone while saving to avoid
    // abandoning a half-written file.
    if (status != PlaylistStatus.SAVING) {  // don't cancel that!
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

  // returns the intent that loads the playlist from the given file
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio75594_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
    return intent;
  }

  /**
   * Reads the value persisted by setStatus, so it works even when the service is not running;
   * UNKNOWN is returned when nothing was stored yet. The stored text goes through
   * PlaylistStatus.valueOf, so it has to be an enum constant name, as setStatus writes.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    // the status is read from shared preferences, where the service stores it
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75594.PlaylistManager";
    SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        String sStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(sStatus);
      }
    }
    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns the loaded playlist, or null when loading was cancelled or failed, the file is
   * missing, or the data is too old; in each null case the status says which, except a plain
   * cancel, which leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the load so that time spent reading the file does not count
        // toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled while loading, or failed
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }
        // With maxAge one day (86,400,000 ms) and a timestamp two days before now, age is
        // 172,800,000, which exceeds maxAge, so the playlist is marked STALE and not returned. A
        // negative age, meaning a timestamp in the future, is treated as stale too; maxAge 0 skips
        // the check.
        long age = now - loader.timestamp;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified before onHandleIntent publishes the playlist as current and
          // broadcasts it.
          AudioService.onPlaylistLoaded(result);
        }
      }
      catch (FileNotFoundException ex) {
          setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes the status first to the field and then to shared preferences; commit is synchronous, so
   * a getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
      
    // the status is also saved to shared preferences so that 
    // it can be read through getStatus
    final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75594.PlaylistManager";
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The error broadcast carries the current status name, so receivers can tell which stage failed;
   * the filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        long maxAgeMillis;
        Playlist playlist = null;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A LOAD without a max-age extra allows data up to one day old; createLoadIntent passes 0,
        // which turns the age check off.
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // The result is discarded if a cancel arrived through any route, even when loading
          // itself finished.
          if (!cancelRequested && ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {  // not cancelled while loading
            if (playlist != null) {
              if (playlist != null) {
                Intent retIntent = new Intent();
                retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                retIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast so a receiver calling
                // getCurrentPlaylist sees the new playlist.
                Radio75594_PlaylistManager.currentPlaylist = playlist;
                retIntent.putExtra(EXTRA_FILENAME, filename);
                retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(retIntent);
              }
            }
            else {
              // A null playlist that was not cancelled means NOT_FOUND, STALE or ERROR_LOADING,
              // and that status travels in the broadcast.
              Intent retIntent = new Intent();
              retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              retIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              retIntent.putExtra(EXTRA_STATUS, status.name());
              retIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(retIntent);
            }        
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a current playlist, set by an earlier LOAD or by setCurrentPlaylist;
        // without one it fails at once with ERROR_EXPANDING.
        Playlist origPlaylist = Radio75594_PlaylistManager.currentPlaylist;
        String origPlaylistId = null;
        if (origPlaylist != null) {
          origPlaylistId = origPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs the flag and a non-empty filename; a null filename still
          // passes here and is rejected by savePlaylist, which then reports ERROR_SAVING.
          final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));
          Playlist playlist = null;
            
          if (this.cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
            return;
          }
          else if (origPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new playlist keeps the id and name of the original, so receivers see the same
              // playlist id after expansion.
              this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
              if (this.expander != null) {
                String[] arrFiles = res.getStringArray(filesResId);
                String[] arrTitles = res.getStringArray(titlesResId);
                String[] arrDescriptions = res.getStringArray(descriptionsResId);
                String[] arrTrackTypes = res.getStringArray(trackTypesResId);
                this.expander.description = origPlaylist.description;
                this.expander.author = origPlaylist.author;
                this.expander.category = origPlaylist.category;
                this.expander.category = origPlaylist.category;
                playlist = this.expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a playlist built after a cancel is
          // dropped.
          if (this.expander != null && this.expander.isCancelled()) {  // cancelled while expanding
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
              
            if (playlist != null) {
              Intent retIntent = new Intent();
              retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              retIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the original as current, so a following SAVE writes
              // the expanded version.
              Radio75594_PlaylistManager.currentPlaylist = playlist;
              retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(retIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {  // exception
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, origPlaylistId);
          }
        }
        else {  // original playlist is null
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever is current when this intent is handled, which reflects any LOAD or EXPAND
        // queued before it.
        savePlaylist(Radio75594_PlaylistManager.currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * savedError starts true, so invalid arguments and an IOException both end in ERROR_SAVING plus
   * an error broadcast; only a completed save clears it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean savedError = true;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field with one wrapping this playlist, which is why onDestroy
      // does not cancel the loader while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent retIntent = new Intent();
        retIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        retIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        retIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(retIntent);
        savedError = false;
      }
      catch (IOException ex) {
        ex.printStackTrace();
        savedError = true;
      }
    }    
    if (savedError) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they reflect the last step written even after the
   * service instance has gone.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

}
