/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound beside it for downloaded copies. onStart binds both services and
 * registers three local receivers; onStop saves an expandable playlist, cancels cache syncing,
 * unbinds and unregisters. The playlist is built from resource arrays or requested from
 * Radio75600_PlaylistManager, whose broadcasts hand back a shared playlist that is then pushed to
 * the service. Clicks and menu choices become intents started on the services, and service
 * broadcasts update the title, time, buttons and rows. Track info is fetched in the background and
 * shown in a managed dialog that survives recreation.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 *     Audio Activity
 */
public class Radio75600 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Static Variables **/

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent,
     * passing this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the managed dialogs. showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog branch on them to build or fill either the info dialog or the progress
     * dialog shown while info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Implementation Variables **/

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string before the title is
     * cleared on stop.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * only clears serviceBound, so this reference can outlive the connection; most uses test it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart, is set again once the connection arrives, and
     * tells onStop whether there is a binding to release.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so its background loop
     * stops checking items once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated only when onCreateDialog builds the info dialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position, both after checking it for null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved as TrackInfoScrollY, reapplied
     * by a posted scrollTo when the description row is shown, and set back to 0 whenever fresh
     * info arrives.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the info dialog. setTrackInfo fills the title, the listener summary and the
     * description and sets artist, album and year to empty, so those three rows are hidden; all
     * six travel through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is saved as GettingTrackInfo, onCreate
     * treats it as a fetch in progress, and onPrepareDialog starts a task for it.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and the static bridge clearTrackInfoTask lets listener code drop it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from another thread is seen here. isNewHtml compares a stream uri
     * against it; a live stream whose uri equals it is shown with an empty result instead of a new
     * fetch. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the playlist comes through the manager. It gates the
     * save in onStop, the reload in onRestart and, through refreshNeeded, the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the service and the playlist are ready. onCreate resets it
     * to false, and whichever of onServiceConnected and refreshPlaylistView acts on it clears it
     * again.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it then. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable, and
     * the item is removed otherwise. Saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while it holds, and onCreate uses it to load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not read yet; onCreate replaces it with the accent color, which is later passed to
     * AppUtils.getAppName when building share text.
     */
    int appColor = -1;
    /**
     * Together with pendingItemIndex, records which sound type waits for a permission, as 1 for
     * ringtone, 2 for notification and 3 for alarm, and for which row. -1 means nothing is
     * pending, and each path that ends a request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default for the control icons and texts until applyThemeColors replaces it with a theme or
     * swatch color; the secondary color starts from it.
     */
    private int controlColor = 0xDFFFFFFF;
    private int secondaryControlColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while a connection is live; serviceBinding marks a bind already
     * requested so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu: a false flag keeps its entry out of onCreateContextMenu and
     * makes onContextItemSelected ignore that group. The ringtone entry also requires isPhone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick so the time
     * alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Built with the no-argument constructor while the activity is created, so it posts to the
     * main thread's looper; dialog changes coming from fetch callbacks go through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh start and consumed once, by whichever of onServiceConnected and refreshPlaylistView
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio player. On connect it refreshes the controls, starts blinking if
     * this playlist is paused, reconciles the activity and service playlists, and runs any waiting
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        /** Implementation Functions **/

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result is checked for null before
            // the playlist work below.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            isTimeEnabled();

            // The controls are refreshed before the playlists are reconciled, so they show the
            // service's state only when it already holds a playlist that isSameAs this one.
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's instance so both see the same current index and player state.
            // If the service holds nothing or an empty list, this playlist is handed over. A
            // different non-empty playlist in the service is left alone, so other audio keeps
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();

                // A specific row from the intent wins over a pending first-track play; both
                // markers are cleared so auto-play happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service. Once connected it picks the cache files and starts a
     * CacheSyncTask that lines up the list's cache states with the files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        /** Implementation Functions **/

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Selects audio_cache.dat and then merges Radio75600_cache.dat, both before the sync
            // task starts reading records.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio75600_cache.dat");
            isCacheEnabled();
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Radio75600.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheListener is dropped on disconnect because it belongs to the service that just
            // went away.
            cacheListener = null;
            isCacheEnabled();
        }

    };

    // Toggles the elapsed time view on every tick so it blinks while paused
    private Blinker progressBlinker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            // The tick is skipped while the time view has not been looked up yet;
            // setCurrentTimeText fills it on first use.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }

    });

    /**
     * Updates the seek bar and elapsed time, or only the time when there is no seek bar, then
     * reposts itself one second later while the service reports playing. A position of -1 shows
     * 0:00 and is passed to the bar as it is. Once playback stops the chain ends, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting only while playing means a paused or stopped track leaves the
                        // time frozen instead of polling every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeEnabled();
                    int elapsed = audioService.getPosition();
                    if (elapsed != -1) {
                        setCurrentTimeText(TimeFormatter.format(elapsed));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Static bridges used by the listener classes to reach private members.
     */
    static void showTrackInfo(Radio75600 radio, AudioItem item, LoadResult result) {
        // Lets listener classes, which only hold the activity, reach the private showTrackInfo.
        radio.showTrackInfo(item, result);
    }

    /**
     * Resets the dialog scroll and returns the new value, 0.
     */
    static int resetTrackInfoScroll(Radio75600 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item and returns the new value, null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75600 radio) {
        radio.pendingInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75600 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when a player is bound, with what it is playing. It returns Boolean true when any
     * record changed, and onPostExecute then redraws the list. It is a raw AsyncTask, so params
     * and result are plain Objects.
     */
    final class CacheSyncTask extends AsyncTask {

        /** Member Variables **/

        Radio75600 activity;

        /** Implementation Functions **/

        @Override
        protected final Object doInBackground(Object[] params) {
            // The activity's fields are read once into locals, so the loop keeps using the same
            // playlist and services even if the activity replaces them meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean result = false;
            if (currentPlaylist != null && cache != null) {
                AudioCacheService service = cache;
                // Read once per pass; it decides whether queued items start downloading below.
                boolean downloadOk = NetworkState.isDownloadAllowed();
                if (player != null) {
                    // When the player holds this playlist, itemEquals compares rows with the
                    // player's current item; otherwise it compares them with AudioItem.empty(),
                    // and a false sameState alone keeps any row from being treated as current.
                    boolean sameState = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem currentItem = (sameState ? player.getCurrentItem() : AudioItem.empty());
                    int len = currentPlaylist.size();
                    result = false;
                    // The cancellation check lets onStop end the pass between items.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String remoteUri = playlistItem.uri;
                            boolean itemEquals = playlistItem.isSameAs(currentItem);
                            if (service.hasItem(remoteUri)) {
                                CacheItem cacheItem = service.getItem(remoteUri);
                                // A pinned record stays pinned only while its file is still on
                                // disk. Otherwise it is unpinned and reported as a change.
                                if (cacheItem.cached) {
                                    // PINNED
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        service.setItemFlag(remoteUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned record marked DOWNLOADED is pinned when its file
                                    // exists and reset to NONE when it does not; either way the
                                    // list needs a redraw.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        service.setItemFlag(remoteUri, true);
                                    } else {
                                        service.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed
                                // and the item is downloadable and not a live stream; other queued
                                // items stay queued.
                                if (downloadOk && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        service.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!sameState || !itemEquals)) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // when the player is on another playlist or another row.
                                    // Example: the player moved from row 2 to row 3 of this
                                    // playlist, so row 2's PLAYING becomes STOPPED here and row 3
                                    // is updated just below.
                                    service.setItemStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The player's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player, and a stopped player leaves the record as it is. This
                            // step runs whether or not hasItem found a record for the uri.
                            if (sameState && itemEquals) {
                                // Playing/Streaming/Paused
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service.setItemStatus(remoteUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setItemStatus(remoteUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (player.isPaused()) {
                                    service.setItemStatus(remoteUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin checks run, and items needing no change
                    // continue early so they leave result alone. Example: pinned with its file
                    // present is skipped; pinned with the file gone is unpinned; DOWNLOADED is
                    // pinned or reset to NONE; any other state is skipped.
                    int len = currentPlaylist.size();
                    result = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String remoteUri = playlistItem.uri;
                            if (service.hasItem(remoteUri)) {
                                CacheItem cacheItem = service.getItem(remoteUri);
                                if (cacheItem.cached) {
                                    // PINNED
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    service.setItemFlag(remoteUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        service.setItemFlag(remoteUri, true);
                                    } else {
                                        service.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // false when the playlist or the cache service was missing, or when nothing changed.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled; the unboxing
            // relies on doInBackground returning a Boolean.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /** Private Functions **/

    private String getNowPlayingText(AudioItem item) {
        // Builds share text: the title, then artist, album and year in parentheses with present
        // ones joined by commas, then the uri when the item can share it. Examples: title Song,
        // artist A, year 1990 gives Song (A, 1990); only album B gives Song (B); no title gives
        // the bare uri. The result is wrapped in the listening_to string, with an empty argument
        // when the item is null or has neither title nor uri.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri follows the title after a single space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before a track is set as a sound. The code and row are
     * stored first so the dialog callbacks and onRequestPermissionsResult can finish the job. If
     * the permission is already granted, code 1, 2 or 3 is mapped straight to the ringtone,
     * notification or alarm type and the stored pair is cleared.
     */
    private void requestSetSoundPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains first and only its positive
            // button requests the permission; declining or cancelling clears the stored pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio75600.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }

                        });
                return;
            }
            // The request code doubles as the sound type, so onRequestPermissionsResult can tell
            // which type to set once the user answers.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio75600_playlist.json with the given maximum
     * age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes 0 when track info was on screen or loading, otherwise one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.action.LOAD", null,
                this, Radio75600_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75600_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clears the fetch state at once, then posts the dialog swap to the main thread: the
        // progress dialog is removed before the info dialog is filled and shown, with the scroll
        // reset so new info starts at the top.
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object, then stores its name under PLAYLIST_MODE, where getPlaybackMode reads it
     * back; commit writes synchronously. A non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's playlist, stores its name
     * under REPEAT_MODE and toasts a non-empty message. The menu items check for a playlist before
     * calling; the repeat button does not.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog strings. A result other than LoadResult.empty(), compared by
     * reference, adds the stream title to the heading and builds a summary of status, listeners,
     * peak, maximum and bitrate, one per line. Example: title Station with stream title Live gives
     * Station, a blank line, then Live. A status of 0 reads as offline, any other value as online.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String summary;
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + separator + separator + result.getStreamTitle() : item.title;
            summary = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            summary = "";
        }
        trackInfoShoutcast = summary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and holds this playlist;
        // otherwise the play button shows. Each button is looked up on first use if onCreate did
        // not find it.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Build switches; fixed for this app
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty file name whose path, from
        // getItemPath, exists on disk.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml, so while lastBadHtml is null
        // every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes with the stored
     * code and row if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the activity's current one, the new list is
                // handed over without index changes. Otherwise it is handed over only if it
                // isSameAs the service's list, and then it takes over the service's position so a
                // playing track stays selected.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. If not, that item is searched in the new list, first as the same
                    // object and then by uri. Example: index 4 no longer holds the playing item,
                    // which sits at 6 in the new list, so 6 is used. An index the new list rejects
                    // leaves its own index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so rows drawn from the new list show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast created on first use and only changes its text, so successive messages go
     * through the same toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no swatch color: the toolbar theme's text color is used when the theme
        // attribute resolves, otherwise controlColor keeps its previous value. The secondary color
        // starts equal to it and is replaced by the theme's tint when the theme resolves.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        // Play, pause, title, time and stop take controlColor; each view is skipped when the
        // inflated controls lack it.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setItemAsSound(int index, int soundType) {
        // Checks run in order and each failure ends with a long toast: storage mounted, a
        // playlist, a valid row with an item, not a live stream, and a phone when the type is
        // ringtone. Then SetRingtoneService gets the item, the playlist folder and the type, and
        // its answer arrives on SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use and not cleared by onStop, so later calls reuse it; a missing
        // view makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Selects the row in the activity's playlist, then plays it only when the adapter has an
        // item there and a service is bound. recyclerView must already exist, as onCreate sets it
        // up. The service gets the playlist with auto-start off and a play intent carrying the
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi fetch the service's now-playing
            // text again, since it only sets the title when this field is null.
            trackTitleView = null;
            // Without a live connection the same intent is bound, and onServiceConnected refreshes
            // the controls once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is still saved and restored with
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Rebuilds the playlist through the manager: a playlist from the fixed path with the
        // stored shuffle mode and repeat OFF is placed in the shared slot, then EXPAND is sent
        // with the resource array ids and a request to save afterwards. The refresh animation runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75600_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75600/radio_playlist_401260_432666_75600";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75600_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75600_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75600_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75600_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75600_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75600_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and later swaps the playlist into it, then scrolls
        // to the listIndex saved by savePlaybackState.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75600));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // && binds tighter than ||, so a track starts when the service is stopped, or is paused on
        // another playlist; a paused track of this playlist or playing audio is not interrupted.
        // Both markers end cleared whether or not a track started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds the list position and player state.
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setPlaylistMode keeps in the preferences, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // Enum.valueOf turns the stored name back into a constant; a stored name that is not a
        // constant makes it throw IllegalArgumentException.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, using 0 when none is fully visible, plus the
        // playlist's player state and current index. Called from onPause and before a refresh so
        // refreshPlaylistView can scroll back.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the bound service holds a playlist that isSameAs this one, whether or not it
        // is playing. Broadcast handling, the controls and the prev and next buttons depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Stopping the blinker can leave the time hidden mid-cycle, so it is made visible again.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; otherwise any phone type but
        // PHONE_TYPE_NONE does, and a device without telephony reports none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet the request is kept in refreshPending and
        // onCreateOptionsMenu starts the animation.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void resetProgress() {
        // Zeroes the seek bar, looking it up again since onStop clears it, and sets the time to
        // 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh item if it exists and drops any pending request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Only acts when the service holds this playlist. The title is read from the service only
        // when the title view is not cached, which playTrack and onStop arrange by clearing it.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsed = audioService.getPosition();
                setCurrentTimeText(elapsed != -1 ? TimeFormatter.format(elapsed) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing queued updates first keeps a single progress chain running; without
                    // it each call would add another one-second loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static shared slot rather than the intent;
        // only the file name goes in the extras. The manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.action.SAVE", null,
                this, Radio75600_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75600_playlist.json");
        Radio75600_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /** Overridable Functions **/

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row with no position, which is ignored here.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row, which onContextItemSelected decodes. Info appears only
        // for a non-null item; sound and share entries depend on the allowed flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If the user granted it and a request is still stored,
        // the storage permission step runs next; otherwise the stored pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetSoundPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the current index,
                    // or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist it moves the track itself; otherwise only
                // the local selection moves and the list is redrawn so the highlighted row
                // follows. Next works the same way.
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes using the stored mode rather than the playlist's
                // field, and toasts the new state.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id. An id of -1 means the item was not built by
        // onCreateContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups 1 to 4 are handled in the outer switch, 11 to 19 in the nested one, and 6 in the
        // else branch. break groups leaves the outer switch and reaches return true at the end,
        // while a plain break in the nested switch runs the analytics calls first. Unknown groups
        // go to the superclass.
        if (groupId != 6) {
            groups:
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Without the write-settings grant the user is sent to that screen first;
                        // with it, the storage permission step follows. Notification and alarm use
                        // the same order.
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;
                case 4: {
                    // Share This Track
                    if (shareAllowed) {
                        // A share starts only with a playlist and an item at that row; otherwise a
                        // toast explains and the method still returns true.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String trackTitle = getNowPlayingText(selectedItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Download and then play: builds a PendingIntent that plays the row once
                        // the download finishes, carrying the index, player type 3, playlist id,
                        // manager prefix, title and a nested PendingIntent that reloads the
                        // playlist from its file.
                        case 11: {
                            // Download to cache, then play
                            if (playlist != null) {
                                AudioItem cacheItem = playlist.getItem(trackIndex);
                                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                    // Extras are not part of PendingIntent matching, so a fresh
                                    // request code from RequestCodes.next keeps an earlier request
                                    // for another row from being reused with its old extras.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = cacheItem.title;
                                    Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio75600_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio75600_PlaylistManager.createLoadIntent(this,
                                            "Radio75600_playlist.json");
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // The bound cache service starts the download with the
                                        // play intent; without it an AUTOPLAY DOWNLOAD intent goes
                                        // to the cache service instead.
                                        if (cacheService != null) {
                                            cacheService.startDownload(cacheItem.uri, false, true, playPendingIntent);
                                            break;
                                        }
                                        Intent audioCacheIntent = new Intent(
                                                "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                cacheItem.uri);
                                        audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                                true);
                                        audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(audioCacheIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case 12: {
                            // Download to Cache
                            if (playlist != null) {
                                // A plain download, through the bound service or a DOWNLOAD intent
                                // with AUTOPLAY false; items that are not downloadable or are live
                                // streams end at return true with nothing done.
                                AudioItem cacheItem = playlist.getItem(trackIndex);
                                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri);
                                        return true;
                                    }
                                    Intent audioCacheIntent = new Intent(
                                            "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    audioCacheIntent.putExtra(
                                            "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                            cacheItem.uri
                                    );
                                    audioCacheIntent.putExtra(
                                            "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                            false
                                    );
                                    startService(audioCacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case 13: {
                            // Cancel Download
                            if (playlist != null && cacheService != null) {
                                AudioItem cacheItem = playlist.getItem(trackIndex);
                                if (cacheItem != null) {
                                    cacheService.cancelDownload(cacheItem.uri);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        // Both groups play the row through playTrack.
                        case 14:
                        case 15:
                            // Play This Song
                            playTrack(trackIndex);
                            break;
                        // Pause and stop act only when the row is the service's current track of
                        // this playlist; auto-start is turned off before the intent is sent.
                        case 16: {
                            // Pause
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(audioIntent);
                                return true;
                            }
                            break groups;
                        }
                        case 17: {
                            // Stop
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(audioIntent);
                                return true;
                            }
                            break groups;
                        }
                        case 18: {
                            // Back to start of track
                            if (audioService != null && playlist != null) {
                                boolean dataChanged = false;
                                // For the service's current track the player rewinds and the
                                // cached progress is zeroed; for any other row only the cached
                                // progress is zeroed, which needs the cache service. The list is
                                // redrawn when something changed.
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.resetPosition();
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                                    }
                                    dataChanged = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                                    dataChanged = true;
                                }
                                if (dataChanged) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        }
                        case 19: {
                            // Delete
                            if (playlist != null) {
                                AudioItem cacheItem = playlist.getItem(trackIndex);
                                if (cacheItem != null) {
                                    // Deletes the cached copy through the bound service, or
                                    // through a DELETE intent when the service is not bound.
                                    if (cacheService != null) {
                                        cacheService.deleteItem(cacheItem.uri);
                                        return true;
                                    }
                                    Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", cacheItem.uri);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (playlist != null) {
            // Track Info
            AudioItem selectedItem = playlist.getItem(trackIndex);
            // The fetch itself starts in onPrepareDialog, which reads pendingInfoItem when the
            // progress dialog is shown.
            if (selectedItem != null) {
                selectedItem.type.isLiveStream();
                pendingInfoItem = selectedItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, reads any auto-play
     * row, then gets a playlist: through the manager when it is expandable and the manager is
     * idle, straight from resources when not. Volume keys are routed to the music stream and theme
     * colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(
            this
        );

        setToolbarTitle(R.string.Radio75600_activity_title);

        ViewStub musicToolbarStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicToolbarStub != null) {
            // The stub is filled with the radio controls layout; NO_ID leaves the inflated root
            // with the id from its own layout.
            musicToolbarStub.setLayoutResource(R.layout.radio_controls);
            musicToolbarStub.setInflatedId(View.NO_ID);
            View musicToolbar = musicToolbarStub.inflate();
            if (musicToolbar == null) {
                musicToolbarStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppUtils.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores the dialog, status and refresh state that onSaveInstanceState wrote under the
        // same keys.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play row is read only on a fresh start, so a recreated activity does not play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it, and any other
        // playlist is built from the resource arrays here and shown at once. When the manager is
        // busy, its later broadcast supplies the playlist.
        if (!Radio75600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio75600_track_types,
                    R.array.Radio75600_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                long interval;
                // A maximum age of 0 is asked for when info was on screen or loading; otherwise 24
                // * 60 * 60 * 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    interval = 0;
                } else {
                    interval = (24 * 60 * 60 * 1000);
                }
                loadPlaylist(interval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75600/radio_playlist_401260_432666_75600";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Radio75600_track_files,
                        R.array.Radio75600_track_titles,
                        R.array.Radio75600_track_descriptions,
                        R.array.Radio75600_track_types
                );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio75600_track_types,
                        R.array.Radio75600_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way gets its refresh animation back.
            if (Radio75600_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Called once per id by the managed-dialog system. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can fill it, and OK and cancel both clear showingTrackInfo.
     * The progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(
                        this
                ).inflate(
                        R.layout.audio_track_info,
                        null
                );

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener(){

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running fetch and
                                // discards the dialog, so the next showDialog builds it anew.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }

                            }

                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when shareMenuVisible is set and
        // removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a request made before the menu
        // existed is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped, so late callbacks see
        // neither.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The current-track item only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String shareTitle = "";
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, and appends the current item's uri when shareable. Without a track it
                // falls back to the playlist's selected item, and with nothing at all to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String song = audioService.getNowPlayingText();
                    if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, song);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Items not handled above are offered to the superclass.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, not only on stop.
        savePlaybackState();

        // Set in onRetainCustomNonConfigurationInstance and cleared on each pause.
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when one is restored after recreation.
     * For the info dialog it fills rows from the stored strings; for the progress dialog it starts
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are hidden when its string is empty and
                // shown otherwise. With values from setTrackInfo the artist, album and year
                // sections stay hidden.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleText.setText(
                                        getString(R.string.track_has_no_title)
                                );
                            } else {
                                titleText.setText(
                                        trackInfoTitle
                                );
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(
                                        trackInfoArtist
                                );
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(
                                        trackInfoAlbum
                                );
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(
                                        trackInfoYear
                                );
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(
                                        trackInfoShoutcast
                                );
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(
                                        trackInfoDescription
                                );
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog has laid out
                                // its content, when there is height to scroll within.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(
                                            new Runnable(){

                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }

                                            }
                                    );
                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams are fetched with StreamInfoTask unless isNewHtml rejects the
                    // uri, in which case the dialog shows an empty result at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            Radio75600TrackInfoResultListener streamListener = new Radio75600TrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    streamListener
                            );
                            infoTask = streamTask;
                            streamTask.execute(
                                    new String[]{item.uri}
                            );
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Radio75600ShowTrackInfoCallback listener = new Radio75600ShowTrackInfoCallback(this, item);
                        // Assets are read through a file descriptor; other items go to
                        // RemoteTrackInfoTask with their uri.
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    listener
                            );
                            infoTask = assetTask;

                            // openFd fails for compressed or missing assets. In that case the task
                            // state is cleared and a posted runnable takes over on the main thread.
                            try {
                                String fileName = item.uri;

                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(fileName)}
                                );
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(
                                        new Radio75600ShowBlankTrackInfoRunnable(this, item)
                                    );
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                                    listener
                            );
                            infoTask = remoteTask;
                            remoteTask.execute(
                                    new String[]{item.uri}
                            );
                        }
                    }
                } else {
                    // With no item to fetch, an error runnable is posted for the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(
                                new Radio75600TrackInfoErrorRunnable(this)
                        );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type code and the row comes from pendingItemIndex, stored
        // by requestSetSoundPermission; a denial sets nothing. The pair is cleared in every case,
        // also for codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status repeats the
        // expansion, and SAVED reloads it from the file.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75600_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);    // 1 day in milliseconds
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads. The scroll is read live from the dialog only while it is
        // showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player with a START intent and player type 3 unless a bind is live or
        // requested, binds the cache service, then registers three receivers with
        // LocalBroadcastManager, so only broadcasts sent inside this app reach them. Each receiver
        // is created only when its field is null, and onStop unregisters and nulls them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter filter;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                    "com.zaldedex.Classic.Country.Music.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        filter
                );
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter
                );
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter
                );
            }
        }

        // Refreshes the controls now; with no service yet this does nothing, and
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync pass, unbinds both services, unregisters the receivers and drops cached views,
        // so onStart can set all of it up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Radio75600_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioReceiver
            );
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver
            );
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use; a null trackTitleView also lets
        // updatePlaybackUi re-read the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        // -1 means no swatch and leaves the controls' background alone; the status color goes to
        // applyThemeColors, where -1 means read from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Extended/Custom Receiver Classes **/

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /** Implementation Function Overrides **/

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the action of the RINGTONE_SET and ERROR broadcasts it was registered for in
            // onStart.
            String action = intent.getAction();

            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the shared playlist with the
     * default repeat mode and the stored shuffle mode and push it to the service; NOT_LOADED
     * starts an expansion; an ERROR carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /** Implementation Function Overrides **/

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old playlist, before it is replaced: the service is updated
                // when it has no playlist or holds one that isSameAs this one, so another playlist
                // it is playing stays untouched.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio75600_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(loadedPlaylist);
                    // syncServicePlaylist runs before the loaded list replaces playlist, so its
                    // matches check compares the service with the old list; only then is the
                    // loaded list adopted, shown and saved back through the manager.
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the playlist through an expansion.
                expandPlaylist();
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio75600_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // Here the new list replaces playlist before syncServicePlaylist runs, so that
                    // method's matches check sees the new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zaldedex.Classic.Country.Music.Radio75600.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for a name that is
                // not one. Only ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /** Implementation Function Overrides **/

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    /**
     * Reacts to the player's broadcasts, but only while the service holds this playlist, so
     * another playlist's events leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Implementation Function Overrides **/

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                // Preparing shows the new title and the pause button, Stopped resets progress and
                // clears the title, Playing restarts the progress updates, and Paused shows play
                // and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        isTimeEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes in the SEEK_POSITION extra, 0 when absent.
                if (seekBar != null) {
                    int elapsed = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText(TimeFormatter.format(elapsed));
                    return;
                }
                isTimeEnabled();
                int elapsed = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(elapsed));
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String displayText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the player is
                // stopped and the title is not already no_track.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
                return;
            }
            // An ERROR broadcast puts its message in the title; TRACK_CHANGED changes nothing
            // here.
            if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }
}
