/*
 * Runs playlist loading, expansion from string-array resources and saving, one request at a time
 * on the IntentService worker thread, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll progress through readStatus and the is… helpers. A loaded or expanded
 * playlist is kept in the static lastPlaylist, which later expand and save requests read. Cancel
 * requests are handled in onStartCommand on the main thread, before they are queued; it flags the
 * current loader and expander so the running request ends with a cancelled status.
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
 * Only the load request has a builder here; expand, save and cancel intents must carry
 * ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL and the matching EXTRA keys.
 */
public class Radio75575_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_NOT_LOADED = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = 
    "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = 
    "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Static, so it outlives a single service instance; load and expand replace it only on success,
   * and setLastPlaylist replaces it from outside.
   */
  private static Playlist lastPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so every later load or expand in the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Holds whichever loader the current load or save uses, so onStartCommand and onDestroy can flag
   * it from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value persisted by setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  public Radio75575_PlaylistManager() {
    // The name given to the worker thread that runs onHandleIntent.
    super("Radio75575_PlaylistManager");
  }

  // Builds the intent that starts loading the given playlist file.
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio75575_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra the
    // load would use the one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  // Reads the last status stored in the shared preferences.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    String key = "STATUS";
    SharedPreferences prefs = 
      context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains(key)) {
      // The stored string must be a PlaylistStatus constant name, otherwise valueOf throws
      // IllegalArgumentException.
      ret = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }

  /**
   * Reads the persisted status rather than the field, so it works without a running instance and
   * reflects the last status any instance wrote.
   */
  static boolean isExpanding(ContextWrapper context) {
    boolean ret = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.EXPANDING) {
      ret = true;
    }
    return ret;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean ret = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
      ret = true;
    }
    return ret;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean ret = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
      ret = true;
    }
    return ret;
  }

  /**
   * Matches the shared preferences file name plus a dot; the ACTION and BROADCAST constants start
   * with it, but the EXTRA constants do not.
   */
  public static String getPrefix() {
    return "com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.";
  }

  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Make sure to cancel any remaining loading/expansion if we are destroyed.
    // The loader is left alone while saving.
    if (status != PlaylistStatus.SAVING) {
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

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before validation so the empty-filename path below can overwrite it with
        // ERROR_LOADING before broadcasting.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent a file older than one day counts as stale.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename /*filename*/, null /*playlistId*/);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancelled loader leaves the status at LOADING, so this branch turns that into
          // CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename /*filename*/, null /*playlistId*/);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast so receivers that call getLastPlaylist see the new
              // playlist.
              lastPlaylist = playlist;
              newIntent.putExtra(EXTRA_FILENAME, filename);
              newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(newIntent);
            }
          } else {
            // Reached when loading gave no playlist without a cancel; the status is then, for
            // example, STALE, NOT_FOUND or ERROR_LOADING, and receivers tell these apart by
            // EXTRA_STATUS.
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_NOT_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_STATUS, status.name());
            newIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(newIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final boolean saveAfterExpanding;
        Playlist playlist = null;
        Resources res = null;
        String[] files = null;
        String[] descriptions = null;
        String[] titles = null;
        String[] trackTypes = null;
        // Make a local final copy of lastPlaylist that won't change even if another
        // copy is set while this method is running.
        final Playlist lpl = lastPlaylist;
        if (lpl == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null /*filename*/, null /*playlistId*/);
        } else {                                          // lpl != null
          final String playlistId = lpl.id;
          int defaultFilesResId = 0;
          int defaultTitlesResId = 0;
          int defaultDescriptionsResId = 0;
          int defaultTrackTypesResId = 0;
          // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for 0,
          // so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultFilesResId);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultTitlesResId);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultDescriptionsResId);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultTrackTypesResId);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          } else {
            saveAfterExpanding = false;
          }
          // Returns early; this is the only path in onHandleIntent that leaves before the end.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null /*filename*/, playlistId);
            return;
          } else {
            res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(lpl.id, lpl.name);
              if (expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                expander.description = lpl.description;
                expander.author = lpl.author;
                expander.category = lpl.category;
                expander.website = lpl.website;
                // The four arrays go to the expander in this order, with the name, id and other
                // metadata copied from the snapshot lpl.
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins even if build() still produced a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null /*filename*/, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, before lastPlaylist is replaced by it.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Only now is the snapshot replaced, after AudioService has seen the expanded
              // playlist.
              lastPlaylist = playlist;
              newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(newIntent);
            }
            if (saveAfterExpanding) {
              // Saving in the same request moves the status from EXPANDED to SAVING and then SAVED
              // or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          } else {
            // Reached when getResources() gave null or the expander built no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null /*filename*/, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever lastPlaylist holds when the worker reaches this intent; null gives
        // ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // No-op -- onStartCommand() already handles the cancellation
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flags take effect in the request already running on the worker thread; the cancel
        // intent itself is still queued by super and later hits the no-op branch.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The service is destroyed only after the worker has finished the current request;
        // onDestroy then cancels any loader or expander left pending.
        stopSelf();  // ask this Service to stop itself
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when loading succeeds and the file is fresh enough. Example: loading
   * starts at 10,000 ms and loader.timestamp is 4,000, so the age is 6,000; with a one-day max age
   * it is FRESH. A timestamp after the start gives a negative age, which counts as STALE unless
   * maxAgeMillisecs is 0 or less.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before loading so a cancel arriving meanwhile can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long startLoadingMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // onHandleIntent turns this case into CANCELLED_LOADING.
        if (loader.isCancelled()) {
          // Leave the status as it is
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          final long fileAgeMillisecs = startLoadingMillisecs - loader.timestamp;
          if ((maxAgeMillisecs <= 0) || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it in lastPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null /*playlistId*/);
    } else {  // playlist != null, filename != null and filename != ""
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so a cancel can flag this loader; onDestroy leaves it alone because
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(newIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null /*playlistId*/);
        }
      }
    }
  }

  /**
   * commit() writes synchronously, so readStatus on another thread sees the new value once this
   * returns; blocking is acceptable on the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = 
      getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = "STATUS";
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Puts the current status into the broadcast, so callers set the failure status first; a null
   * filename or playlistId is left out of the extras.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent newIntent = new Intent();
    newIntent.setAction(BROADCAST_ERROR);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    newIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      newIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(newIntent);
  }

}
