/*
 * Keeps one in-memory AudioCacheMap of audio entries as the current cache and runs the work on it
 * through other services: AudioCacheLoader and AudioCacheSaver read and write cache files,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads meant for a cache file
 * that is not current. Requests arrive through the public methods, reached by bound clients
 * through ServiceBinder, or as onStartCommand actions; each starts a helper service by intent.
 * Results come back as local broadcasts to four receivers registered in onCreate, which update the
 * map and send AudioCache.* broadcasts. A static registry maps file names to maps so a helper
 * given only a name can reach the map. A download counter keeps the service in the foreground;
 * when it reaches zero, unsaved changes are saved and the foreground notification is removed.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.zaldedex.Classic.Country.Music.AudioCacheMap.AudioCacheMapListener;
import com.zaldedex.Classic.Country.Music.CacheItem.CacheState;
import com.zaldedex.Classic.Country.Music.CacheListener.AudioCacheListener;
import com.zaldedex.Classic.Country.Music.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the cache file that `cache` belongs to. While it is empty, selectCacheFile opens the
     * first named file with merge on, so entries already in the unnamed map are passed along to
     * it.
     */
    private String currentFileName = "";

    /**
     * URIs with a download in flight, added when a download is started here or reported
     * DOWNLOADING. The set is created on first add and set back to null when it empties, so null
     * means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Download requests that hold the foreground notification; startDownload raises it and
     * releaseDownloadRequest lowers it.
     */
    private int activeDownloads;

    /**
     * File whose load waits for a save to finish; when the saver reports SAVED, CANCELLED or
     * ERROR, a non-empty name is loaded and cleared, and loadFile also clears it when it loads
     * that same name.
     */
    private String queuedFileName = "";

    /**
     * Compared with lastSaveTime to decide whether the cache needs saving. Example: a save starts
     * at 1000 and a status change comes at 1005; when SAVED arrives, lastSaveTime becomes 1000,
     * which is still below 1005, so the change stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the current save was started; copied into lastSaveTime only on SAVED, so a change made
     * while the save ran still counts as unsaved.
     */
    private long savingStartTime;

    /**
     * Attached to every map this service adopts; turns a map's delete result into a DELETED
     * broadcast or into an ERROR broadcast whose message names the file.
     */
    private AudioCacheMapListener mapListener =
            new AudioCacheMapListener() {
                @Override
                public final void onDeleteResult(
                        final String key, final String filename, final boolean success
                ) {
                    if (success) {
                        broadcastDeleted(key, filename);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                    }
                }
            };

    /**
     * Map in use before any file is opened; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Set as the status listener of each adopted map. Every status change marks the cache unsaved,
     * is broadcast with the state's enum name and the key, and is then passed to `listener` if one
     * is set.
     */
    private AudioCacheListener statusListener =
            new AudioCacheListener() {
                @Override
                public final void onStatusChanged(final String key, final CacheState status) {
                    // This stamp is the only thing a status change does to the saved/unsaved state
                    // checked by hasUnsavedChanges.
                    lastChangeTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.STATUS_CHANGE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILE", key);

                    // localBroadcastManager is assigned in onCreate, and the listener is only
                    // attached to a map from onCreate or openCacheFile.
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    if (listener != null) {
                        listener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Each receiver field is null while unregistered; onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File whose save is in flight, "" when none; saveCacheFile will not start a second save of
     * the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File whose plain load is in flight, "" when none; loadFile skips a repeat of the same name,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR are handled only for this name.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once by getNotificationBuilder and then reused, so the startForeground notification
     * and later progress updates come from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional observer; when non-null, statusListener calls it after broadcasting each status
     * change.
     */
    private AudioCacheListener listener;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance and holds the maps of files that are not
     * current. The ConcurrentHashMap is created by the first putCacheMap call; until then lookups
     * return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Adds, replaces or, when map is null, removes the entry for a name; an empty or null name is
     * ignored.
     */
    public static void putCacheMap(
            final String filename,
            final AudioCacheMap map
    ) {
        // The middle clause creates the registry on first use as a side effect of the guard, so
        // every later statement can use cacheMaps.
        if (
                filename == null || filename.length() <= 0 ||
                        (cacheMaps == null && (cacheMaps = new ConcurrentHashMap<>()) == null) ||
                        cacheMaps == null
        ) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Used when the last download is released and in onDestroy; it saves the current map under
     * currentFileName only if a change came after the last confirmed save.
     */
    private void saveCache() {
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFileName, cache);
        }
    }

    private static void markNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first registered under that name.
     * savingStartTime is stored for the SAVED reply, and a request for the name already being
     * saved is dropped.
     */
    private void saveCacheFile(final String file, final AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(file, map);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", file);

            savingFileName = file;
            savingStartTime = System.currentTimeMillis();

            // On Android O and later this starts the saver as a foreground service, so the saver
            // must promote itself to the foreground; older versions get a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes `file` current. With no registered map, a new empty map is made current, registered
     * and loaded from disk; the LOADED reply later calls this method again with merge on and finds
     * the registered map. With a registered map, it is adopted, and with merge on it is given the
     * previous map through merge when they differ. currentFileName changes in both cases.
     */
    private void openCacheFile(final String file, final boolean merge) {
        AudioCacheMap map = getCacheMap(file);

        if (map == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;

            putCacheMap(file, cache);

            loadFile(file);
        } else {
            // An adopted map may still hold listeners from before, or none after onDestroy cleared
            // them, so both are set again.
            map.listener = mapListener;
            map.statusListener = statusListener;

            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }

            cache = map;
        }

        currentFileName = file;
    }

    /**
     * Both times start at 0, so a service that has seen no change reports nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on Android O and later. Ongoing and
     * alert-once, so repeated progress updates neither let the user dismiss it nor sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, even under another name; SAVE_CACHE with an explicit FILENAME
     * uses this to write the current entries to that file.
     */
    private void saveFile(final String filename) {
        saveCacheFile(filename, cache);
    }

    /**
     * ArraySet ignores a URI that is already present, so a DOWNLOADING report after startDownload
     * does not add a second entry.
     */
    private void addPendingDownload(final String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromURI);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when a load or save fails
     * and when a download error carries no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts AudioCacheLoader with a plain startService for a non-empty name that is not already
     * loading. Its LOADED reply is applied only if the name is still currentFileName at that
     * point.
     */
    final void loadFile(final String file) {
        if (file == null || file.length() <= 0 || file.equals(loadingFileName)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", file);

        loadingFileName = file;

        startService(loadIntent);

        if (file.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * The three item setters do nothing when there is no map, as after onDestroy.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sent when a download finishes for the current map and when AudioCacheUpdater confirms one
     * for another cache file.
     */
    final void broadcastDownloaded(final String fromURI, final String toPath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setItemFlag(final String key, final boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a download
     * was started; returns false when there is no map, the URI is empty, or there is no network.
     * Each true path other than the pending one keeps activeDownloads raised until the downloader
     * or updater reports DOWNLOADED, CANCELLED or ERROR.
     */
    public final boolean startDownload(
            final String fromURI,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent
    ) {
        if (isPendingDownload(fromURI)) {
            return true;
        }

        // The foreground notification is shown before the cache is checked
        android.app.Notification notification = getNotificationBuilder().setContentText("").build();
        // Counted before any check, so every call that gets past the pending check raises the
        // count; the early and false returns lower it again.
        activeDownloads++;

        // Uses the same notification id that PROGRESS updates post to, so those updates replace
        // this notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && fromURI != null && fromURI.length() > 0) {
            String toFilename;
            boolean exists = false;

            // An entry that is marked cached but whose file is gone leaves exists false, so it is
            // downloaded again. For example, a deleted file at the stored path falls through to
            // the network branch.
            if (overwrite || !cache.isCached(fromURI)) {
                toFilename = "";
            } else {
                toFilename = cache.getPath(fromURI);

                if (new File(toFilename).exists()) {
                    exists = true;
                }
            }

            // Already present: marked NONE and reported with ALREADY_IN_CACHE, without starting
            // the downloader.
            if (exists) {
                cache.setStatus(fromURI, CacheState.NONE);

                Intent existsIntent = new Intent();

                existsIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.ALREADY_IN_CACHE");
                existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                existsIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
                existsIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH", toFilename);

                localBroadcastManager.sendBroadcast(existsIntent);
                releaseDownloadRequest();
                return true;
            } else if (NetworkState.isConnected()) {
                // QUEUED is set before the downloader starts, which lets cancelDownload act on the
                // entry at once.
                cache.setStatus(fromURI, CacheState.QUEUED);

                (new File(cache.getDirectory())).mkdirs();

                toFilename = cache.createPath(fromURI);

                // The new path is stored on the entry before the TO_PATH extra reads it back with
                // getPath.
                cache.setPath(fromURI, toFilename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH", cache.getPath(fromURI));
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now;
                // FileDownloaderReceiver compares this tag with currentFileName to choose between
                // the current map and AudioCacheUpdater.
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always sent false here; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // The downloader gets text/html as an unacceptable type, so an HTML page served at
                // an audio URL is not kept as audio.
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.zaldedex.Classic.Country.Music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            
                startService(downloadIntent);

                // Recorded after the start, so a repeat call for this URI returns true at the
                // pending check without raising the count again.
                addPendingDownload(fromURI);

                return true;
            }
        }

        // Reached when there is no map, the URI is empty, or there is no network; undoes the
        // increment made above.
        releaseDownloadRequest();
        return false;
    }

    /**
     * Ends one download request. Example: two downloads in flight give a count of 2; the first
     * finish leaves 1 and keeps the foreground, and the second brings it to 0, which saves unsaved
     * changes and calls stopForeground(true), removing the notification. Extra calls are clamped
     * at 0.
     */
    private void releaseDownloadRequest() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCache();

            stopForeground(true);
        }
    }

    /**
     * Sent for deletes made through deleteItem and for successful delete results reported by a
     * map.
     */
    final void broadcastDeleted(final String fromURI, final String toPath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE so the loader receiver folds it into the
     * current map and deletes it. Skipped for an empty name, the current file, or a file marked
     * not found. loadingFileName is not set, so this load does not block a plain load, and a
     * cancel of it is not reported.
     */
    public final void mergeCacheFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean skip = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                skip = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (skip || filename.equals(currentFileName)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", filename);
        loadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.MERGE_AND_DELETE", true);

        startService(loadIntent);
    }

    final void broadcastErrorMessage(final String filename, final String error) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty name or the current name does nothing. With no current name, the file is opened
     * with merge on. Otherwise the current map is registered and saved under its old name before
     * the new file is opened without merge. Example: switching from "a" to "b" keeps the map of
     * "a" in the registry, so selecting "a" again adopts it without reading the disk.
     */
    public final void selectCacheFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFileName)) {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                openCacheFile(filename, true);
                return;
            }

            // Registering the outgoing map lets openCacheFile find it later by name.
            putCacheMap(currentFileName, cache);

            saveFile(currentFileName);
        }

        openCacheFile(filename, false);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(final String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Starts a download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only an entry that is QUEUED or DOWNLOADING is cancelled; the download count is not changed
     * here but when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(final String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            CacheState status = cache.getStatus(fromURI);

            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.zaldedex.Classic.Country.Music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or an uncached key, and true for any
     * cached key. An existing file is deleted in a FileDeleteTask and the entry is cleared only
     * when the delete succeeds. A missing file clears the entry at once without a broadcast. An
     * empty stored path changes nothing but still returns true.
     */
    public final boolean deleteItem(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !NetworkState.isConnected()) {
            return false;
        }

        if (cache.isCached(key)) {
            final String filename = cache.getPath(key);

            if (filename != null && filename.length() > 0) {
                if ((new File(filename)).exists()) {
                    (
                            new FileDeleteTask(
                                    new FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            if (success) {
                                                // onDestroy may have set cache to null before the
                                                // delete task finishes.
                                                if (cache != null) {
                                                    cache.setCached(key, false);
                                                    cache.setStatus(key, CacheState.NONE);
                                                }

                                                broadcastDeleted(key, filename);
                                            } else {
                                                broadcastErrorMessage(
                                                        key,
                                                        getString(R.string.unable_to_delete_file, filename)
                                                );
                                            }
                                        }
                                    }
                            )
                    ).execute(filename);

                    return true;
                } else {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheState.NONE);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        }

        return false;
    }

    /**
     * Without a map this returns "" rather than null.
     */
    public final String getItemPath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }

        return "";
    }

    /**
     * Sent after a plain load of the current file and after a merged load.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a plain load or a save that this service is tracking is cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is set first because the listeners and receivers set up below send or
     * receive through it. NetworkState and the static directory must be ready before any
     * startDownload call.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
                // Create the local broadcast manager
                android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The cache's network checks and its downloads' folder (files/cache) need the app context.
        NetworkState.init(this);
        AudioCacheMap.directory = new File(getFilesDir(), "cache").getPath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );

            // Kept off the lock screen and without badge, lights or vibration; with IMPORTANCE_LOW
            // the progress notification makes no sound.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // The EMPTY sentinel is replaced by a real map so that setting statusListener and later
        // setStatus calls act on this service's own map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared with registration so that no stale in-flight name blocks the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED reply for that save is not
     * received and lastSaveTime is not updated. The map's listeners are then cleared because the
     * map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCache();

        if (cache != null) {
            cache.statusListener = null;
            cache.listener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing; SAVE_CACHE and LOAD_CACHE fall back to the current file when
     * FILENAME is missing or empty; DOWNLOAD and DELETE pass FROM_URI on and ignore the result.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.START")) {
        } else if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

            if (
                    (filename == null || filename.length() == 0) &&
                            currentFileName != null &&
                            currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, for example after a status
            // change at 1005 and a last confirmed save at 1000, it runs; with no change since 1000
            // it is skipped.
            if (!intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

            if (
                    (filename == null || filename.length() == 0) &&
                            currentFileName != null &&
                            currentFileName.length() > 0
            ) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A LOADED reply with MERGE_AND_DELETE merges the loaded file into the current map and removes
     * the file; a plain LOADED opens the loaded map only if it is still the current file. The
     * other actions are handled as described at each branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");
                boolean mergeAndDelete = false;

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.MERGE_AND_DELETE", false)) {
                        // do/while(false) is a block that break can leave early; leaving early
                        // keeps mergeAndDelete false, so no LOADED broadcast and no change stamp
                        // follow.
                        do {
                            if (filename.equals(currentFileName)) {
                                break;
                            }

                            // The loaded map is looked up in the registry by file name; with none
                            // registered, nothing is merged.
                            AudioCacheMap futureCache = getCacheMap(filename);
                            if (futureCache == null) {
                                break;
                            }

                            futureCache.listener = mapListener;
                            futureCache.statusListener = statusListener;

                            // The current map's entries go into the loaded map, which then becomes
                            // the current map while currentFileName stays the same.
                            if (futureCache != cache && cache != null) {
                                futureCache.merge(cache);
                            }

                            cache = futureCache;

                            // Register the merged map under the current file name
                            putCacheMap(currentFileName, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            // Both the cache and the file from which the merge was made should get removed
                            if (file.exists()) {
                                (new FileDeleteTask(
                                        new FileDeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                if (!success) {
                                                    broadcastErrorMessage(
                                                            path,
                                                            getString(R.string.unable_to_delete_file, path)
                                                    );
                                                }
                                            }
                                        }
                                )).execute(path);
                            }

                            // Mark it as not found so it is not merged again
                            markNotFound(AudioCacheService.this, filename);

                            // Drops the merged file's map from the registry so a later lookup by
                            // that name finds nothing.
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            mergeAndDelete = true;
                        } while (false);

                        if (mergeAndDelete) {
                            // Marks the merged result unsaved, so the next saveCache writes it
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merge on, openCacheFile adopts the map registered for this file and
                        // passes it the previous map if they differ.
                        openCacheFile(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                // A cancel for a load other than the one tracked is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                // For a merge load, a missing file is only marked so mergeCacheFile stops asking
                // for it; for the tracked plain load, it is reported as a generic error.
                if (intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                // Errors of merge loads are not reported.
                if (
                        !intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.MERGE_AND_DELETE", false) &&
                                filename != null && filename.equals(loadingFileName)
                ) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies for the save in flight; replies for any other name are ignored. Each of the
     * three outcomes clears savingFileName and starts any queued load, but only SAVED moves
     * lastSaveTime, so after a cancelled or failed save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // savingStartTime rather than the current time is used, so changes made while
                    // the save ran are still newer than lastSaveTime.
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // If we queued the load of a cache we can now trigger it
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // If we queued the load of a cache we can now trigger it
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // If we queued the load of a cache we can now trigger it
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A downloader event is applied to the current map when it is tagged with the current file or
     * when the current map already has the URI. Events without a FROM_URI are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean counted = false;
            boolean current = false;
            String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.AUDIO_CACHE_FILENAME");

            if (filename != null && filename.equals(currentFileName)) {
                current = true;
            }

            // Records the URI as pending so that startDownload for it returns early; this path
            // does not raise activeDownloads, and the clamp in releaseDownloadRequest keeps the
            // count from going below zero on its release.
            if ("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (current || cache.hasItem(fromURI)) {
                    final String toPath = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH");

                    cache.setStatus(fromURI, CacheState.DOWNLOADING);

                    AudioCacheService.this.addPendingDownload(fromURI);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // A plain if, not else-if, but the action strings differ, so at most one of these
            // branches runs.
            if ("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (current || cache.hasItem(fromURI)) {
                    final String toPath = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH");

                    cache.setCached(fromURI, true);
                    cache.setStatus(fromURI, CacheState.DOWNLOADED);

                    // A PendingIntent that was already cancelled is ignored.
                    if (intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the URI is removed from the pending set, because the removal
                    // would make isPendingDownload false.
                    counted = current || isPendingDownload(fromURI);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromURI, toPath);

                    if (counted) {
                        releaseDownloadRequest();
                    }
                }

                // For a download tagged with another cache file, AudioCacheUpdater records it in
                // that file. It gets all of the downloader's extras plus the file, key and path,
                // and its SAVED reply brings the autoplay extras back. When the current map also
                // has the URI, both this and the block above run.
                if (!current) {
                    final String toPath = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && fromURI != null && fromURI.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.zaldedex.Classic.Country.Music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class
                        );

                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (current || cache.hasItem(fromURI)) {
                    // Both sizes default to 0 when the extras are missing.
                    long written = intent.getLongExtra("com.zaldedex.Classic.Country.Music.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.zaldedex.Classic.Country.Music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.TO_PATH");

                    String filenameDisplay = "";

                    if (path != null) {
                        // The text is the last path segment: "/files/cache/track.mp3" shows
                        // "track.mp3"; a backslash is searched only when there is no forward
                        // slash, and a path with neither is shown whole.
                        int last_slash_position = path.lastIndexOf('/');
                        if (last_slash_position < 0) {
                            last_slash_position = path.lastIndexOf('\\');
                        }

                        if (last_slash_position >= 0) {
                            filenameDisplay = path.substring(last_slash_position + 1);
                        } else {
                            filenameDisplay = path;
                        }
                    }

                    android.app.Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filenameDisplay)
                                    .setProgress((int) size, (int) written, false)
                                    .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (current || cache.hasItem(fromURI)) {
                    // CANCELLED is recorded for any accepted URI, but the download count is
                    // released only for a tagged or pending one.
                    cache.setStatus(fromURI, CacheState.CANCELLED);

                    if (current || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseDownloadRequest();
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }

                if (current || cache.hasItem(fromURI)) {
                    cache.setStatus(fromURI, CacheState.ERROR);

                    // A non-empty message is sent in the FILE extra of an ERROR broadcast, not in
                    // ERROR_MESSAGE; without a message the generic error is sent.
                    String error = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FILE", error);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (current || isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseDownloadRequest();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by the downloaded URI. Only a key that is
     * still pending releases a download request, so each pending download is released once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.PATH");

                // Autoplay is started here because, for a download tagged with another cache file,
                // this reply is where the autoplay intent comes back.
                if (intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; only a pending key also gives back its
                // download request.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    releaseDownloadRequest();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.KEY");
                // CANCELLED and ERROR only remove a pending key and release its request; no status
                // or broadcast follows.
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                releaseDownloadRequest();
            } else if ("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.KEY");
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                releaseDownloadRequest();
            }
        }
    }
}
