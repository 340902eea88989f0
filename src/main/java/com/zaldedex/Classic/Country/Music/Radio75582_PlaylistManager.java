/*
 * Runs playlist loading, expanding and saving as queued work on the background thread of an
 * IntentService, driven by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a
 * PlaylistStatus both in the instance and in a private SharedPreferences file, so the static
 * status helpers can read it from any ContextWrapper without a service instance. Results go out as
 * local broadcasts carrying filename, status and playlist id extras. A loaded or expanded playlist
 * becomes the static current playlist, which later EXPAND and SAVE intents work on. A CANCEL
 * intent is acted on in onStartCommand, before it is queued, by flagging the active loader and
 * expander.
 */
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
 * Work intents are handled one at a time on the IntentService worker thread, while onStartCommand
 * and onDestroy run on the main thread, so the two sides share state through the volatile fields
 * below.
 */
public class Radio75582_PlaylistManager extends IntentService {

	   // extras for payload in broadcast intents
	   public static final String EXTRA_FILENAME = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	   /**
	    * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
	    * PlaylistStatus.valueOf.
	    */
	   public static final String EXTRA_STATUS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS";
	   public static final String EXTRA_PLAYLIST_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID";

	   // extras for payload in LOAD action intents
	   public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	   // extras for payload in EXPAND action intents
	   public static final String EXTRA_SAVE_AFTER_EXPANDING ="com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	   public static final String EXTRA_FILES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID";
	   public static final String EXTRA_TITLES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID";
	   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	   // actions of the broadcast intents
	   private static final String ACTION_PLAYLIST_LOADED ="com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	   private static final String ACTION_PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	   private static final String ACTION_PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	   private static final String ACTION_ERROR ="com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.ERROR";

	   // actions for intents passed as args to service calls
	   private static final String ACTION_LOAD = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.LOAD";
	   private static final String ACTION_EXPAND = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.EXPAND";
	   private static final String ACTION_SAVE = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.SAVE";
	   /**
	    * A CANCEL intent still reaches the work queue after onStartCommand has acted on it, but
	    * the handler does nothing with it there.
	    */
	   private static final String ACTION_CANCEL = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.CANCEL";

	   // name for shared preferences file we use to store state across multiple service calls
	   private static final String PREFERENCES_FILE_NAME = "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager";

	   // the currently selected playlist, shared across service calls
	   private static Playlist currentPlaylist;

	   // logical mutex state variables
	   private volatile Playlist.PlaylistLoader loader;
	   /**
	    * Both are replaced by each new load, save or expansion, so a CANCEL from the main thread
	    * always reaches the most recent one; volatile makes the new reference visible across
	    * threads.
	    */
	   private volatile Playlist.PlaylistExpander expander;

	   // internal flag for cancelling threads
	   private volatile boolean cancelled;

	   // current state of our mutex flag
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	   // for broadcast action intents
	   private android.support.v4.content.LocalBroadcastManager broadcaster;

	   /**
	    * Returns the loaded playlist only when the load neither failed nor was cancelled and
	    * passes the age check; otherwise it returns null and, except on cancellation, leaves a
	    * status that explains why.
	    */
	   private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	   {
	      Playlist playlist = null;
	      PlaylistStatus intermediaryErrorStatus;

	      loader = new Playlist.PlaylistLoader();
	      if (loader != null)
	      {
	         try
	         {
	            // keep track of the time that we start loading; we will use this later
	            // to check for stale data
	            long startTime = System.currentTimeMillis();
	            loader.load(this, filename);
	            // don't set status if we're in the process of being cancelled
	            if ((!loader.isCancelled()) && (!loader.hasFailed()))
	            {
	               // Example: startTime 100,000,000 and a file timestamp of 10,000,000 give an age
	               // of 90,000,000 ms, which exceeds the default one-day limit of 86,400,000 ms,
	               // so the playlist is reported STALE; a negative age (timestamp after the start)
	               // is treated as stale as well.
	               long age = startTime - loader.timestamp;
	               // a max age of 0 or less disables the staleness check
	               if ((maxAgeInMillisecs > 0L) && ((age < 0L) || (age > maxAgeInMillisecs)))
	               {
	                  // post status of STALE
	                  setStatus(PlaylistStatus.STALE);
	                  // onHandleIntent turns this null into a PLAYLIST_NOT_LOADED broadcast whose
	                  // status extra is STALE.
	                  return null;
	               }

	               playlist = loader.getPlaylist(this);
	               setStatus(PlaylistStatus.FRESH);

	               // The audio service is told about the playlist before onHandleIntent makes it
	               // current and broadcasts it.
	               AudioService.onPlaylistLoaded(playlist);
	               return playlist;
	            }
	            // A cancelled load that did not fail sets no status here, leaving LOADING until
	            // onHandleIntent records CANCELLED_LOADING.
	            if (loader.hasFailed())
	            {
	               setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            return playlist;
	         }
	         catch (FileNotFoundException e)
	         {
	            intermediaryErrorStatus = PlaylistStatus.NOT_FOUND;
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	            intermediaryErrorStatus = PlaylistStatus.ERROR_LOADING;
	         }
	         // Only reached through the catch blocks, so the status distinguishes a missing file
	         // (NOT_FOUND) from any other I/O failure.
	         setStatus(intermediaryErrorStatus);
	      }
	      return playlist;
	   }

	   /**
	    * A null playlist, a null filename or an empty filename skips the save entirely and is
	    * reported the same way as a failed write: ERROR_SAVING plus an error broadcast.
	    */
	   private void savePlaylist(Playlist playlist, String filename)
	   {
	      boolean success = false;

	      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
	      {
	         setStatus(PlaylistStatus.SAVING);
	         // Wrapping the playlist in a fresh loader replaces the loader field, so onDestroy
	         // sees SAVING and leaves this loader's state untouched.
	         loader = new Playlist.PlaylistLoader(playlist);

	         if (loader == null) {
	            return;
	         }

	         try
	         {
	            loader.save(this, filename);
	            success = true;
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	         }
	      }

	      if (success)
	      {
	         setStatus(PlaylistStatus.SAVED);

	         Intent savedIntent = new Intent();
	         savedIntent.setAction(ACTION_PLAYLIST_SAVED);
	         savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	         savedIntent.putExtra(EXTRA_FILENAME, filename);
	         broadcaster.sendBroadcast(savedIntent);
	      }
	      else
	      {
	         // Must precede broadcastError, which copies the current status into the error intent.
	         setStatus(PlaylistStatus.ERROR_SAVING);

	         // broadcast the error
	         broadcastError(filename, null);
	      }
	   }

	   /**
	    * commit() writes synchronously, so a readStatus call made right after this returns sees
	    * the new value.
	    */
	   private void setStatus(PlaylistStatus status)
	   {
	      // update the current member variable
	      this.status = status;

	      // persist to the shared pref file
	      SharedPreferences storage = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	      if (storage != null)
	      {
	         SharedPreferences.Editor storageEditor = storage.edit();
	         if (storageEditor != null)
	         {
	            storageEditor.putString("STATUS", status.name());
	            storageEditor.commit();
	         }
	      }
	   }

	   private void broadcastError(String filename, String playlistId)
	   {
	      Intent statusIntent = new Intent();
	      statusIntent.setAction(ACTION_ERROR);
	      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      // The status extra always reflects the last setStatus call, so callers set the error
	      // status first.
	      statusIntent.putExtra(EXTRA_STATUS, status.name());

	      // include extra items if they are non-null
	      if (filename != null)
	      {
	         statusIntent.putExtra(EXTRA_FILENAME, filename);
	      }
	      if (playlistId != null)
	      {
	         statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	      }

	      broadcaster.sendBroadcast(statusIntent);
	   }

	   /**
	    * Passing 0 here overrides the one-day default that onHandleIntent applies when the extra
	    * is absent.
	    */
	   static Intent createLoadIntent(Context context, String filename)
	   {
	      Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio75582_PlaylistManager.class);
	      loadIntent.putExtra(Radio75582_PlaylistManager.EXTRA_FILENAME, filename);
	      // a max age of 0 disables the staleness check
	      loadIntent.putExtra(Radio75582_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	      return loadIntent;
	   }

	   static Playlist getCurrentPlaylist()
	   {
	      return currentPlaylist;
	   }

	   static void setCurrentPlaylist(Playlist playlist)
	   {
	      currentPlaylist = playlist;
	   }

	   /**
	    * These checks read only the persisted status, so they work from any component in the app
	    * without binding to or starting the service.
	    */
	   static boolean isLoadingOrExpanding(ContextWrapper context)
	   {
	      PlaylistStatus status = readStatus(context);
	      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	   }

	   static boolean isExpanding(ContextWrapper context)
	   {
	      return readStatus(context) == PlaylistStatus.EXPANDING;
	   }

	   static boolean isSavingOrExpanding(ContextWrapper context)
	   {
	      PlaylistStatus status = readStatus(context);
	      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	   }

	   static PlaylistStatus readStatus(ContextWrapper context)
	   {
	      // internal helper
	      PlaylistStatus status = PlaylistStatus.UNKNOWN;

	      SharedPreferences storage = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	      if ((storage != null) && (storage.contains("STATUS")))
	      {
	         // A missing key keeps UNKNOWN; a stored key holds a name written by setStatus.
	         status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	      }
	      return status;
	   }


	   /**
	    * Matches the prefix of the action and broadcast constants, which differs from the prefix
	    * used by the extra keys.
	    */
	   public static String getActionPrefix()
	   {
	      return "com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.";
	   }

	   public Radio75582_PlaylistManager()
	   {
	      super("Radio75582_PlaylistManager");
	   }

	   /**
	    * While saving, the loader is left alone so the write in progress is not marked cancelled;
	    * an active expander is always cancelled.
	    */
	   @Override
	   public void onDestroy()
	   {
	      // don't want to break the current state of things if we're saving
	      if ((status != PlaylistStatus.SAVING) && (loader != null))
	      {
	         if ((loader.isPending()) || (loader.isRunning()))
	         {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	         }
	      }
	      if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
	      {
	         expander.cancel();
	      }
	      super.onDestroy();
	   }

	   @Override
	   public void onCreate()
	   {
	      super.onCreate();

	      // prepare to broadcast status events
	      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	   }

	   /**
	    * Status is set before any work so the static helpers report LOADING, EXPANDING or SAVING
	    * as soon as the intent is picked up.
	    */
	   @Override
	   protected void onHandleIntent(Intent workIntent) {
	      if (workIntent != null)
	      {
	         final String action = workIntent.getAction();
	         if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            // we got an intent to load in a playlist
	            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            // When the extra is absent the staleness limit defaults to one day;
	            // createLoadIntent sends 0 to turn the check off.
	            long maxAgeInMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            // do the work
	            if ((filename != null) && (!"".equals(filename)))
	            {
	               // load the playlist
	               Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

	               // report a cancellation if we are trying to stop
	               if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && (!((expander != null) && (expander.isCancelled()))))
	                  if (playlist != null)
	                  {
	                     // update the current playlist in memory (static variable) and notify clients
	                     // so they can fetch it
	                     if (playlist != null)
	                     {
	                        // Reached only when no cancellation was seen and a playlist was
	                        // returned; the playlist is made current before the broadcast so
	                        // receivers that fetch it get the new one.
	                        Intent successIntent = new Intent();
	                        successIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(playlist);
	                        successIntent.putExtra(EXTRA_FILENAME, filename);
	                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(successIntent);
	                     }
	                  }
	                  else
	                  {
	                     // Not cancelled but no playlist: the status extra tells STALE, NOT_FOUND
	                     // and ERROR_LOADING apart.
	                     Intent errorIntent = new Intent();
	                     errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                     errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                     errorIntent.putExtra(EXTRA_STATUS, status.name());
	                     errorIntent.putExtra(EXTRA_FILENAME, filename);
	                     broadcaster.sendBroadcast(errorIntent);
	                  }
	               else
	               {
	                  // Any of the service flag, a cancelled loader or a cancelled expander counts
	                  // as a cancellation of this load.
	                  setStatus(PlaylistStatus.CANCELLED_LOADING);
	                  broadcastError(filename, null);
	               }
	            }
	            else
	            {
	               // A null or empty filename is reported without attempting a load.
	               setStatus(PlaylistStatus.ERROR_LOADING);
	               // broadcast the error
	               broadcastError(filename, null);
	            }
	         }
	         else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);

	            // Expansion always works on the static current playlist, so a successful load must
	            // come first.
	            Playlist playlistToExpand = getCurrentPlaylist();
	            if (playlistToExpand == null)
	            {
	               setStatus(PlaylistStatus.ERROR_EXPANDING);
	               broadcastError(null, null);
	               return;
	            }
	            Playlist expandedPlaylist = null;
	            String playlistId = playlistToExpand.id;

	            // Each extra defaults to 0, so callers are expected to supply all four
	            // string-array resource ids.
	            final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            // Auto-save needs the boolean extra set to true and a filename that is not empty.
	            final boolean autoSaveAfterExpanding = ((!("".equals(filename)) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true)));
	            // The flag is set by a CANCEL handled in onStartCommand on this service instance.
	            if (cancelled)
	            {
	               // abort expanding before we begin
	               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	               // broadcast the error
	               broadcastError(null, playlistToExpand.id);
	               return;
	            }
	            else if (playlistToExpand != null)
	            {
	               Resources res = getResources();
	               if (res != null)
	               {
	                  // the expander starts from the id and name of the current playlist
	                  expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	                  // do the work
	                  if (expander != null)
	                  {
	                     String[] files = res.getStringArray(filesResId);
	                     String[] titles = res.getStringArray(titlesResId);
	                     String[] descriptions = res.getStringArray(descriptionsResId);
	                     String[] trackTypes = res.getStringArray(trackTypesResId);

	                     // carry the envelope items of the current playlist over to the expanded one
	                     expander.author = playlistToExpand.author;
	                     expander.category = playlistToExpand.category;
	                     expander.description = playlistToExpand.description;
	                     expander.website = playlistToExpand.website;

	                     // The four arrays are handed over together, and the built playlist keeps
	                     // the id and name copied from the current playlist.
	                     expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                  }
	               }
	            }

	            // report a cancellation if the expander was cancelled
	            if ((expander != null) && (expander.isCancelled()))
	            {
	               // Cancellation takes precedence even when expand returned a playlist, so a
	               // cancelled result never becomes current.
	               setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	               // broadcast the error
	               broadcastError(null, playlistId);
	            }
	            else if (expandedPlaylist != null)
	            {
	               setStatus(PlaylistStatus.EXPANDED);
	               // The audio service receives the expanded playlist, which becomes current
	               // just below.
	               AudioService.onPlaylistExpanded(expandedPlaylist);
	               if (expandedPlaylist != null)
	               {
	                  Intent successIntent = new Intent();
	                  successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                  successIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                  // Made current before the broadcast, as after a load, and before any
	                  // auto-save so a later SAVE intent writes this playlist.
	                  setCurrentPlaylist(expandedPlaylist);
	                  successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                  broadcaster.sendBroadcast(successIntent);
	               }

	               // Runs only after the expanded broadcast has gone out, so receivers see
	               // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
	               if (autoSaveAfterExpanding)
	               {
	                  savePlaylist(expandedPlaylist, filename);
	               }
	            }
	            else
	            {
	               setStatus(PlaylistStatus.ERROR_EXPANDING);

	               // broadcast the error
	               broadcastError(null, playlistId);
	            }
	         }
	         else if (ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again itself; setting it here makes the status visible
	            // even when the save is skipped for a bad filename.
	            setStatus(PlaylistStatus.SAVING);
	            // we got an intent to save a playlist
	            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            // Saves whatever is current, which is the last loaded or expanded playlist, or
	            // null if there is none.
	            Playlist playlistToSave = getCurrentPlaylist();

	            savePlaylist(playlistToSave, filename);
	         }
	         else if (ACTION_CANCEL.equals(action)) {
	            // cancelling is handled in onStartCommand
	         }
	      }
	   }

	   /**
	    * Cancels on the main thread because the worker thread would only see a CANCEL intent after
	    * the current job had finished.
	    */
	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
	      if (intent != null)
	      {
	         final String action = intent.getAction();
	         if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null)
	            {
	               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null)
	            {
	               expander.cancel();
	            }
	            stopSelf();
	         }
	      }
	      // Every intent, CANCEL included, still goes to the IntentService queue.
	      return super.onStartCommand(intent, flags, startId);
	   }
	}
