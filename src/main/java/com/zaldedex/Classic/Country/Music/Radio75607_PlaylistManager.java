/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as too old. An expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and a save writes a playlist back to a
 * file. The static currentPlaylist links these steps: a successful load or expand replaces it, and
 * expand and save read it, so expand needs a prior load or setCurrentPlaylist. Every step records
 * its PlaylistStatus in a field and in shared preferences, which the static is... helpers read,
 * while a cancel intent is acted on in onStartCommand.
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

public class Radio75607_PlaylistManager extends IntentService
{
  /**
   * The request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
   */
  private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.SAVE";
  /**
   * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
   * process get them.
   */
  private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * The extra keys use a different prefix from the actions (no Radio75607 segment), so getPrefix
   * does not match them; receivers must use these exact strings.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Static so the playlist outlives a service instance, which the IntentService ends once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy write these from the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the value persisted under "STATUS"; broadcastError and the NOT_LOADED broadcast read
   * this field, not the preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio75607_PlaylistManager()
  {
    super("Radio75607_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, unlike the one-day default used
   * when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio75607_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
   * on every path except cancelled reads, which leave it as LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before reading so onStartCommand or onDestroy can mark it cancelled
    // mid-read.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before the load, so read time is not counted. With maxAge 86400000 and
        // a file timestamp 90000000 ms before now, ageMillis exceeds maxAge and the result is
        // STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long ageMillis = now - this.loader.timestamp;
          // With a positive maximum age, a file older than that (or dated in the future) is stale
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only about fresh loads, never about stale or failed ones.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
        // NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted value, so callers outside the service see the last recorded step even
   * after the service has stopped; UNKNOWN when nothing was ever written.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Same string as the action and broadcast prefix and the preferences file name, with a trailing
   * dot.
   */
  public static String getPrefix()
  {
    return "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or empty or null filename skips writing and falls through to ERROR_SAVING with
   * an error broadcast; success returns early so that tail runs only on failure.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!filename.equals("")))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to write it; onDestroy leaves it alone while status is
      // SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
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
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager", Context.MODE_PRIVATE);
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

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These predicates read the persisted status rather than the field, so they work from any
   * ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is cancelled unless a save is underway, so saving is not cut
    // short; the expander is cancelled in every state check it passes.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is recorded before the filename is checked, so observers see the job as started.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Missing extra means a one-day limit; createLoadIntent sends 0 to disable it.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || (filename.equals("")))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation wins over a result: if a cancel arrived after the read finished, the loaded
      // playlist is dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is reported.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Set before broadcasting so a receiver calling getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      // Reached for STALE, NOT_FOUND and ERROR_LOADING results; EXTRA_STATUS tells receivers
      // which.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcaster.sendBroadcast(broadcastIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion always starts from currentPlaylist, so a load or setCurrentPlaylist must come
      // first.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each id defaults to 0 when its extra is missing and is passed straight to getStringArray.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // The flag alone is not enough; a filename of "" disables saving, while a null filename
      // passes here and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      // A cancel that arrived before expansion starts skips reading the resources.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Metadata is copied from the source playlist; id and name were given to the
            // constructor.
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.author = playlist.author;
            playlistExpander.artwork = playlist.artwork;
            playlistExpander.description = playlist.description;
            playlistExpander.website = playlist.website;
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      // Checked again after expansion, so a cancel during expand discards the built playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, which currentPlaylist becomes just below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is replaced before the broadcast, and the save runs after it, so
        // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
        // Saving runs inside this same intent, so status moves EXPANDED, SAVING, then SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
      return;
    }
    // Cancelling is handled in onStartCommand
    ACTION_CANCEL.equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so a cancel reaches the loader or expander while the
    // worker thread is still busy with an earlier intent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // The cancel intent is still handed to super below and queued; onHandleIntent matches no
      // branch for it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The status name always goes out; filename and playlist id are added only when non-null, so
   * receivers must handle either extra being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }
}
