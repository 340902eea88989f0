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
 * The activity acts as its own click listener for the control buttons and as the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistView passes this three times
 * when it builds the PlaylistAdapter.
 */
public class Radio100592 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance. isParentReachable passes it this activity
     * together with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means the accent colour index has not been read yet. onCreate fills it once, and the
     * share paths pass it to AppUtils.getAppName for the fallback share text.
     */
    int accentColorIndex = -1;
    /**
     * Together with permissionTrackIndex, this carries a pending set-as-sound request across the
     * permission dialogs. -1 means nothing is pending. 1, 2 and 3 stand for ringtone, notification
     * and alarm, as startSetSound maps them.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission answer, or -1.
     * onRequestPermissionsResult and onActivityResult read it after the system returns control, so
     * it must be set before any permission request starts.
     */
    private int permissionTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced by the player's own Playlist instance when both are the same list. After
     * that, index and state changes made by the player are visible here without copying.
     */
    private Playlist playlist;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until onCreateOptionsMenu runs with needRefresh set. While it is null,
     * updateRefreshAction cannot show progress and records the wish in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Made lazily by showToast and then reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarSwatchColor;
    private int toolbarColor;
    private int toolbarTextColor;
    /**
     * serviceBound is set by the connection callback and cleared on disconnect or in onStop.
     * serviceStarting marks a bind already requested, so onStart and playTrack do not bind a
     * second time while the connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Holds the boolean that bindService returned for the cache service, so a bind the system
     * refused is retried on the next onStart.
     */
    private boolean cacheBound;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the list and the player are available. onCreate resets
     * it to false, and onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retained;
    /**
     * The trackInfo fields hold what dialog 2 displays. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState stores them so an open dialog survives a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be shown. Pressing OK or cancelling the dialog clears it, so a
     * restore after rotation only brings the dialog back if it was still open.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched while progress dialog 3 is open. It is saved as a
     * parcelable so that a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Restored from saved state and compared against a stream address by isDifferentFromLastBad. A
     * live stream whose address equals it skips the network fetch. Being volatile, a write from
     * one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, and it is
     * saved so a recreated screen shows the same title at once.
     */
    private String statusText;
    /**
     * Set when progress was wanted before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved so the wish survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;
    private boolean titleBlinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * The inflated content of dialog 2. It is created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means no auto-play. It is consumed once the player is bound and the list is ready.
     */
    private int autoPlayTrack = -1;
    private CacheListener pendingLoader;
    /**
     * Reconciles cache states in the background. It is started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * While playback is paused, the Blinker calls this runnable repeatedly so that the elapsed
     * time flashes. Each run flips titleBlinkOn after using it. For example, starting from false
     * the first run hides the time and the second shows it again. The Stopped, Playing and
     * Preparing handlers stop the blinker and force the time visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the player once a second to move the seek bar and the elapsed-time text. A position of
     * -1 means there is no position and shows "0:00". The runnable reposts itself only while the
     * player reports isPlaying, so the chain ends by itself on pause or stop. refreshPlaybackUi
     * removes pending callbacks before posting, which keeps a single chain running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                // seekBar is only looked up in the Stopped broadcast handler and cleared in
                // onStop, so usually the second branch runs and the delay is posted on the time
                // view.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets field defaults and builds both ServiceConnection objects, so they already exist when
     * onStart or playTrack bind with them.
     */
    public Radio100592() {
        playerType = PlayerType.STREAM;
        toast = null;
        toolbarColor = 0xdfffffff;
        toolbarTextColor = 0xdfffffff;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        titleBlinkOn = false;
        handler = new Handler();
        // When the player connects: keep its reference, refresh the controls, restart the blinker
        // if this list is paused, share or adopt the playlist, and then run any waiting auto-play.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder. The service comes out of its
                // serviceReference, and the code below allows the result to be null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null) {
                    // A paused track of this playlist starts the blinker at once, because no
                    // Paused broadcast will come for a state that already exists.
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A player without a list, or with an empty one, is given this screen's list.
                    // A player holding the same list lends its instance, which this screen and its
                    // adapter then use, so both show the same current index. A player on a
                    // different list is left as it is.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pAdapter != null) {
                            pAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit auto-play index wins over the generic request for track 0. Both
                    // are cleared afterwards so auto-play happens only once.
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
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            // The shared cache file is selected first and this screen's own cache file is then
            // merged into it. Only after that does CacheSyncTask compare the cache entries with
            // the playlist.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio100592_cache.dat");
                cacheTask = new CacheSyncTask();
                // The task reads the activity through this field inside doInBackground, so the
                // field has to be set before execute.
                cacheTask.activity = Radio100592.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // pendingLoader is dropped together with the binding.
                pendingLoader = null;
            }
        };
    }

    // Called by the track info callbacks.
    static void showTrackInfo(Radio100592 radio, AudioItem item, LoadResult result) {
        // The instance method posts its work to handler, so this static entry point can be called
        // from whichever thread delivers the result.
        radio.showTrackInfo(item, result);
    }

    /**
     * Sets the saved scroll offset of the track info text to zero and returns the new value.
     */
    static int resetTrackInfoScroll(Radio100592 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item whose info was being fetched and returns the new value, null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio100592 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Forgets the running info task without cancelling it and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio100592 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to format. With a title,
     * any non-empty artist, album and year are listed in brackets in that order, comma separated.
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
     * shareable address is then added after a space. Without a title, only a non-empty uri is
     * used. A null item gives an empty text, and that empty text is still passed through the
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                text = title;
                // The opening bracket is written only when at least one of the three parts exists,
                // so a bare title never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        text = (new StringBuilder()).append(text).append(artist).toString();
                        if (hasAlbum) {
                            text = (new StringBuilder()).append(text).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        text = (new StringBuilder()).append(text).append(album).toString();
                        if (hasYear) {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }
                    text = (new StringBuilder()).append(text).append(")").toString();
                }
                // The address is appended after a separating space; text is never empty here
                // this branch requires a title.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(item.uri).toString();
                }
            } else {
                // Without a title the address stands alone, and an empty or null uri leaves the
                // text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a track as a ringtone, notification or alarm sound. requestCode is
     * the request code (1 ringtone, 2 notification, 3 alarm) and index is the playlist index. Both
     * are stored so the permission callbacks can finish the job, and reset to -1 once the attempt
     * ends in any way.
     */
    private void startSetSound(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        // A result other than PERMISSION_GRANTED means write storage access is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first sees an explanation dialog.
            // The permission request then starts only from its OK button. Otherwise, the request
            // goes out directly with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button abandons the request and
                        // clears the stored codes.
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and can map it to
                                // the sound type.
                                ActivityCompat.requestPermissions(Radio100592.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type: 1
            // to ringtone, 2 to notification, 3 to alarm. Any other code sets nothing, but the
            // stored values are cleared either way.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is the
     * maximum age in milliseconds that the saved copy may have; 0 is passed when track info is
     * being shown or restored, and 0x5265c00 (86,400,000 ms, 24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.LOAD", null, this, Radio100592_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100592_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver installs the loaded list or falls back to expandPlaylist.
        startService(intent);
    }

    /**
     * Finishes a track info fetch. It clears the pending fields first, so a later cancel of dialog
     * 3 does nothing, and then posts the dialog work to handler. The progress dialog is removed
     * before dialog 2 is shown, and onPrepareDialog then reads the fields set here.
     */
    private void showTrackInfo(final AudioItem urlItem, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null result, or one identical by reference to LoadResult.empty(), shows
                    // only the item title and no stream statistics.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = urlItem.title;
                        shoutcastInfo = "";
                    } else {
                        // A non-empty stream title goes under the item title after a blank line,
                        // for example "Station", an empty line, then "Now on air".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = (new StringBuilder()).append(urlItem.title).append(lineSeparator).append(lineSeparator).append(result.getStreamTitle()).toString();
                        } else {
                            trackInfoTitle = urlItem.title;
                        }
                        // status 0 selects the offline text and any other value the online text.
                        // Listener counts, peak, maximum and bitrate follow on separate lines,
                        // with no separator after the last one.
                        shoutcastInfo = (new StringBuilder()).append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).toString();
                        shoutcastInfo = (new StringBuilder()).append(shoutcastInfo).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(lineSeparator).toString();
                        shoutcastInfo = (new StringBuilder()).append(shoutcastInfo).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(lineSeparator).toString();
                        shoutcastInfo = (new StringBuilder()).append(shoutcastInfo).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(lineSeparator).toString();
                        shoutcastInfo = (new StringBuilder()).append(shoutcastInfo).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for these results.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = urlItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(urlItem.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or
     * an outside touch reaches the cancel listener instead. Callers clear their pending state in
     * both paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service is playing this
     * screen's own playlist; playback of another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (showPause) {
            showPause = isPlayingThisPlaylist();
        } else {
            showPause = false;
        }
        // The buttons are looked up lazily and cached in their fields, so this method works before
        // or after onCreate has found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null address, otherwise true unless it equals lastBadHtml. While
     * lastBadHtml is null, any non-null address counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean different = false;
        if (html != null) {
            different = !html.equals(lastBadHtml);
        }
        return different;
    }

    /**
     * Copies the service reference into a local first, so the null check and the path lookup use
     * the same object even if onStop clears the field meanwhile. This matters because
     * CacheSyncTask calls it from a background thread. An unbound service, a null name or an empty
     * name gives false.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Same contract as startSetSound for requestCode and index, but first sends the user to the
     * system screen that grants permission to change settings; the answer arrives in
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button opens the system screen that lets the user grant
                        // this package permission to change system settings. The stored codes stay
                        // set so onActivityResult can continue.
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.zaldedex.Classic.Country.Music").toString()));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }

        });
    }

    /**
     * Hands a freshly loaded list to the player while keeping the player's place. The player is
     * left untouched when its list differs both from this screen's list and from the new one.
     * Otherwise the player's current index is carried over, and it is found again when it no
     * longer points at the playing item. The player's state is also copied, and the new list
     * replaces the player's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the player's list still matches this screen's list, the index search is
                // skipped. Only the state is copied and the new list is installed.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only while its item is the one really playing.
                    // Otherwise the playing item is searched in the new list, first as the same
                    // item and then by uri. For example, player index 4 with a stale item, and the
                    // playing uri found at row 2, gives the new list current index 2.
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
                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise a single Toast is made once and reused, with
     * only its text replaced on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * color is the toolbar color, with 0xffffffff meaning none given; then the primary color of the
     * toolbar theme is used, if that theme attribute is set. The text color defaults to the toolbar
     * color and is replaced by a readable color from the theme when one exists. The controls are
     * then tinted with the toolbar color.
     */
    private void applyToolbarTheme(int color) {
        if (color == 0xffffffff) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        // Each control is optional in the inflated layout, so every lookup is checked for null
        // before the tint is applied.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that copies the track and sets it as the system sound. index is the
     * playlist index and type the RingtoneManager type (1, 2 or 4). External storage must be
     * mounted; live streams are refused since there is no file to copy, and type 1 is refused on
     * devices without telephony.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state refuses the
        // request with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The live stream check runs before the telephony check, so a live stream is
                    // refused with the stream message even on a device without a phone.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The track, its asset folder and the type go to SetRingtoneService. Its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use and ignores the call when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the given index and asks the service to play it. Nothing is sent when
     * the adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist index moves even when no play request can be sent, so the list marks
            // the chosen row.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, and the adapter decides whether the index is valid. A
        // null adapter or a null item sends nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action comes from the service itself, and the index travels as an extra.
            // The intent both starts the service and, when it is not bound, binds it, so
            // onServiceConnected will later refresh the controls.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            startService(intent);
            // refreshPlaybackUi re-reads the now-playing text only while trackTitleView is null,
            // so clearing it here makes the new track's title appear.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the title
     * that was wanted.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted: 1, 2 and 4. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event": the prefix is lowercased and "_event" is appended.
        String prefix = "Radio".toLowerCase();
        return (new StringBuilder()).append(prefix).append("_event").toString();
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it as
     * the same json file loadPlaylist reads. The built playlist is stored in the manager's static
     * slot before the intent is sent, so it is there when the manager handles the intent. The
     * reply is a PLAYLIST_EXPANDED or ERROR broadcast. Meanwhile the refresh action shows
     * progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio100592_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio100592/radio_playlist_401260_432666_100592";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored preference, while repeat always starts as OFF, in line
        // with the receiver that installs expanded lists.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100592_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100592_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100592_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100592_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100592_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100592_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. The list then
     * scrolls to the row saved by savePlaybackState, defaulting to 0. When the player is bound,
     * any waiting auto-play request is then honoured. Without a bound player the requests stay for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100592));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean otherPlaylist;
                    if (!playlist.isSameAs(audioService.getPlaylist())) {
                        otherPlaylist = true;
                    } else {
                        otherPlaylist = false;
                    }
                    // && binds tighter than ||, so auto-play runs when the player is stopped, or
                    // paused on a different list. For example, with autoPlayTrack 3 and the player
                    // busy on another list, nothing plays but the request is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && otherPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no request at all there is nothing to clear, so the method returns
                    // before the flag reset.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean otherPlaylist;
                    if (!playlist.isSameAs(audioService.getPlaylist())) {
                        otherPlaylist = true;
                    } else {
                        otherPlaylist = false;
                    }
                    if (audioService.isStopped() || audioService.isPaused() && otherPlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by every activity that uses the same name, unlike
     * getPreferences, which is private to this activity and holds the list position. It stores
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies shuffle to both this screen's playlist and the service's, since they may be separate
     * objects, then stores the choice; message is an optional message shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, and its boolean result is not checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The player receives the mode through setRepeatMode rather than a field, then this screen's
     * list is updated and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored constant name, defaulting to SEQUENTIAL when nothing is stored. A stored
     * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException rather
     * than return null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.valueOf(getPreferences2().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshPlaylistView
     * can scroll back. It also stores the playlist's player state and current index. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playerState must be non-null here because its name is read directly.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the player or this screen's list is missing. Otherwise the player's list,
     * which may be null, is compared with isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return samePlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Only API 23 and later check Settings.System.canWrite, and older versions always allow
        // writing settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        // "phone" is the value of Context.TELEPHONY_SERVICE. Only a manager that reports
        // PHONE_TYPE_NONE means no telephony, and a missing manager counts as capable.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, the wish is kept in progressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void updateRefreshAction() {
        boolean progressPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressPending = true;
        }
        progressWhenReady = progressPending;
    }

    /**
     * Collapses the progress view if the item exists and always drops a deferred request.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the player is on this list. It sets the title once per cleared
     * trackTitleView, shows the elapsed time, restarts the one-second poll while playing and
     * switches play and pause. removeCallbacks before postDelayed keeps at most one
     * progressUpdater chain queued on the time view.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current list in the manager's static slot and then asks it to write the list to
     * the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.SAVE", null, this, Radio100592_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100592_playlist.json");
        Radio100592_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100592_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Once writing is allowed, a stored request continues through startSetSound, which then
        // deals with the storage permission. A refusal clears the stored request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the player this screen's list and asks for its current index, or
                    // 0 without a list, so pressing play takes playback over from any other
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the player only while it is on this list. Otherwise
                // only this list's index moves, and the rows are redrawn to show the new current
                // track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist
                // the mode counts as OFF, so the first press asks for ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    default:
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            // Shares the same text as buildNowPlayingText for this row, with the
                            // app name as fallback. Any missing item or playlist shows a toast
                            // instead.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String nowPlaying = buildNowPlayingText(item);
                                    String shareText = nowPlaying;
                                    if (nowPlaying.length() == 0) {
                                        shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, accentColorIndex)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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

                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            // Download and then play. Only downloadable, non-live tracks qualify.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Two separate request codes from RequestCodes.next keep the play
                                // and reload PendingIntents apart. PendingIntents with the same
                                // request code and equal intents would otherwise be merged by the
                                // system.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio100592_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                                }
                                // The reload intent lets the started player fetch this playlist
                                // from the saved file if it has no list when the download
                                // finishes.
                                Intent loadIntent = Radio100592_PlaylistManager.createLoadIntent(this, "Radio100592_playlist.json");
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with autoplay and the play PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            // Download only, with the same rules as group 11 but without autoplay.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    case 13:
                        // Cancelling needs a bound cache service, so no intent fallback exists
                        // here.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case 16:
                        // Pause and stop act only when this row is the current track of this list
                        // in the player, so they cannot interrupt another playlist.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;

                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            // Resetting the cache entry of the playing track takes playback back
                            // to its start first, so the service does not keep the old position.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                }
                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(item.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Track info. pendingItem must be set before showDialog(3), because
                // onPrepareDialog reads it to start the fetch.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100592_activity_title);
        // The music controls come from a ViewStub filled with the radio layout, and an inflate
        // that returns nothing hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own id, which the later findViewById calls
            // rely on.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain the recycler view, because the code below and the click handlers
        // use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColorIndex == -1) {
            accentColorIndex = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        // A track info dialog that was open, or a fetch that was in progress, both count as
        // pending. Either one makes the later loadPlaylist call accept only a fresh copy (age 0).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo;
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is not loading or expanding, the list is either loaded or
        // expanded by the manager or, when not expandable, built here at once.
        if (!Radio100592_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go to the playlist manager, and their arrival is awaited through
            // PlaylistManagerReceiver. Other lists are built from the resource arrays right away
            // and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100592_track_types, R.array.Radio100592_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 0x5265c00L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio100592/radio_playlist_401260_432666_100592";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio100592_track_files, R.array.Radio100592_track_titles, R.array.Radio100592_track_descriptions, R.array.Radio100592_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability itself and a
            // restored one keeps the saved flag. Progress is shown only during an expansion.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100592_track_types, R.array.Radio100592_track_files);
            }
            if (Radio100592_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // STREAM_MUSIC makes the volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE, and the current rotation is kept in
        // lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear showingTrackInfo, so a later
                                // save does not bring the dialog back.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next track
                        // info request builds a fresh one. With no task running, the cancel does
                        // nothing else.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }

                });
                return pd;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch and drops the player reference. Unbinding has already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the list is rebuilt, so the rebuilt view can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String message = "";
                // A player that has a track provides the text, even when that track belongs to
                // another playlist. The no_track placeholder is left out, but a shareable address
                // is still added. Without a player track, this list's current item is used. An
                // empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = (new StringBuilder()).append(message).append(" ").toString();
                        }
                        message = (new StringBuilder()).append(message).append(currentItem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = message;
                if (message.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, accentColorIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving here keeps the list position and player state current before the screen may be
        // destroyed.
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollView);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out. Otherwise
                            // the text is not measured yet and the restored offset has no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams ask for stream info unless their address equals lastBadHtml, in which
            // case the dialog is shown at once with an empty result. Asset tracks read their bytes
            // through an AssetInfoTask. All other tracks use RemoteTrackInfoTask with the uri.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        Radio100592TrackInfoResultListener streamListener = new Radio100592TrackInfoResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                Radio100592ShowTrackInfoCallback listener = new Radio100592ShowTrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "f" and uri "a.mp3" give "f/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = (new StringBuilder()).append(folder).append('/').append(path).toString();
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{
                            descriptor
                        });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio100592ShowBlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{
                    item.uri
                });
                return;
            }
            // No pending item, for example after a restore with nothing saved, posts the error
            // runnable instead.
            if (handler != null) {
                handler.post(new Radio100592TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from startSetSound and map to sound types 1, 2 and 4. Only a
     * first result of PERMISSION_GRANTED proceeds; the stored codes are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable list re-reads the manager's last status. An expanded list is
        // expanded again and a saved one is reloaded with the one-day age limit. Other statuses do
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio100592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type read here is stored, while every intent in this class still sends player
        // type 3.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is kept, so a refused bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Releases what onStart set up, in the opposite direction. A running cache sync is
        // cancelled before the cache service is unbound.
        super.onStop();
        // An expandable playlist is saved before the screen stops, unless the manager is saving
        // or expanding it.
        if (playlistExpandable && !Radio100592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting is reset only together with an actual unbind, so a bind still pending at
        // stop time keeps onStart from binding twice.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next refreshPlaybackUi looks up
        // the title again, and any refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        clearRefreshAction();
    }

    /**
     * swatchColor is the swatch color for the control bar, with 0xffffffff meaning none; themeColor
     * is passed to applyToolbarTheme with the same meaning.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // The control bar takes the swatch colour only when one is given, while the toolbar theme
        // is always applied.
        if (swatchColor != 0xffffffff) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player's local broadcasts, but only while the player is on this list. Every
     * broadcast about another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant. A null or unknown name makes
                // valueOf throw.
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing takes the title from the player, shows pause, stops blinking and
                    // resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time and shows play. It also clears the title
                    // unless the title is the no_track text, so a finished track's name does not
                    // linger.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinker, which then flashes the elapsed
                    // time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn, so the per-track state indicators
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra uses the unit that TimeFormatter.format expects, and a
                // missing extra shows 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no_track string. While the player is stopped, new
                // text is blanked unless the current title is already no_track.
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Installs lists coming from the playlist manager. Loaded and expanded lists replace this
     * screen's list, a missing saved list triggers an expansion, and an expansion error stops the
     * progress display. Saved notices need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            boolean syncService = false;
            if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to share the list is decided before the field is replaced, because it
                // compares the player's list with the old one. A player without a list, or on the
                // same list, gets the new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = true;
                }
                // Loaded lists always start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio100592_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the field changes, because it compares
                    // against the old list when carrying over the player's index. The list is then
                    // saved back to its file, which refreshes the stored copy.
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio100592_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // An expanded list has already been saved by the manager, which received
                    // SAVE_AFTER_EXPANDING, so it is only installed here. The progress display is
                    // cleared whether or not a list arrived.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                clearRefreshAction();
            } else if (!"com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles every cache entry of this playlist on a background thread. A cached flag is
     * dropped when its file is gone. A finished download gets its flag back or is reset to NONE.
     * Queued downloads restart when allowed, and playing or streaming marks on other rows become
     * STOPPED. With a bound player the current row takes the player's state. It returns whether
     * anything changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100592 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean canQueue;
            boolean changed;
            // Both services are read once from the activity, so one pass uses the same references
            // throughout.
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService playerService = activity.audioService;
            if (activity.playlist == null || cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            } else {
                // Whether network conditions allow downloads is checked once for the whole pass.
                canQueue = NetworkState.isDownloadAllowed();
                changed = false;
                if (playerService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(playerService.getPlaylist());
                    // Only when the player is on this list is its current item used. Otherwise
                    // AudioItem.empty() stands in, and isCurrent is always combined with
                    // samePlaylist below.
                    AudioItem currentAudioItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A file counts as present only while it exists on disk;
                                    // otherwise the downloaded flag is cleared.
                                    boolean lowExists = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!lowExists) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean lowExists = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (lowExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A queued entry is downloaded again only when downloads are
                                // allowed and the track is downloadable and not live.
                                if (canQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // player's current track of this list is turned into STOPPED.
                                    if (!isCurrent || !samePlaylist) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current row gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. Each of these
                            // counts as a change even if the state was already the same.
                            if (isCurrent && samePlaylist) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, so no playback states are
                    // touched.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean lowExists = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!lowExists) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean lowExists = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (lowExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
