/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL actions built from
 * getActionPrefix. onHandleIntent handles these requests one at a time on the worker thread, while
 * onStartCommand catches CANCEL as it arrives so it can stop work already under way. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so static queries such as
 * isLoading can read it from other components. The static currentPlaylist carries the loaded or
 * expanded playlist from one request to the next and is the input to EXPAND and SAVE.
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

public class Radio75580_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. A successful LOAD or EXPAND sets it, as does
     * setCurrentPlaylist, and EXPAND and SAVE read it, so a SAVE before any playlist exists ends
     * in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status, kept in step with the stored one by setStatus; broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio75580_PlaylistManager() {
        super("Radio75580_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
     * without error is accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context,
                                   String fileName) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Radio75580_PlaylistManager.class);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, fails to read or is cancelled, and the stored
     * status tells which. A new loader is kept in the field so a CANCEL arriving on the main
     * thread can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            if (loader != null) {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
                    // exceeds the limit, so the result is STALE and null. A negative age, meaning
                    // a timestamp in the future, is treated as stale too.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus and falls back to UNKNOWN when the key is absent. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    /**
     * Every action and broadcast name in this class is built by appending to this prefix.
     */
    public static String getActionPrefix() {
        return "com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with an ERROR broadcast.
     * Otherwise the outcome is either PLAYLIST_SAVED carrying the file name, or ERROR_SAVING with
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the playlist being written. onDestroy leaves it running while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    { // send PLAYLIST_SAVED broadcast
                        Intent intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", fileName);

                        broadcaster.sendBroadcast(intent);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from any component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences settings = this.getSharedPreferences(
                "com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this.
     * File name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too, because an EXPAND request may end by saving.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every handler sends through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancels an unfinished loader or expander when the service goes down, except that a
        // loader in use while SAVING is left alone.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                long maxAgeMillis = intent.getLongExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel checks come before the playlist check, so a cancelled request
                    // reports CANCELLED_LOADING even if loading produced a playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            // send PLAYLIST_LOADED broadcast
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {

                        // send PLAYLIST_NOT_LOADED broadcast
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {

                    // A missing or empty file name is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;

                // Expansion works on the playlist held in the static field at this moment. With
                // none, the result is ERROR_EXPANDING and an ERROR broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    int filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String toBeSaved = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here. A null name leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(toBeSaved))
                            && intent.getBooleanExtra(
                            "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before expansion starts ends the request with no expander
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander copies the playlist's metadata, then builds tracks from
                            // four parallel string arrays read by resource id.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (expander != null) {

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.website = playlist.website;

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);

                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checking for cancellation first means an expander stopped from
                    // onStartCommand reports CANCELLED_EXPANDING instead of success or error.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (result != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The same result is
                        // published through currentPlaylist just below.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {

                            // send PLAYLIST_EXPANDED broadcast
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so a later SAVE or
                            // EXPAND uses the expanded playlist.
                            currentPlaylist = result;

                            expandedIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after PLAYLIST_EXPANDED is sent, so receivers get the
                        // expansion result before the save result.
                        if (saveAfterExpanding) {

                            savePlaylist(result, toBeSaved);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {

                    // No current playlist is available to expand, so no playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when its input is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {

                expander.cancel();
            }

            // Stops the service at once: IntentService drops the intents still queued, and
            // onDestroy cancels any loader or expander still started.
            stopSelf();
        }

        // The superclass call still queues the intent, CANCEL included, and onHandleIntent does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
