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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting progress through a status kept in SharedPreferences and local broadcasts. Cancellation
 * arrives through onStartCommand, not the work queue.
 */
public class Radio75607_PlaylistManager extends IntentService
{
  private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.SAVE";
  private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_SAVED";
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
   * Static so other components can read the playlist through getCurrentPlaylist and
   * setCurrentPlaylist. It is replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio75607_PlaylistManager()
  {
    super("Radio75607_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted. Without the extra the default would be one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Radio75607_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
   * on every path except cancelled reads, which leave it as LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age of the saved file. For example, if now is 1,000,000 and the timestamp is 400,000,
          // the age is 600,000 ms, which counts as stale under a 500,000 ms limit.
          long l2 = l1 - this.loader.timestamp;
          // With a positive maximum age, a file older than that (or dated in the future) is stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before the LOADED broadcast is sent by
          // onHandleIntent.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, so other components can check it without binding to
   * the service. valueOf throws if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return "com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING. An IOException also
   * ends there, after its stack trace is printed.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!paramString.equals("")))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so a status read right afterwards through getStatus sees the new
   * value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to finish so the written file stays complete. Loads still queued
    // or running are marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if (ACTION_LOAD.equals(str))
    {
      // Status becomes LOADING before the filename is checked, so an empty name passes briefly
      // through LOADING and then ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String str6 = paramIntent.getStringExtra(EXTRA_FILENAME);
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((str6 == null) || (str6.equals("")))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str6, null);
        return;
      }
      Playlist localPlaylist3 = loadPlaylist(str6, l);
      // This is checked after loadPlaylist returns, so a cancel that arrived during the read
      // reports CANCELLED_LOADING rather than LOADED or NOT_LOADED.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str6, null);
        return;
      }
      if (localPlaylist3 != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent2.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist3;
        localIntent2.putExtra(EXTRA_FILENAME, str6);
        localIntent2.putExtra(EXTRA_PLAYLIST_ID, localPlaylist3.id);
        this.broadcaster.sendBroadcast(localIntent2);
        return;
      }
      // This covers stale, missing and unreadable files. EXTRA_STATUS tells the receiver which
      // case applied.
      Intent localIntent1 = new Intent();
      localIntent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent1.addCategory("android.intent.category.DEFAULT");
      localIntent1.putExtra(EXTRA_STATUS, this.status.name());
      localIntent1.putExtra(EXTRA_FILENAME, str6);
      this.broadcaster.sendBroadcast(localIntent1);
      return;
    }
    if (ACTION_EXPAND.equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str1 = localPlaylist2.id;
      // A missing extra gives 0, and getStringArray(0) will throw Resources.NotFoundException.
      int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String str2 = paramIntent.getStringExtra(EXTRA_FILENAME);
      boolean bool = false;
      // A null filename still counts as non-empty here, and savePlaylist then rejects it with
      // ERROR_SAVING.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        bool = true;
      Playlist localPlaylist5;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist2.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistExpander localPlaylistExpander = this.expander;
            localPlaylistExpander.author = localPlaylist2.author;
            localPlaylistExpander.artwork = localPlaylist2.artwork;
            localPlaylistExpander.description = localPlaylist2.description;
            localPlaylistExpander.website = localPlaylist2.website;
            localPlaylist5 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localPlaylist5 = null;
          }
        }
        else
        {
          localPlaylist5 = null;
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      if (localPlaylist5 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, which currentPlaylist becomes just below.
        AudioService.onPlaylistExpanded(localPlaylist5);
        Intent localIntent3 = new Intent();
        localIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent3.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist5;
        localIntent3.putExtra(EXTRA_PLAYLIST_ID, localPlaylist5.id);
        this.broadcaster.sendBroadcast(localIntent3);
        // The save runs only after the EXPANDED broadcast, so listeners see EXPANDED before
        // SAVING.
        if (bool)
          savePlaylist(localPlaylist5, str2);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str1);
      }
      return;
    }
    if (ACTION_SAVE.equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      String str4 = paramIntent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, str4);
      return;
    }
    // Cancelling is handled in onStartCommand
    ACTION_CANCEL.equals(str);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      // Sets the flag and flips the active loader or expander to cancelled so that the work in
      // progress on the worker thread stops early.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * Both extras are optional. EXTRA_STATUS carries the status set just before, so callers must
   * call setStatus first.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }
}
