/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, shows play, pause and stop
 * controls with a time display, and hands playback to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * saves, cancels, unbinds and unregisters them again. The shared playlist field either comes
 * straight from the track resource arrays or is loaded, expanded and saved by the
 * Radio75578_PlaylistManager service. That service's results arrive as broadcasts that replace the
 * playlist, reconcile it with the service and re-point the adapter. Context-menu actions go to the
 * cache service, to a permission chain (write settings, then storage) that ends in setAsRingtone,
 * or to the track-info flow. In that flow, progress dialog 3 starts a lookup whose result opens
 * dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Handles clicks on its own control buttons and serves as both the row-click and the context-menu
 * listener of the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Radio75578 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance of the class; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Holds the swatch color from onToolbarSwatchReady, which becomes the background of the music
     * controls; it stays unset when the swatch arrives as -1.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", and the Stopped and NOW_PLAYING_TEXT paths compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and nulled in onDestroy. Most playback paths
     * null-check it because the bind completes asynchronously, some time after onStart requests
     * it.
     */
    private AudioService          audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and nulled in onStop. While it is null, the download and
     * delete actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService     audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the three receivers with it and
     * before onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on each cache-service connection and cancelled in onStop, so a reconciliation pass
     * does not keep running after the activity stops.
     */
    private CacheSyncTask   cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created, filled in by onPrepareDialog, and read by
     * onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ AudioItem trackInfoItem;
    /*package*/ TrackInfoTask trackInfoTask;
    /*package*/ volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that needs expanding. It selects the
     * manager path over a direct resource build, and it drives saving in onStop and reloading in
     * onRestart; it is restored as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or list refresh, track 0 starts playing. onCreate sets it
     * false, and the paths that act on it clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change keeps state across
     * recreation, and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu keeps the refresh item, which happens when needRefreshAction
     * was true at menu creation; the spinner methods act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it becomes true when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /*package*/ boolean showingTrackInfo;
    /**
     * The playlist this screen shows. When the service already holds an equivalent playlist, the
     * service's instance replaces this one, so both share one current index and player state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;
    /**
     * Looked up only in the Stopped broadcast and nulled in onStop. Until it is found again,
     * progressUpdater and position broadcasts update only the time text.
     */
    private SeekBar seekBar;
    private TextView  timeCurrentView;
    /**
     * Cached title view. playTrack and onStop null it because updateNowPlayingUi rewrites the
     * title only while this is null.
     */
    private TextView  trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /*package*/ int accentColor = -1;
    /**
     * The ringtone action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * Together with pendingTrackIndex it survives the permission dialogs and the system settings
     * page, and both are cleared on refusal or completion.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that the pending ringtone action applies to, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused, so a new message replaces the text of the toast already on screen instead of queuing
     * another one.
     */
    private Toast     toast           = null;
    /**
     * Tint for the control icons and the title and time text. applyToolbarTheme overwrites it from
     * the toolbar theme or from the swatch text color.
     */
    private int controlColor = -536870913;
    /**
     * Derived from controlColor through the toolbar theme's tint in applyToolbarTheme.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack and
     * onStart check it before binding.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService, so a second onStart or playTrack does not bind again while the first
     * bind is still pending; onStop clears it when it unbinds.
     */
    private boolean serviceStarting = false;
    /**
     * Context-menu gates. While these three stay false, the ringtone, notification and alarm
     * entries are not added and their handlers skip the action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the Share entry in the context menu and its handler.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between showing the toolbar Share action as an always-visible icon and removing it.
     */
    private boolean shareOptionVisible = true;
    /**
     * The visibility the blinker applies on its next run; it flips on each run, so the time text
     * flashes.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that track-info code posts to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start. -1
     * means none, and it is reset after one use so reconnecting does not replay.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the AudioService instance, refreshes the now-playing UI, reconciles the
     * activity and service playlists, and performs any pending auto-play. onStart and playTrack
     * both bind with this connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // We've bound to AudioService, cast the IBinder and get AudioService instance
            Radio75578.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before updateNowPlayingUi, so later playTrack calls refresh the UI directly
            // instead of binding again.
            Radio75578.this.serviceBound = true;
            Radio75578.this.updateNowPlayingUi();

                // If our playlist is paused, blink the time display
            if ((audioService != null) && (isPlayingPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A session of this playlist that is already paused resumes the flashing time
                // display.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // There are three cases. If the service has no playlist, it gets ours. If it holds the
            // same playlist, we adopt its instance and point the adapter at it, keeping its
            // current index and state. If it plays a different playlist, that playlist is left
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 accompanies each playlist this class hands the service, and
                    // auto-start stays off.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter;
                    if ((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A track requested by the launch intent wins over autoPlayFirst. Both flags are
                // consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at its files and launches a CacheSyncTask. On
     * disconnect, clears the bound flag and the listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // We've bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it; the sync task that follows reads the merged state.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75578_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // Set before execute because doInBackground reads the activity's playlist and service
            // fields through this reference.
            cacheSyncTask.activity = Radio75578.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Each run toggles the time text between visible and invisible. The Paused state starts the
     * blinker; Preparing, Playing and Stopped stop it and force the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once, then re-posts itself every 1000 ms while the service is
     * playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-posting only while playing ends the loop when playback stops.
                        // updateNowPlayingUi removes pending callbacks before it restarts the
                        // loop, so only one loop stays queued.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the repost goes
                    // through timeCurrentView.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. It starts with the title, adds album, artist and year in parentheses
     * separated by commas, then adds the item's URI if it is shareable, and wraps the result in
     * the listening_to string. Example: title "Song", no album, artist "Bob", year "1970" and a
     * non-shareable URI give "Song (Bob, 1970)". An untitled item uses its URI alone, and a null
     * track passes an empty string.
     */
    private String formatTrackLabel(AudioItem track) {

        String trackTitle = "";
        if (track != null) {
            trackTitle = track.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum  = track.album;
                String trackArtist = track.artist;
                String trackYear   = track.year;
                boolean hasAlbum  = ((trackAlbum  != null) && (trackAlbum.length()  > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear   = ((trackYear   != null) && (trackYear.length()   > 0));
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum  ||
                    hasArtist ||
                    hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                // Append the address where the item is meant to be shared with it:
                if (track.hasShareableUri()) {
                    // A space separates the URI only when text comes before it.
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }

            } else {
                // Untitled items fall back to the URI, or to an empty string when the URI is null
                // or empty as well.
                trackTitle = "";
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Records the action and track, then checks WRITE_EXTERNAL_STORAGE. If granted, it runs the
     * action at once (1 ringtone, 2 notification, 3 alarm) and clears the pending pair. If not, it
     * requests the permission, after a rationale dialog when Android asks for one, and
     * onRequestPermissionsResult finishes the job under the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIdx) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIdx;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Passing pendingRequestCode lets onRequestPermissionsResult
                                    // map the grant back to the chosen ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Radio75578.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any other button, drops the pending action so
                                    // a later result cannot act on a stale track.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the rationale with back or an outside tap counts as a
                            // refusal.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission has already been granted for us to write to external storage
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIdx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct run, so a later settings result finds nothing pending to
            // repeat.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadPlaylistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.LOAD", null, this, Radio75578_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75578_playlist.json");
        loadPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Called when a track-info lookup finishes. It clears the pending item and task at once, so
     * onSaveInstanceState stops saving "GettingTrackInfo", then posts the dialog work to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem trackItem, final LoadResult loadResult) {

        // Clear the pending track info request:
        trackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Drops the progress dialog, so the next showDialog(3) rebuilds it and runs
                    // onPrepareDialog's lookup again.
                    removeDialog(3);

                    String crlf = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by reference, so only that instance counts as
                    // having no metadata.
                    if ((loadResult != null) &&
                        (loadResult != LoadResult.empty())) {
                        // A non-empty stream title is appended after a blank line. Example: title
                        // "Station" with stream title "Artist - Song" gives "Station", two line
                        // separators, then "Artist - Song".
                        trackInfoTitle =
                            (loadResult.getStreamTitle().length() > 0) ?
                            trackItem.title + crlf + crlf + loadResult.getStreamTitle() :
                            trackItem.title;

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast =
                            getString(
                                (loadResult.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, loadResult.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every lookup that comes through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A newly opened dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens dialog 2; onPrepareDialog copies these fields into its views before it
                    // shows.
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * A package-level static bridge to the private showTrackInfo, for helpers that hold an
     * activity reference.
     */
    static void showTrackInfo(Radio75578 radio, AudioItem item, LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    /**
     * Resets the stored description scroll offset and returns the value written, 0.
     */
    static int resetTrackInfoScroll(Radio75578 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the pending track-info item and returns the value written, null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75578 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * Drops the track-info task reference and returns the value written, null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio75578 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Sets the mode on both the activity's and the service's playlist, which can be different
     * objects. It then stores the mode name under PLAYLIST_MODE, where getPlayMode and newly built
     * playlists read it. A null or empty message shows no toast; the options menu relies on this.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes through the service's setter and onto our playlist, then its name is
     * stored under REPEAT_MODE in the same preferences file; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal without any button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the flag is true and the service is using this playlist; otherwise it
     * shows play, and the two buttons are toggled to opposite visibility. Callers pass isPlaying,
     * or true while preparing.
     */
    private void updatePlayButtons(boolean preparing) {

        boolean showPauseButton = preparing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists. The field is copied to a local first because CacheSyncTask calls this off
     * the UI thread while onStop may null the field.
     */
    private boolean isCachedFile(String path) {

        final AudioCacheService cacheService = audioCacheService;
        return ((cacheService != null) &&
                (path != null) &&
                (path.length() > 0) &&
                (new File(cacheService.getItemPath(path)).exists()));
    }

    /**
     * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {

        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * The positive button opens the system write-settings page for this package with request code
     * 50. onActivityResult then resumes with the storage-permission step if the permission was
     * granted, or clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIdx) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIdx;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds a playlist unlike the
     * activity's current one and unlike the new one, it returns early and the service keeps its
     * own. Otherwise it carries over the service's current track and copies its player state. With
     * no service playlist, the new one is handed over directly.
     */
    private void setCurrentPlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist:
                    int trackIdx = svcPlaylist.getCurrentIndex();
                    if ((trackIdx == -1) ||
                        (!AudioItem.areSame(svcPlaylist.getItem(trackIdx), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIdx = newPlaylist.indexOf(item);
                            if (trackIdx == -1) {
                                trackIdx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIdx = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(trackIdx)) {
                        newPlaylist.setCurrentIndex(trackIdx);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows nothing for null or empty text, and lazily creates the single reusable toast.
     */
    private void showToast(String text) {

        if ((text != null) &&
            (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means read the text color from the toolbar theme; any other value is used as given.
     * secondaryColor starts equal to it and becomes the theme's tint when a toolbar theme exists.
     * controlColor then tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarTheme(int colorToUse) {

        if (colorToUse == -1) {

            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            controlColor = colorToUse;
        }
        secondaryColor = controlColor;

        // The theme is looked up again here because the first lookup happens only in the -1
        // branch.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works only with external storage mounted. Live streams are refused, and so is TYPE_RINGTONE
     * on a device without phone service. Otherwise the item, the playlist folder and the type go
     * to SetRingtoneService, which answers through broadcasts that SetRingtoneReceiver listens
     * for. Each refusal is explained in a long toast.
     */
    private void setAsRingtone(int position, int setRingtoneType) {

        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Media is present and writable, hand the selected item to the SetRingtoneService
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(setRingtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) &&
                               (setRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM",      item);
                        setRingtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",    playlist.folder);
                        setRingtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",   setRingtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Media is absent or not writable
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(setRingtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the track current on our playlist. If the adapter has an item there and the service is
     * bound, it hands the playlist over and sends a play intent with TRACK_INDEX through
     * startService, which keeps the service running past an unbind. With no adapter item or no
     * service, only the index changes.
     */
    private void playTrack(int trackIdx) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIdx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(trackIdx) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIdx);
            startService(playIntent);

            // Forces updateNowPlayingUi to rewrite the title for the new track.
            trackTitleView = null; /*reset*/
            // When not bound, binding lets the connection callback refresh the UI; a bound service
            // is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is absent, so the text survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. Its callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int typeName = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeName);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a shell playlist (path, automatic expand, stored shuffle mode, repeat off, owner class)
     * in the manager's static slot. It then asks the manager service to expand that playlist from
     * the four track resource arrays and save it to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {

        Intent expandPlaylistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75578_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path      = "Radio75578/radio_playlist_401260_432666_75578";
        playlistBuilder.expandMode     = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode    = getPlayMode();
        playlistBuilder.repeatMode     = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio75578_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",      R.array.Radio75578_track_files);
        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",     R.array.Radio75578_track_titles);
        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75578_track_descriptions);
        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75578_track_types);
        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",           "Radio75578_playlist.json");
        expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll position that savePlaybackState saved as listIndex. Pending auto-play starts only
     * when the service is stopped, or paused on a different playlist, so a paused session of this
     * playlist is not restarted. Without a RecyclerView it returns before any of this.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, /*context*/
                    this, /*clickListener*/
                    this, /*selectListener*/
                    playlist,
                    R.layout.audio_list_row_radio75578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {

            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean restartingSamePlaylist = playlist.isSameAs(svcPlaylist);
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && (!restartingSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // The launch request is consumed even when it did not start playback.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean restartingSamePlaylist = playlist.isSameAs(svcPlaylist);
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && (!restartingSamePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private file that getPreferences returns, which holds the scroll position and
     * player state.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getPlayMode() {

        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in the activity-private preferences. It runs in onPause
     * and before a refresh; refreshPlaylistView reads back only listIndex.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String playbackState = playlist.playerState.name();
                        editor.putString("playerState", playbackState);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the audio service is using this activity's playlist.
     * @return true if we have a playlist loaded and the audio service is using it
     */
    private boolean isPlayingPlaylist() {

        return ((audioService != null) &&
                ((playlist     != null) &&
                 (playlist.isSameAs(audioService.getPlaylist()))));
    }

    /**
     * Before Android M the permission is granted at install, so this returns true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks TYPE_RINGTONE in setAsRingtone.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator. Before the menu
     * exists, the request is parked in startProgressWhenReady.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem); // Start progress indicator on the refresh item
            startProgressWhenReady = false; // reset
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem); // Stop progress indicator on the refresh item
        }
        startProgressWhenReady = false; // reset
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. Otherwise it writes the
     * title only after trackTitleView was reset, shows the position or "0:00", restarts the
     * one-second progress loop while playing, and sets the play and pause buttons.
     */
    private void updateNowPlayingUi() {

        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing callbacks first keeps a single progressUpdater loop queued.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist in the manager's static slot, then sends the save request with the JSON
     * filename; PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING answers it.
     */
    private void savePlaylist() {

        Intent savePlaylistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.action.SAVE", null, this, Radio75578_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",  "Radio75578_playlist.json");
        Radio75578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other row starts
     * playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {

        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, and its group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected dispatches on these.
     * Nothing is added for a null playlist or an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, final int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6,           position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs phone service, matching the check in
                // setAsRingtone.
                if ((ringtoneMenuEnabled) &&
                    (hasPhoneService())) {
                    contextMenu.add(1,           position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3,        position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4,              position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio75578_activity_title);
    }

    /**
     * The analytics type is the fixed string "Radio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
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

        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Request code 50 comes back from the write-settings page. If the permission is now granted
     * and an action is pending, it continues to the storage-permission step; otherwise it drops
     * the pending action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts the playlist's current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it plays this playlist. Otherwise they
                // only move our playlist's current index and redraw the rows; without a playlist
                // they show an error toast.
                if (isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than a playlist field, so it
                // follows what getPlayMode reports.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist, the
                // current mode counts as OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            }
        }
    }

    /**
     * The item id carries the row position and the group id carries the action; an id of -1, or an
     * unknown group, goes to super. A disabled ringtone group breaks out of the switch and still
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int trackIdx = menuItem.getItemId();
        if (trackIdx != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                default:
                    return super.onContextItemSelected(menuItem);

                // Ringtone types need write-settings permission first and storage permission
                // second; the request code 1, 2 or 3 travels through both steps.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIdx);
                        } else {
                            requestWriteSettingsPermission(1, trackIdx);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIdx);
                        } else {
                            requestWriteSettingsPermission(2, trackIdx);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIdx);
                        } else {
                            requestWriteSettingsPermission(3, trackIdx);
                        }
                        return true;
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(trackIdx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service is playing; otherwise the click is consumed with no effect.
                case 16:
                    if ((audioService != null) &&
                        (playlist     != null) &&
                        ((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(trackIdx)))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if ((audioService != null) &&
                        (playlist     != null) &&
                        ((playlist.isSameAs(audioService.getPlaylist())) &&
                         (playlist.isCurrentIndex(trackIdx)))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Rewinds a row. For the service's current track, the player position is reset
                // too. Either way, the saved cache progress goes to 0 when the cache service is
                // bound, and rows are redrawn only if something changed.
                case 18:
                    {
                        int adapterUpdatesPending = 0; //false
                        if ((audioService != null) &&
                            (playlist     != null)) {
                            if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(trackIdx))) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(trackIdx), 0);
                                }
                                adapterUpdatesPending = 1; //true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIdx), 0);
                                adapterUpdatesPending = 1; //true;
                            }
                            if (adapterUpdatesPending != 0) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                // Cancels the row's download when the cache service is bound.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(trackIdx);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Downloads a downloadable, non-live row: directly when bound, otherwise through a
                // DOWNLOAD intent to AudioCacheService with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIdx);
                        if ((item != null) &&
                            (item.isDownloadable()) &&
                            (!item.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",  item.uri);
                                audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",  false);
                                startService(audioCacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                // Downloads, then plays. It builds a PendingIntent to AudioService's PLAY action
                // carrying the index, player type, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist JSON, so the service can start the track
                // after the download without this activity.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIdx);
                        if ((item != null) &&
                            (item.isDownloadable()) &&
                            (!item.type.isLiveStream())) {
                            // Android treats PendingIntents with equal intents and equal request
                            // codes as one, so each one here takes its own code from
                            // RequestCodes.next.
                            int queueId = RequestCodes.next();
                            PendingIntent queuePlaylistPendingIntent = null;
                            Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",   trackIdx);
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75578_PlaylistManager.getActionPrefix());
                            String itemTitle = item.title;
                            if ((itemTitle != null) &&
                                (!itemTitle.isEmpty())) {
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", itemTitle);
                            }
                            Intent loadPlaylistIntent = Radio75578_PlaylistManager.createLoadIntent(this, "Radio75578_playlist.json");
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            queuePlaylistPendingIntent = PendingIntent.getService(this, queueId, playIntent, 0);

                            if (queuePlaylistPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, queuePlaylistPendingIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                    // The fallback intent sets AUTOPLAY to true and carries the
                                    // play PendingIntent under AUTOPLAY_INTENT.
                                    audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", queuePlaylistPendingIntent);
                                    startService(audioCacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    return true;
                // Deletes the row's cached file, directly when bound or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIdx);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                startService(audioCacheIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                // Stores the row and opens progress dialog 3; onPrepareDialog for id 3 starts the
                // lookup for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIdx);
                        if (item != null) {
                            boolean isRemoteFile = (item.type.isLiveStream());
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Shares the row's formatted label as plain text, falling back to the app name
                // wrapped in listening_to.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        AudioItem item = null;
                        int resId = 0;
                        if (playlist != null) {
                            item = playlist.getItem(trackIdx);
                            if (item != null) {
                                String formattedLabel = formatTrackLabel(item);
                                if (formattedLabel.length() == 0) {
                                    formattedLabel = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, formattedLabel);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen and restores saved UI state. It then gets a playlist in one of three ways:
     * load or expand through the manager when expandable, build from resources when not, or wait
     * for the manager's broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75578_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated root instead of assigning a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is taken from the accent color unless already set.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo   = false;

        // Restores the fields written by onSaveInstanceState; a saved trackInfoItem means a lookup
        // was under way.
        if (savedInstanceState != null) {

            showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml       = savedInstanceState.getString("LastBad7Html");
            trackInfoItem     = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo  = (trackInfoItem != null);
            trackInfoTitle    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist   = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear     = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText        = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady   = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction        = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not trigger auto-play
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack             = launchIntent.getIntExtra ("AutoPlayTrack",      -1);
            boolean fromNotification  = launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Radio75578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Radio75578_track_types,
                    R.array.Radio75578_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh item in the menu.
                needRefreshAction = true;
                // Read the playlist saved in the last 24 hours (1000 millisecs x 60 secs in a min x 60 mins in an hour x 24 hours):
                long maxAgeMillis = ((gettingTrackInfo  ||
                                      showingTrackInfo) ?
                    0 : 1000 * 60 * 60 * 24);
                // The normal age limit is 1000 x 60 x 60 x 24 = 86,400,000 ms. If a track-info
                // lookup was in progress or its dialog was showing, 0 is passed instead.
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: builds the playlist synchronously from the four resource arrays
                // and shows it at once, with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio75578/radio_playlist_401260_432666_75578";
                Playlist.PlaylistExpander resourceBuilder =
                    playlistBuilder.fromResources(
                        this,
                        R.array.Radio75578_track_files,
                        R.array.Radio75578_track_titles,
                        R.array.Radio75578_track_descriptions,
                        R.array.Radio75578_track_types);
                resourceBuilder.expandMode     = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode    = getPlayMode();
                resourceBuilder.repeatMode     = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // PlaylistManager is loading or expanding the playlist:
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags already hold these
                // values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75578_track_types, R.array.Radio75578_track_files);
                needRefreshAction  = playlistExpandable;
            }
            // An expansion already in progress resumes the spinner; its broadcast stops it.
            if (Radio75578_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default tint until onToolbarSwatchReady supplies the swatch text color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info around trackInfoView; OK or cancel clears showingTrackInfo, so it
     * is no longer saved as showing. Dialog 3 is an indeterminate progress dialog; cancelling it
     * aborts the running lookup, clears the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface theDialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the lookup's thread; removeDialog makes
                            // the next request build a new dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share becomes an always-visible icon or is removed. Refresh is kept only when
     * needRefreshAction is true, and a parked spinner request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Remove the Reload option:
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the content ad layout once delayed ads are ready.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference, so later callbacks see null.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items set the mode silently and still fall through to super. Repeat items count as
     * handled only when a playlist exists. Returns true when the item was handled here or by
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle item selection
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Share text prefers the service's now-playing text (unless it is empty or reads
            // no_track) plus a shareable URI. Otherwise it uses the playlist's current item label,
            // and it falls back to the app name.
            case R.id.share:

                // If playing a live stream, share the URL, otherwise share the track name:
                String shareText = "";

                if ((audioService != null) &&
                    (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                        (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) &&
                        (item.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if ((playlist != null) &&
                           (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = formatTrackLabel(item);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            // Saves the scroll position and state before asking for a fresh expansion.
            case R.id.refresh:
                // Save the current playback state:
                savePlaybackState();
                // Expand the playlist:
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2, fills in the title, then artist, album, year, stream info and description,
     * hiding each heading, rule and text that would be empty. For dialog 3, starts the lookup that
     * fits trackInfoItem's kind; its result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        View layout = null;
        TextView tv = null;

        if (id == 2) {
            if ((showingTrackInfo) &&
                (trackInfoView != null)) {
                // Shown when the title is null or empty.
                final String NO_DATA = getString(R.string.track_has_no_title);

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(
                        ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ?
                            NO_DATA : trackInfoTitle);
                }

                layout = trackInfoView.findViewById(R.id.artist_heading);
                View line   = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.album_heading);
                line   = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.year_heading);
                line   = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                line   = trackInfoView.findViewById(R.id.shoutcast_line);
                tv     = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Populate description:
                layout = trackInfoView.findViewById(R.id.description_heading);
                line   = trackInfoView.findViewById(R.id.description_line);
                tv     = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the text has been laid out, so the saved
                        // offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URI equals lastBadHtml; in that
                // case the dialog opens with no metadata.
                if (item.type.isLiveStream()) {
                    // Download Shoutcast metadata
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio75578TrackInfoResultListener callback = new Radio75578TrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio75578ShowTrackInfoCallback callback = new Radio75578ShowTrackInfoCallback(this, item);
                    // Asset tracks are read through an asset file descriptor; other files go
                    // through RemoteTrackInfoTask with their URI.
                    if (item.isAsset()) {
                        // This is an asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            String folder    = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the URI unchanged.
                            assetPath = ((folder != null && (!"".equals(folder))) ? folder + "/"   + assetPath : assetPath);
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio75578ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // This is a remote file:
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, it posts the error runnable.
                if (handler != null) {
                    handler.post(new Radio75578TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm. A cancelled request returns empty
     * arrays and does nothing. The pending pair is cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the chosen action
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the chosen action
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the chosen action
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists, it reads the manager's stored status. EXPANDED starts a new
     * expansion, SAVED reloads a file under 24 hours old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio75578_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // 24 hours in milliseconds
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

        // Marks a configuration change in progress; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads, including "LastBad7Html". The
     * scroll offset is stored only while the dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //
        // The item we are getting track info for:
        //
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        //
        // Whether the track info dialog is showing, and its scroll position:
        //
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                int scrollY = 0;
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle",    trackInfoTitle);
        outState.putString("TrackInfoAlbum",    trackInfoAlbum);
        outState.putString("TrackInfoArtist",   trackInfoArtist);
        outState.putString("TrackInfoYear",     trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //
        // Whether we still need to start the progress indicator once the refresh item is available:
        //
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        //
        // Whether the refresh item should be shown at all:
        //
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        //
        // Whether the playlist can be expanded:
        //
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        //
        // The informational text displayed as the track title:
        //
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and player type 3 unless it is bound or
     * binding, binds the cache service, and registers each of the three receivers once. It then
     * refreshes the now-playing UI, and onStop undoes each step.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if we aren't bound or binding already:
        if ((!this.serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the cache service if we aren't bound already:
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Register to receive intent broadcasts from the AudioService:
        if (this.audioServiceReceiver == null) {
            // Receivers are created and registered only while their field is null, so repeated
            // onStart calls do not register twice.
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");

            // Indicates a change to the text that should be displayed in the audio player:
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");

            // Indicates the current seek position:
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");

            // Indicates the current track has changed:
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");

            // Indicates an error:
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from the SetRingtoneService:
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive broadcasts from our PlaylistManager:
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, and cancels the
     * cache sync. It then unbinds both services without stopping them, unregisters the receivers,
     * and forgets cached views so they are looked up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or expanding it.
        if ((playlistExpandable) &&
            (!Radio75578_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service without stopping it:
        if (serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the view null, updateNowPlayingUi rewrites the title after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 leaves the controls background alone; the text color goes to
        // applyToolbarTheme in every case.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor); // pass in this color to make the icons follow the toolbar color
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // Supplies the layout that the base class sets as content.
        setContentView(R.layout.audio_main);
    }

    /**
     * This class receives broadcast intents from the player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This receives intent broadcasts from the Service class.
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to player broadcasts, but only while the service is playing this screen's
            // playlist; broadcasts about any other playlist are dropped.
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // Preparing and Playing show pause and steady time text. Paused shows play and starts
            // blinking. Stopped resets the seek bar and time, shows play, and blanks the title
            // unless it already reads no_track. The rows are then redrawn so their state icons
            // follow.
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                final String state      = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                final int    playerType = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title that already reads no_track is kept.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time follow the reported position; without a seek bar, only the
                // time text does.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the shown title is
                // not no_track, any new text is replaced by a blank.
                if ((title == null) ||
                    (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           (!statusText.equals(getString(R.string.no_track)))) {
                    // While we're stopped, blank out the track title:
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                // No implementation as yet
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title.
                String msg = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This receives intent broadcasts from the AudioCacheService class.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This receives intent broadcasts from the Ringtone service.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No implementation as yet...
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This receives intent broadcasts from the PlaylistManager
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED adopts the manager's playlist with repeat off and the stored
            // shuffle, reconciles it with the service, refreshes, writes it back and resumes
            // blinking if paused. NOT_LOADED starts an expansion, EXPANDED adopts without saving
            // and stops the spinner, and ERROR stops the spinner for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no playlist or one that is the same as the old playlist.
                boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loadedPlaylist = Radio75578_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = playMode;
                    // Update this in case it has changed:
                    setCurrentPlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                    // Writes the adopted playlist back through the manager.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) &&
                        (isPlayingPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We have no playlist from the manager, fire off a request to create a new one now:
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same test as for a loaded playlist, again taken against the playlist being
                // replaced.
                boolean playNow = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist loadedPlaylist = Radio75578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // Update this in case it has changed:
                    setCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No implementation as yet
            } else if ("com.zaldedex.Classic.Country.Music.Radio75578.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus state = null;
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    state = PlaylistStatus.valueOf(stateName);

                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            // No implementation as yet
                            break;
                        case ERROR_LOADING:
                            // No implementation as yet
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache flags and states with the files on disk and with current playback, off the
     * UI thread. It reads the activity's fields once, since the UI thread can replace or null them,
     * and checks isCancelled on every track. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute.
         */
        Radio75578 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean recyclerViewNeedsUpdate = false;
            // Fields are read once into locals, so the loop works on one snapshot even if the UI
            // thread replaces them.
            final Playlist playlist = activity.playlist;
            if (playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
                final AudioService audioService = activity.audioService;
                if (cacheService != null) {
                    // Queued items start downloading only while NetworkState allows downloads.
                    final boolean wifiConnected = NetworkState.isDownloadAllowed();
                    AudioItem currentTrack = null;
                    if (audioService != null) {
                        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // When the service is on another playlist, the current track is an empty
                        // item, so no row matches it.
                        currentTrack = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                        final int numTracks = playlist.size();
                        for (int trackIdx = 0; ((trackIdx < numTracks) && (!isCancelled())); trackIdx++) {
                            final AudioItem audioItem = playlist.getItem(trackIdx);
                            if (audioItem != null) {
                                final String audioUri = audioItem.uri;
                                // Is it the current track?
                                boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                                if (cacheService.hasItem(audioUri)) {
                                    CacheItem cacheItem = cacheService.getItem(audioUri);
                                    // A cached flag whose file is gone is cleared. An unflagged
                                    // DOWNLOADED item is flagged if its file exists, and reset to
                                    // NONE if it does not.
                                    if (cacheItem.cached) {
                                        // If the media we have flagged has somehow become unavailable, clear the flag:
                                        if (!activity.isCachedFile(cacheItem.fileName)) {
                                            cacheService.setItemFlag(audioUri, false);
                                            recyclerViewNeedsUpdate = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the item has already been downloaded, ensure that its correct flag has been set:
                                        if (!activity.isCachedFile(cacheItem.fileName)) {
                                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                        } else {
                                            cacheService.setItemFlag(audioUri, true);
                                        }
                                        recyclerViewNeedsUpdate = true;
                                    }
                                    // If we're on Wi-Fi, begin download of the item if it's queued up:
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued downloadable, non-live items start downloading. A row
                                    // marked PLAYING or STREAMING that is not the service's
                                    // current track becomes STOPPED.
                                    if (wifiConnected &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                            cacheService.download(audioItem.uri);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                               (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if ((!isCurrentTrack) ||
                                            (!isPlayingPlaylist)) {
                                            // If we are flagged as playing (and the audio service is not playing that item right now), stop it:
                                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                            recyclerViewNeedsUpdate = true;
                                        }
                                    }
                                }
                                // Reflect the playback state of the current track:
                                if ((isPlayingPlaylist)  &&
                                    (isCurrentTrack)) {
                                    // The current track's status mirrors the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused.
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        }
                                        recyclerViewNeedsUpdate = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                        recyclerViewNeedsUpdate = true;
                                    }

                                }
                            }
                        }
                    } else {
                        // Without a service, only the cache flags are reconciled.
                        final int numTracks = playlist.size();
                        for (int trackIdx = 0; ((trackIdx < numTracks) && (!isCancelled())); trackIdx++) {
                            AudioItem audioItem = playlist.getItem(trackIdx);
                            if (audioItem != null) {
                                String audioUri = audioItem.uri;
                                if (cacheService.hasItem(audioUri)) {
                                    CacheItem cacheItem = cacheService.getItem(audioUri);
                                    if (cacheItem.cached) {
                                        // If the media we have flagged has somehow become unavailable, clear the flag:
                                        if (!activity.isCachedFile(cacheItem.fileName)) {
                                            cacheService.setItemFlag(audioUri, false);
                                            recyclerViewNeedsUpdate = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            // If the item has already been downloaded, ensure that its correct flag has been set:
                                            if (!activity.isCachedFile(cacheItem.fileName)) {
                                                cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                            } else {
                                                cacheService.setItemFlag(audioUri, true);
                                            }
                                            recyclerViewNeedsUpdate = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any cache status changed and the rows need redrawing.
            return new Boolean(recyclerViewNeedsUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread; a cancelled task leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean recyclerViewNeedsUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (recyclerViewNeedsUpdate && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
