package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to manage playlist loading, expanding and saving.
 * 
 * <p>
 * Requests are handled one at a time on the {@link IntentService} handler
 * thread; results are reported through local broadcasts. A CANCEL request
 * is handled as soon as it arrives.
 * <p>
 * The static helper methods may be called from the UI thread.
 * 
 */
public class Radio75612_PlaylistManager extends IntentService {
  /**
   * Sends results only inside this app's process; receivers must register with the same local
   * broadcast manager.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * this contains what we are currently working on
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static so the UI thread can read it through getCurrentPlaylist; it is replaced when a load or
   * expand result is broadcast.
   */
  private static Playlist currentPlaylist;
  
  // last status set by this service; also stored in shared preferences
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // Set when a CANCEL request is received; queued LOAD and EXPAND
  // requests then report cancellation instead of a result.
  private volatile boolean cancelled;

  public Radio75612_PlaylistManager()
  {
    // The name is used for the worker thread that handles queued requests.
    super("Radio75612_PlaylistManager");
  }

  /*
   *  ================= STATIC SERVICE FUNCTIONS =====================
   *  
   *  The following methods may be used to access certain service 
   *  functions. To start a request, create its intent (e.g. with
   *  {@link #createLoadIntent}) and pass it to {@code startService}.
   */
  
  public static String getActionPrefix() {
    return "com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.";
  }
  
  /**
   * Call this to create an intent to start the playlist load service.
   * @param context
   * @param filename
   * @return
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = 
      new Intent(getLoadActionName(),null, 
          context, Radio75612_PlaylistManager.class);
    i.putExtra("com.zaldedex.Classic.Country.Music."+"PlaylistManager"+".extra.FILENAME", filename);
    // A maximum age of 0 accepts a file of any age; a request without this extra gets one day
    // (86400000 ms) in onHandleIntent.
    i.putExtra("com.zaldedex.Classic.Country.Music."+"PlaylistManager"+".extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  static String getLoadActionName() {
    return getActionPrefix()+"action.LOAD";
  }

  static String getExpandActionName() {
    return getActionPrefix()+"action.EXPAND";
  }

  /**
   * Get current playlist.
   * 
   * @return Returns the currentPlaylist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Call to read status from shared preferences
   * @return
   * @see #status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // With no stored status, UNKNOWN is returned. A stored name that matches no enum constant
    // makes valueOf throw IllegalArgumentException.
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = 
       context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager",Context.MODE_PRIVATE);
    if((pref != null)&&(pref.contains("STATUS"))) {
      res = PlaylistStatus.valueOf(
          pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return res;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading because an expand can run a save afterwards.
    return 
      ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving, since SAVE_AFTER_EXPANDING can write the expanded playlist
    // once the expand finishes.
    return 
      ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
    
  @Override
  public void onDestroy() {
    // a running save is not cancelled
    if((status != PlaylistStatus.SAVING)&&(playlistLoader != null)) {
      if((playlistLoader.isPending())||(playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if((playlistExpander != null)&&((playlistExpander.isPending())||(playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
/**
   * This is handled on the handler thread
   * 
   * @param intent
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(getLoadActionName().equals(action)) {
        String filename=null;

        // The status is stored before the extras are checked, so readers see LOADING even if the
        // request fails straight away.
        setStatus(PlaylistStatus.LOADING);
        
        filename = intent
            .getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
        long maxAgeMsecs = intent.getLongExtra(
            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // avoid exceptions
        if((filename == null)||("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = load(filename,maxAgeMsecs);

        // Cancellation is checked after the load because the loader can be cancelled from
        // onStartCommand while load() runs on this thread.
        if((cancelled)||((playlistLoader != null)&&(playlistLoader.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // a cancelled expander also cancels the load result
        if((playlistExpander != null)&&(playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
     
        // if playlist was loaded, let everyone know
        if(playlist != null) {
          broadcastPlaylistLoaded(playlist, filename);
        }
        else {
          Intent i = new Intent();
          i.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is the one load() set, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell why nothing loaded.
          i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(i);
        }
      }

      else if(getExpandActionName().equals(action)) {
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String exportFilename = null;
        boolean exportSave = false;
        String exportPlaylistId = null;
        
        setStatus(PlaylistStatus.EXPANDING);
        
        // only the current playlist can be expanded
        Playlist originalPlaylist = getCurrentPlaylist();
        if(originalPlaylist != null) {
          exportPlaylistId = originalPlaylist.id;
          
          filesResId = intent.getIntExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",0);
          titlesResId = intent.getIntExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",0);
          descriptionsResId = intent.getIntExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
          trackTypesResId = intent.getIntExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
          exportFilename = intent.getStringExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
          // The result is true only for a non-empty name. A missing (null) filename passes this
          // check, and save() then rejects it with ERROR_SAVING.
          exportSave = (((!"".equals(exportFilename))&&(intent.getBooleanExtra(
              "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))));
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        // this is used to hold result
        Playlist expandedPlaylist = null;
        
        // either return result or error, depending on result;
        // the expanded playlist becomes the current one
        if(cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, exportPlaylistId);
          return;
        }
        else if(originalPlaylist != null) {
          Resources res = getResources();
          if(res!=null) {
            // make expander
            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            
            if(playlistExpander != null) {
              // A resource id of 0 (extra missing) makes getStringArray throw
              // Resources.NotFoundException.
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              playlistExpander.description = originalPlaylist.description;
              playlistExpander.copyright = originalPlaylist.copyright;
              playlistExpander.author = originalPlaylist.author;
              playlistExpander.category = originalPlaylist.category;
              expandedPlaylist = 
                playlistExpander.expand(files, 
                    titles, 
                    descriptions, 
                    trackTypes).build();
            }
          }
        }

        if((playlistExpander != null)&&(playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, exportPlaylistId);
        }
        else {
          if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if(exportSave) {
              save(expandedPlaylist, exportFilename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, exportPlaylistId);
          }
        }
      }
      
      else if(getSaveActionName().equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent
            .getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
        // This saves whatever playlist is current when the request is handled. If there is none,
        // it reports ERROR_SAVING.
        save(playlist, filename);
      }
    }
  }

  /**
   * Handles CANCEL requests as soon as they arrive; all intents are
   * also queued for {@link #onHandleIntent}.
   * @param intent
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, ahead of the queue. Setting the flag and cancelling the loader
    // and expander lets work on the handler thread stop.
    if((intent != null)&&(getCancelActionName().equals(intent.getAction()))) {
      cancelled = true;
      if(playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(playlistExpander != null) {
        playlistExpander.cancel();
      }
      // with cancelled set, intents still on the queue report cancellation
      stopSelf();
    }
    
    // The CANCEL intent is still queued; onHandleIntent matches no action for it and ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads a playlist file (synchronous call on current thread).
   * Returns null if error, cancelled or older than the given age.
   * 
   * @param filename file to read the playlist from
   * @param maxAgeMsecs maximum age of the file; 0 or less means any age
   */
  private Playlist load(String filename, long maxAgeMsecs) {
    Playlist res = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    if(playlistLoader == null) {
      return res;
    }

    long now = 0L;
    
    try {
      // The time is taken before the read, so a slow read does not add to the measured age.
      now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // a cancelled or failed read yields no playlist
      if((playlistLoader.isCancelled())||(playlistLoader.hasFailed())) {
        res = null;
        if(playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      else if((maxAgeMsecs > 0L)&&((now - playlistLoader.timestamp < 0L)||(now - playlistLoader.timestamp > maxAgeMsecs))) {
        setStatus(PlaylistStatus.STALE);
        res = null;
      }
      else {
        res = playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // queue the current playlist to the audio service so it can preload
        AudioService.onPlaylistLoaded(res);
      }
    } 
    catch(FileNotFoundException e) {
      res = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch(IOException e) {
      e.printStackTrace();
      res = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
       
    return res;
  }
  

  /**
   * Saves the given playlist (synchronous call on current thread)
   * and broadcasts the result.
   * 
   * @param playlist
   * @param filename
   */
  private void save(Playlist playlist, String filename) {
    boolean saved = false;
        
    if((playlist != null)&&(filename != null)&&(!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the playlistLoader field, so a CANCEL request or onDestroy during the write acts on
      // this store. onDestroy skips it while the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if(playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        saved = true;
      } 
      catch(IOException e) {
        e.printStackTrace();
      }      
    }
    if(saved) {
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  
  static String getSaveActionName() {
    return getActionPrefix()+"action.SAVE";
  }

  static String getCancelActionName() {
    return getActionPrefix()+"action.CANCEL";
  }
  
  /**
   * Uses commit, not apply, so other processes and the static readers see the new status before
   * any broadcast is sent.
   */
  private void setStatus(PlaylistStatus p) {
    status = p;
    SharedPreferences pref = 
      getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager",Context.MODE_PRIVATE);
    if(pref != null) {
      SharedPreferences.Editor e = pref.edit();
      if(e != null) {
        e.putString("STATUS", p.name());
        e.commit();
      }
    } 
  }
  
  /*
   * ================ BROADCAST METHODS ========================================
   * The methods below send local broadcasts about results.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if(playlist != null) {
      Intent i = new Intent();
      i.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Sets the current playlist before the broadcast so receivers can read it through
      // getCurrentPlaylist.
      currentPlaylist = playlist;
      i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
      i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if(playlist != null) {
      Intent i = new Intent();
      i.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(getActionPrefix()+"broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before this call, which tells receivers which operation failed.
    i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }
}
