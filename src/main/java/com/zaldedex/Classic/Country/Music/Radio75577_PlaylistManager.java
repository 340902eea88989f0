/*
 * Runs playlist loading, expanding and saving as queued jobs in an IntentService, and reports each
 * outcome through local broadcasts. onHandleIntent picks the job from the intent action, while
 * onStartCommand reacts to a cancel request at once and sets flags that the running job checks.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * readStatus helpers can report progress to callers outside the service. The static
 * currentPlaylist is set by a successful load, read and replaced by an expand, and read by a save,
 * so an expand or save only has input after an earlier load or expand succeeded.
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

public class Radio75577_PlaylistManager extends IntentService
{
   private static final String ACTION_LOAD_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.LOAD";
   private static final String ACTION_CANCEL_LOAD_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.CANCEL";
   public static final String ACTION_SAVE_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.SAVE";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.ERROR";
   private static final String ACTION_EXPAND_PLAYLIST = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.EXPAND";
   /**
    * Keys for intent extras; unlike the action and broadcast strings they lack the Radio75577
    * segment, so getActionPrefix does not match them.
    */
   private static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";
   private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager";
   private static final String PREFS_STATUS_KEY = "STATUS";

  
   /**
    * Static, so the last loaded or expanded playlist outlives a destroyed service instance within
    * the process and is visible to the static accessors.
    */
   private static Playlist currentPlaylist = null;

   /**
    * These fields are volatile because onStartCommand and onDestroy write them on the main thread
    * while onHandleIntent reads them on the IntentService worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private android.support.v4.content.LocalBroadcastManager broadcaster;
  
   
   
   
   /**
    * The name passed to super labels the worker thread; the UNKNOWN status set here lives only in
    * memory until saveStatus persists a value.
    */
   public Radio75577_PlaylistManager()
   {
      super("Radio75577_PlaylistManager");

      status = PlaylistStatus.UNKNOWN;
   }

  
   /**
    * Builds an explicit intent for this service; a max age of 0 disables the staleness check in
    * loadPlaylist, which only applies when maxAgeMillis > 0.
    */
   static Intent createLoadIntent(Context c, String playlistFileName)
   {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Radio75577_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }
   
   /**
    * Returns null when the load was cancelled or interrupted, the file is stale, missing, or
    * failed to read. Every path except cancel records a status first.
    */
   private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
   {
      Playlist playlist = null;

      // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
      // load from the main thread.
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, playlistFileName);

            // A failure records ERROR_LOADING here; on a cancel onHandleIntent checks the cancel
            // flags next and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
               // Our operation was cancelled or interrupted.
               if (!loader.isCancelled())
               {
                  saveStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
            else
            {
               // Check to see if the file is "old", in which case we shouldn't use it.
               long msSinceFileWritten = loadStartTime - loader.timestamp;
               // Example: loadStartTime 100000 and loader.timestamp 99000 give 1000 ms, fresh
               // under the one-day default of 86400000 ms; a negative value means the file's
               // timestamp is later than the load start, which is also treated as stale.
               if (maxAgeMillis > 0L && (msSinceFileWritten < 0L || msSinceFileWritten > maxAgeMillis))
               {
                  saveStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // On success the status becomes FRESH before AudioService is told, so a status
                  // read triggered by that call already sees FRESH.
                  playlist = loader.getPlaylist(this);
                  saveStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is caught before IOException because it is a subclass; the
            // reverse order would not compile and would lose the NOT_FOUND status.
            saveStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }



   
   /**
    * Returns UNKNOWN when nothing is stored yet; the stored string must be a PlaylistStatus name,
    * as saveStatus writes, or valueOf throws IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null && settings.contains(PREFS_STATUS_KEY))
      {
         status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }



   /**
    * Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can filter on it.
    */
   public static String getActionPrefix()
   {
      return "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.";
   }


   
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }



   /**
    * These helpers read the persisted status, not the instance field, so they work from any
    * ContextWrapper without a reference to the service.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }


   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Broadcasts sent through this manager stay inside the app process; every send in this class
      // depends on this being set before onHandleIntent runs.
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   
   
   @Override
   public void onDestroy()
   {
      // Don't interrupt the loader if we're saving.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
         if (loader.isPending() || loader.isRunning())
         {
            // Cancellation is signalled by setting the loader's state directly; the running load
            // observes it through isCancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

     if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }
   
   
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            // LOADING is persisted before any work so isLoadingOrExpanding reports true for the
            // whole job.
            saveStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default only applies when the extra is absent; intents from
            // createLoadIntent always carry 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

            if (playlistFileName != null && !"".equals(playlistFileName))
            {
               Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
               // Cancellation is checked before the result, so a cancelled load reports
               // CANCELLED_LOADING even if a playlist was returned.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
               {
                  saveStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFileName, null);
               }
               else if (newPlaylist != null)
               {
                  if (newPlaylist != null)
                  {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(newPlaylist);

                     loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcaster.sendBroadcast(loadedIntent);
                  }
               }
               else
               {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // Carries the status loadPlaylist recorded on its way to null, such as STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                  broadcaster.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               saveStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFileName, null);
            }
         } //LOAD
         else if (ACTION_EXPAND_PLAYLIST.equals(action))
         {
            saveStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            Playlist currentPlaylist = getCurrentPlaylist();
            String currentPlaylistId = null;

           

            if (currentPlaylist != null)
            {
               currentPlaylistId = currentPlaylist.id;

               // Missing resource ids default to 0, and getStringArray(0) throws
               // Resources.NotFoundException, so callers must supply all four arrays.
               int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // A null filename passes this check; savePlaylist then rejects it and records
               // ERROR_SAVING after the expand has succeeded.
               if (!"".equals(newPlaylistFileName))
               {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // Catches a cancel that arrived before expanding began; this path returns early and
               // skips the end-of-expand checks.
               if (cancelled)
               {
                   saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, currentPlaylist.id);
                   return;
               }
               else if (currentPlaylist != null)
               {
                  Resources r = getResources();
                  if (r != null)
                  {
                     // Built from the current playlist's id and name, with its other metadata
                     // copied over before expanding the four resource arrays.
                     expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                     if (expander != null)
                     {
                        String[] fileNames = r.getStringArray(fileResId);
                        String[] titles = r.getStringArray(titleResId);
                        String[] descriptions = r.getStringArray(descriptionResId);
                        String[] trackTypes = r.getStringArray(trackTypeResId);

                        expander.description = currentPlaylist.description;
                        expander.website = currentPlaylist.website;
                        expander.category = currentPlaylist.category;
                        expander.author = currentPlaylist.author;
                        newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel takes precedence over the result, mirroring the load branch.
               if (expander != null && expander.isCancelled())
               {
                  saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
               else if (newPlaylist != null)
               {
                  // EXPANDED is recorded and AudioService notified before the broadcast and before
                  // currentPlaylist is replaced.
                  saveStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist.
                  AudioService.onPlaylistExpanded(newPlaylist);

                  if (newPlaylist != null)
                  {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(newPlaylist);
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcaster.sendBroadcast(expandedIntent);
                  }

                  if (saveAfterExpanding)
                  {
                     // Saving afterwards moves the status from EXPANDED to SAVING and then to
                     // SAVED or ERROR_SAVING, so readers see only the final outcome.
                     savePlaylist(newPlaylist, newPlaylistFileName);
                  }
               }
               else
               {
                   saveStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistId);
               }
            }
            else
            {
               saveStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE_PLAYLIST.equals(action))
         {
            saveStatus(PlaylistStatus.SAVING);

            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

            Playlist currentPlaylist = getCurrentPlaylist();
            // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, playlistFileName);
         }
         else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action))
         {
         }
      }
   }

   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Handled here because IntentService runs queued intents one after another, so
         // onHandleIntent would only see the cancel after the running job ended; the intent is
         // still queued by super, and the empty branch in onHandleIntent ignores it.
         if (ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction()))
         {
            // First, flag that we are cancelled.
            cancelled = true;

            if (loader != null)
            {
               // Then interrupt the loader.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // And finally, stop ourselves.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }



   /**
    * Every path that does not return after a successful write falls through to the shared error
    * tail, including a null playlist, a null or empty filename and an IOException.
    */
   private void savePlaylist(Playlist playlist, String playlistFileName)
   {
      if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
      {
         // Assume the best case scenario.   We will be changing it to an error later, if we need to.
         saveStatus(PlaylistStatus.SAVING);

         // Assigned to the shared loader field; because status is SAVING, onDestroy will not mark
         // this loader cancelled mid-write.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, playlistFileName);
               saveStatus(PlaylistStatus.SAVED);

               Intent savedIntent = new Intent();
               savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
               broadcaster.sendBroadcast(savedIntent);

               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      saveStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
   }

   private void saveStatus(PlaylistStatus status)
   {
      // The field is set first so broadcasts built right after this call report the new status
      // through status.name().
      this.status = status;

      SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(PREFS_STATUS_KEY, status.name());
            // commit writes synchronously, so a readStatus call made after this returns sees the
            // new value.
            editor.commit();
         }
      }
   }

   private void broadcastError(String playlistFileName, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // The status extra is always present; filename and id are added only when non-null, so
      // receivers must handle either being absent.
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (playlistFileName != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
      }
      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcaster.sendBroadcast(errorIntent);
   }
}
