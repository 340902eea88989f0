/*
 * Runs playlist work on the single worker thread of an IntentService: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the in-memory current playlist from four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Progress is
 * recorded as a PlaylistStatus both in a field and in private shared preferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can report it from any context. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status. CANCEL is handled
 * in onStartCommand on the main thread, before the intent is queued, by flagging the service and
 * cancelling the current loader and expander.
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
 * A background service that manages the loading, expansion, and saving of
 * playlists. Work in progress can be cancelled with a CANCEL action.
 */
public class Radio75593_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra
     * from it, so setStatus must run before broadcastError or the not-loaded broadcast.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean         cancelled;
    /**
     * Expander of the latest EXPAND request, kept in a field so that onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander builder;

    // The current playlist, kept in memory between invocations of the service.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which the framework runs before onStartCommand and onHandleIntent, so
     * every broadcast can rely on it.
     */
    private LocalBroadcastManager  broadcastManager;
    
    /**
     * Replaced by each load and each save, so a cancel reaches whichever of them ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Builds an explicit LOAD intent for this service; the action is the prefix plus
     * "action.LOAD", which onHandleIntent matches exactly.
     */
    static Intent createLoadIntent(Context context, String fPl) {
        // Build load intent.
        Intent intentLoad = new Intent(Radio75593_PlaylistManager.getActionPrefix() + "action.LOAD",
                                       null, context, Radio75593_PlaylistManager.class);
        // The extra keys use their own string, distinct from the action prefix returned by
        // getActionPrefix.
        intentLoad.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fPl);
        // A max age of 0 disables the staleness check.
        intentLoad.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            (long)0);
       
        return intentLoad;
    }

    /**
     * Returns null when the load is cancelled, stale or failed; the status shows which,
     * except on cancel.
     */
    private Playlist loadPlaylist(String fPl, long maxAgeMilliSecs) {
        // Example of the age check: with now 10000, a loader timestamp of 4000 and a max age of
        // 5000, diff is 6000, which is above 5000, so the status becomes STALE and null is
        // returned. A timestamp later than now gives a negative diff and is also stale.
        Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age excludes the time spent in
                // load.
                long diff, now = System.currentTimeMillis();
                loader.load(this, fPl);
                // If we've cancelled or the loader failed, return a null
                // result.
                if (loader.isCancelled()) return result;
                // Checked after the cancel test, so a cancelled load returns null without changing
                // the status; onHandleIntent then reports it as CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                diff = now - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
                    // Too old -- report it as stale.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    // Only a fresh playlist is passed to the audio service; stale, missing and
                    // failed loads leave it untouched.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Register the loaded playlist with the audio service.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Reads the status persisted by setStatus, so any component holding a context can query it
     * without a reference to the service. If nothing has been stored yet, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus    newStatus = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager",
                                             Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text is always written by setStatus as an enum name, so valueOf maps it
            // back to the same constant.
            newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                               PlaylistStatus.UNKNOWN.name()));
        }

        return newStatus;
    }


    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.";
    }


    /**
     * Sets the playlist kept as the current one.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // Writes the static field shared with onHandleIntent, which reads it for EXPAND and SAVE
        // and replaces it after a successful load or expand.
        currentPlaylist = newPlaylist;
    }

    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio75593_PlaylistManager() {
        super("Radio75593_PlaylistManager");
    }


    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename without creating a
     * loader. On success it sends PLAYLIST_SAVED with the filename; an IOException falls through
     * to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String fPl) {
        if (playlist == null || fPl == null || "".equals(fPl)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fPl, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Create a loader instance, and use it to save the file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Assigning the loader to the field lets a CANCEL arriving during the save mark it
            // cancelled.
            loader.save(this, fPl);
            // Notify everyone that we're done.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Radio75593_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fPl);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw, because the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fPl, null);
    }


    /**
     * The field and the preferences are both updated, so the worker thread's broadcasts and other
     * components reading getStatus see the same value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        SharedPreferences      prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager",
                                     Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }


    /**
     * Error broadcast whose STATUS extra is the current status field; the filename and playlist id
     * extras are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filespec, String iPL) {
        Intent intent = new Intent();
        intent.setAction(Radio75593_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS",
                        status.name());
        if (filespec != null) {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                            filespec);
        }

        if (iPL != null) {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID",
                            iPL);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns null until a load or expand has succeeded or setCurrentPlaylist has been given a
     * playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader's state is left as it is; otherwise a running or
     * pending loader is marked CANCELLED. A running or pending expander is cancelled in every
     * case.
     */
    @Override
    public void onDestroy() {
    	// Stop any expand/load actions that are in progress.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and SAVE
     * queued together never overlap. Unknown actions and a null intent do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio75593_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fPl = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                // When the extra is absent the max age is one day; createLoadIntent passes 0,
                // which turns the check off.
                long maxAgeMilliSecs = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                           DateUtils.DAY_IN_MILLIS);
                if (fPl == null || "".equals(fPl)) {
                    // No filename passed to loader -- error and continue.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fPl, null);
                } else {
                    // Cancellation is tested before the result, so a load cancelled after reading
                    // is reported as CANCELLED_LOADING even if a playlist came back.
                    Playlist result = loadPlaylist(fPl, maxAgeMilliSecs);
                    // Report a cancellation of the service, the loader or the expander.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fPl, null);
                    } else if (result == null) {
                        // Loading of the playlist failed -- notify everyone.
                        Intent broadcastIntent = new Intent();
                        // Sent for stale, missing or unreadable files and for a failed loader; the
                        // status extra tells them apart.
                        broadcastIntent.setAction(Radio75593_PlaylistManager.getActionPrefix()
                                         + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                        // tells receivers why nothing was loaded.
                        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS",
                                         status.name());
                        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                                         fPl);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (result != null) {
                        // Notify everyone that we loaded a playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio75593_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed or stale load keeps the previous
                        // current playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fPl);
                        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID",
                                         result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((Radio75593_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the playlist already held in currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first; otherwise the else branch at the end reports
                // ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                	String iPlaylist = current.id;
                    // Resource ids of the string arrays the playlist is expanded with.
                    int filesID = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                                                     0);
                    int titlesID = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                                                      0);
                    int descriptionsID =
                        intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                           0);
                    int trackTypesID =
                        intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                           0);
                    String fPl = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                    // Examples: a filename of "" turns saving off whatever the extra says; a null
                    // filename still reads the extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saving = !"".equals(fPl) ?
                        intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                               false) : false;

                    Playlist result;
                    // The flag set by onStartCommand is checked once here; a cancel arriving
                    // during expansion is caught by the builder check after expand.
                    if (cancelled) {
                        // Cancelled before expanding started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the id and name of the current one, so
                            // receivers can match the PLAYLIST_EXPANDED id to the playlist they
                            // already know.
                            builder = new Playlist.PlaylistExpander(current.id, current.name);

                            if (builder != null) {
                                // Each array comes from the resource id given in the intent, and
                                // all four are passed to expand together.
                                String[] filesArray = res.getStringArray(filesID);
                                String[] titlesArray = res.getStringArray(titlesID);
                                String[] descArray = res.getStringArray(descriptionsID);
                                String[] typesArray = res.getStringArray(trackTypesID);

                                // Carry the settings of the old playlist over to the expander.
                                builder.description = current.description;
                                builder.author = current.author;
                                builder.category = current.category;
                                builder.website = current.website;
                                result = builder.expand(filesArray,
                                                           titlesArray,
                                                           descArray,
                                                           typesArray).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }

                    // The expander was cancelled, so we're done.
                    if (builder != null && builder.isCancelled()) {
                        // Takes priority over a non-null result, so an expansion cancelled midway
                        // is never published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, iPlaylist);
                    } else if (result != null) {
                        // The audio service is told before currentPlaylist is replaced and before
                        // the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the audio service the playlist was expanded.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // Notify everyone that we created a playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio75593_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID",
                                             result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If we wanted to save after expanding, do so now.
                        if (saving) {
                            // The expanded playlist is saved, not the one that was current before;
                            // savePlaylist moves the status on from EXPANDED to SAVING, then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(result, fPl);
                        }
                    } else {
                        // Expanding failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, iPlaylist);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Radio75593_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist exists.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));
            } else if ((Radio75593_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel before the intent is queued, so work in progress stops at once.
            if ((Radio75593_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Raised here and read by the LOAD and EXPAND branches of onHandleIntent.
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling the loader and
                // expander again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
