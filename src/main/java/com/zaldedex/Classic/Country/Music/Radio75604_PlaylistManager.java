/*
 * Background IntentService that loads, expands and saves the app's playlist, handling one queued
 * intent at a time on its worker thread. Each phase is recorded by setStatus, both in the status
 * field and in private SharedPreferences, so other components can read progress through the static
 * getStatus helpers. Each outcome is announced by a local broadcast. A successful load or expand
 * stores its result in the static currentPlaylist, which expand and save later read, so an expand
 * needs a prior load or a setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand,
 * which sets volatile flags that the worker checks after its long steps.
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

public class Radio75604_PlaylistManager extends IntentService
{
  private static final String PREFIX = "com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.";

  // intent actions
  private static final String ACTION_PREFIX = PREFIX + "action.";
  /**
   * Actions are matched in onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  
  // private shared prefs
  private static final String SP = "com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager";
    
  private static final String EXTRA_PREFIX = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.";
  // intent extras
  public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Carries a PlaylistStatus name() in the NOT_LOADED and ERROR broadcasts.
   */
  public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  // broadcast actions
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  private LocalBroadcastManager broadcastManager;
    
  /**
   * Shared by every instance and by callers of getCurrentPlaylist; it is replaced after a
   * successful load or expand, or by setCurrentPlaylist, and is the input of expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * Status last set by this instance; it is written on the worker thread and read by onDestroy on
   * the main thread, and broadcastError copies it into the error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept as fields so the main thread can cancel the current loader or expander from
   * onStartCommand or onDestroy while the worker is inside load or expand.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set only by a CANCEL intent and not cleared in this class, so any later load or expand handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  // ********************* STATIC METHODS ***********************

  public static String getActionPrefix()
  {
    return PREFIX;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  // get last status set from SP
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    // Falls back to UNKNOWN when the key was never written; valueOf throws
    // IllegalArgumentException if the stored text is not an enum constant name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences(SP, Context.MODE_PRIVATE);
    if (sp != null)
    {
      if (sp.contains("STATUS"))
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Each of these helpers rereads the preferences, so it reports the latest committed status even
   * when called from another component.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }
  
  // *************** METHODS TO CALL SERVICE *******************
  
  static Intent createLoadIntent(Context cw, String filename)
  {
    // Explicit intent addressed to this service class; passing it to startService queues a load.
    Intent intent = new Intent(ACTION_LOAD, null, cw, Radio75604_PlaylistManager.class);
    // a max age of 0 disables the freshness check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    intent.putExtra(EXTRA_FILENAME, filename);
    return intent;
  }
    
  // *************** PRIVATE METHODS ********************************
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // Stays null unless the file was read without cancellation or failure and was fresh enough;
    // otherwise the cause is left in status for the caller's broadcast.
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {   
      try
      {
        // Taken before load, so the age is measured from the request rather than from when reading
        // ends.
        long deviceTimeMillisecs = System.currentTimeMillis();
      
        playlistLoader.load(this, filename);
        // A cancelled loader leaves status at LOADING; onHandleIntent detects it afterwards
        // through isCancelled.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {            
          // determine age of playlist in ms   
          long playlistAgeMillisecs = deviceTimeMillisecs - playlistLoader.timestamp;
           
          // parse the playlist if we're not checking for freshness
          // or if it is fresh enough
          if (   !(maxAgeMillisecs > 0L)
              || (   playlistAgeMillisecs >= 0L
                  && playlistAgeMillisecs <= maxAgeMillisecs))
          {
            // Example: with maxAgeMillisecs 86,400,000 (one day), a timestamp 7,200,000 ms old
            // passes. An age of -5,000, with the timestamp ahead of the device clock, fails and
            // gives STALE. With maxAgeMillisecs 0, any age is accepted.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // Caught before IOException because FileNotFoundException is its subclass, so a missing
        // file is reported distinctly as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename falls through to the ERROR_SAVING path below.
    if (   playlist != null
        && filename != null
        && !"".equals(filename))
    {
      // Set here as well because expand-then-save reaches this method without passing through the
      // SAVE branch.
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {   
        try
        {
          playlistLoader.save(this, filename);    
          setStatus(PlaylistStatus.SAVED);
          // send broadcast notifying that playlist saved
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent); 
          // Returning skips the shared error path that both rejected input and an IOException fall
          // into.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }         
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    // send broadcast notifying error
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field as it stands, so callers set the failure status before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    // Extras are left out, rather than sent as null, when no filename or playlist id applies.
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  // store last status set in SP
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(SP, Context.MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor se = sp.edit();
      if (se != null)
      {
        se.putString("STATUS", status.name());
        // commit writes synchronously, so the status is on disk before any broadcast that follows,
        // and a receiver calling getStatus sees it.
        se.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Lets other code supply the playlist that a later EXPAND or SAVE works on.
    currentPlaylist = playlist;
  }
  
  // *********************** SERVICE STUFF **************************
  
  public Radio75604_PlaylistManager()
  {
    // The name is used for the worker thread that IntentService creates.
    super("Radio75604_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onHandleIntent and the broadcast helpers all send through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // if status is SAVING then let it finish,
    // else cancel a running loader
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null)
      {
        if (playlistLoader.isPending() || playlistLoader.isRunning())
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, unlike the loader.
    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
        playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches a job still running
    // in onHandleIntent instead of waiting behind it.
    if (   intent != null
        && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // stopSelf leads to onDestroy, which cancels the loader and expander again; the CANCEL
      // intent is still passed to super, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // LOAD the basic playlist from a file
      if (ACTION_LOAD.equals(action))
      {
        // Set first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the extra is absent; createLoadIntent always sets 0, which
        // turns off the age check.
        long maxAgeMillisecs
          = intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        if (filename != null && !"".equals(filename))
        {
          // Runs even if a cancel arrived earlier, because the cancelled flag is checked only
          // afterwards.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
          if (!cancelled)
          {
            // A loader or expander cancelled through onStartCommand or onDestroy counts as
            // cancelled here even when the flag is unset.
            if (   (    playlistLoader == null
                     || !playlistLoader.isCancelled())
                && (     playlistExpander == null
                     || !playlistExpander.isCancelled()))
            {
              // send broadcast notifying that playlist loaded
              if (playlist != null)
              {
                if (playlist != null)
                {              
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before sendBroadcast so a receiver calling getCurrentPlaylist gets this
                  // playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);   
                }
              }
              else
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);   
              }
            }
            else
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A null or empty filename fails at once without reading anything; a null filename is
          // left out of the error broadcast.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      
      // EXPAND the last loaded playlist, adding the
      // "extras" to the "basic" one
      else if (ACTION_EXPAND.equals(action))
      {
        // Set before currentPlaylist is checked, so isExpanding reads true even for the immediate
        // failure further down.
        setStatus(PlaylistStatus.EXPANDING);
        if (currentPlaylist != null)
        {
          // Captured for the error broadcasts below; the success broadcast uses the expanded
          // playlist's own id instead.
          final String playlistId = currentPlaylist.id;
          // The default 0 is not a resource id, and getStringArray throws
          // Resources.NotFoundException for it, so callers must set all four ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename
            = intent.getStringExtra(EXTRA_FILENAME);
          // Needs both the flag and a filename other than the empty string; a null filename passes
          // this test, and savePlaylist then ends with ERROR_SAVING.
          boolean saveAfterExpanding
            = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          Playlist playlist = null;
          
          if (!cancelled)
          {
            if (currentPlaylist != null)
            {
              Resources r = getResources();
              if (r != null)
              {
                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                if (playlistExpander != null)
                {
                  String[] files = r.getStringArray(filesResId);
                  String[] titles = r.getStringArray(titlesResId);
                  String[] descriptions = r.getStringArray(descriptionsResId);
                  String[] trackTypes = r.getStringArray(trackTypesResId);
                  // carry the current playlist's state over to the expander
                  playlistExpander.currentIndex = currentPlaylist.getCurrentIndex();
                  playlistExpander.currentIndex = currentPlaylist.getCurrentIndex();
                  playlistExpander.currentIndex = currentPlaylist.getCurrentIndex();
                  playlistExpander.expandMode = currentPlaylist.expandMode;
                  // The arrays are passed in files, titles, descriptions, track-types order, and
                  // build() produces the new Playlist from the expander.
                  playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          else
          {
            // A cancel that arrives before expansion starts exits at once and leaves
            // currentPlaylist untouched.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          
          // A cancel during expand takes priority even if a playlist was produced; that playlist
          // is then discarded.
          if (   playlistExpander != null
              && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the expanded playlist before it replaces
              // currentPlaylist below.
              AudioService.onPlaylistExpanded(playlist);
              
              // send broadcast notifying that playlist expanded
              if (playlist != null)
              {            
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before sendBroadcast so receivers read the expanded playlist through
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);            
              }
              
              // Saving moves status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
              // with its own broadcast.
              if (saveAfterExpanding)
                savePlaylist(playlist, filename);
            }
            else
            {
              // Reached when expand produced nothing, for example when getResources returned null.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          // Nothing has been loaded, so there is no playlist id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      
      // SAVE the current playlist
      else if (ACTION_SAVE.equals(action))
      {
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        String filename
          = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      
      // CANCEL is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }
  
}
