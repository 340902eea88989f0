/*
 * Runs a radio track list screen that plays tracks through a bound AudioService and keeps each
 * item's cache state in line with a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio75606_PlaylistManager. That manager gets its
 * work through start intents and answers through local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields and the playlist are shared state
 * read by many handlers. Button taps, list taps and context menu groups become play, pause, stop,
 * download or ringtone requests, and AudioServiceReceiver feeds playback state back into the
 * buttons, title, time text and list.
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
 * Acts as the click listener for its own control buttons, and as the item click and context menu
 * listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Radio75606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Icon and text color for the control bar; applyToolbarColors replaces it with the toolbar
     * theme's text color or with the color passed to it.
     */
    private int toolbarColor = 0xDfffffff;
    /**
     * Starts equal to toolbarColor; applyToolbarColors sets it to the theme's tint of toolbarColor
     * when the theme attribute resolves.
     */
    private int toolbarColorAlt = 0xDfffffff;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is expandable and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is found; stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; both animation methods test it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means no request; onCreate reads it from the AutoPlayTrack extra only on first creation,
     * and playTrack is called with it once the service is connected.
     */
    private int autoPlayTrack = -1;              // Track to autoplay after building playlist.
    private boolean autoPlayPending;             // Indicates that we should start playing when we can.
    private boolean playlistExpandable;          // Playlist can be expanded and refreshed.
    private Playlist playlist;                   // Current playlist.
    private PlayerType playerType = PlayerType.STREAM;  // Media player type.
    private Toast toast = null;                  // Reusable toast.
    private String statusText;                   // Saved status text.
    private TextView trackTitleView;             // Text view that displays current track name, broadcast information, etc.
    private TextView currentTimeView;            // Text view that displays the current playback position.
    private SeekBar seekBar;                     // SeekBar that displays the current playback position.
    private AudioService audioService;           // Reference to AudioService.
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null test in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;        // Indicates that the audio service is bound.
    private boolean serviceStartRequested = false; // Indicates that binding to the audio service was requested.
    /**
     * Set when the cache connection comes up and nulled in onStop; the download, delete and sync
     * code falls back to start intents or skips the work while it is null.
     */
    private AudioCacheService audioCacheService; // Reference to AudioCacheService.
    /**
     * Takes bindService's return value in onStart, so it turns true as soon as the bind is
     * accepted, before the connection callback has delivered audioCacheService.
     */
    private boolean cacheServiceBound;           // Indicates that the cache service is bound.
    private int displayRotation = -1;            // Screen orientation. Values from android.view.Surface
    private CacheSyncTask cacheSyncTask;         // AsyncTask that synchronizes the cache for all playlist items.
    private boolean retainingConfiguration;      // Indicates that the activity is going to use onRetainCustomNonConfigurationInstance().
    private int pendingPermissionRequest = -1;   // Set request code for permission prompt, if a permission prompt is active. Otherwise -1.
    private int pendingPermissionArg = -1;       // Pending argument for a permission request.
    /**
     * -1 means not chosen yet; onCreate fills it from AppUtils, and the share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * view and onPrepareDialog reapplies it with a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the track info dialog sections: showTrackInfo fills them, onPrepareDialog
     * hides each section whose text is null or empty, and all are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), saved as a parcelable so
     * onCreate can load the playlist with a max age of 0 while a fetch was under way, and cleared
     * once info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The info load started by onPrepareDialog for dialog 3; the progress dialog's cancel listener
     * and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 is up; its OK and cancel listeners clear it, and onPrepareDialog fills
     * the dialog view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Uri that isNewMetadata refuses as new; it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private CacheListener cacheListener;
    /**
     * Last swatch color passed to onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarSwatchColor;
    private static boolean enabledByDefault = true;

    /**
     * These flags gate the context menu: onCreateContextMenu adds an entry only when its flag is
     * set, and onContextItemSelected tests the same flag again before acting. With the values set
     * here, share is the only one of these four entries offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as an action or removes it from
     * the menu.
     */
    private boolean shareMenuVisible = true;

    // Handler on which to post UI runnables
    private final Handler uiHandler = new Handler();

    private boolean blinkState = false;  // Store text view visibility state when we update it.

    /**
     * Connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the bind completes. It takes the service from the binder, refreshes the now
        // playing views, restarts the blink if this playlist is paused, then reconciles the two
        // playlists: the service's instance is adopted when it is the same playlist, ours is
        // handed over when the service has none or an empty one, and a different non-empty
        // playlist is left alone. Any autoplay request saved while the service was unbound is
        // carried out last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's stored reference; the steps below test
            // it for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's own instance keeps the list in step with the index
                    // and state of the track that is really playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one, so this screen's
                    // list becomes the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A named track wins over the generic pending flag, and both are cleared so the
                // request runs once. Example: started with AutoPlayTrack 2, the service connects,
                // track 2 plays, and the early return skips the track 0 path below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Only reached when no track was named; playback starts from the first item.
                if (autoPlayPending) {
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

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance comes from the binder the same way as the audio service
            // above.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat and merges Radio75606_cache.dat through the cache service
            // before the sync starts; CacheSyncTask reads owner.audioCacheService, so it has to
            // start after that field is assigned above.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75606_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // owner is set before execute because doInBackground reads the activity's playlist and
            // service fields through it.
            cacheSyncTask.owner = Radio75606.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and listener are cleared here; audioCacheService keeps its reference
            // until onStop nulls it.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Blinker for the position text view.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        // Each run flips the time view between visible and invisible. blinkState starts false, so
        // the first run hides the view and the next shows it; the Stopped, Preparing and Playing
        // branches stop the blinker and force the view visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time view while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position on each run and shows it on the seek bar, when one has been
        // looked up, and in the time text; a position of -1 shows 0:00. The runnable reposts
        // itself only while the service reports playing, so updateNowPlayingUi has to post it
        // again after playback resumes.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // request the next update.
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself once per second and stops on its own as soon
                        // as playback is no longer playing.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar the loop posts on the time view instead; setTimeText just
                    // above looks that view up on first use.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // request the next update.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * present in parentheses joined by commas, then the uri when the item reports a shareable uri.
     * Example: title Station A, artist X, album Y and an empty year give Station A (X, Y), and a
     * shareable uri u makes it Station A (X, Y) u. Without a title the uri alone is used. The
     * result always passes through the listening_to format string, even when the built text is
     * empty.
     */
    private String describeNowPlaying(AudioItem item) {
        // Make text for Share (Station) intent.
        String stationNameText = "";
        if (item != null) {
            // Get the text for the share intent.
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                stationNameText = text;

                String nowPlaying = item.artist;
                String onAir = item.album;
                String onAirTime = item.year;
                boolean hasNowPlaying = (nowPlaying != null) && (nowPlaying.length() > 0);
                boolean hasOnAir = (onAir != null) && (onAir.length() > 0);
                boolean hasOnAirTime = (onAirTime != null) && (onAirTime.length() > 0);

                // A comma goes only between two present parts, so no empty entries or leading
                // comma appear; the three branches cover which part comes first.
                if (hasNowPlaying || hasOnAir || hasOnAirTime) {
                    stationNameText += " (";
                    if (hasNowPlaying) {
                        stationNameText += nowPlaying;
                        if (hasOnAir) {
                            stationNameText += ", " + onAir;
                        }
                        if (hasOnAirTime) {
                            stationNameText += ", " + onAirTime;
                        }
                    }
                    else if (hasOnAir) {
                        stationNameText += onAir;
                        if (hasOnAirTime) {
                            stationNameText += ", " + onAirTime;
                        }
                    }
                    else if (hasOnAirTime) {
                        stationNameText += onAirTime;
                    }
                    stationNameText += ")";
                }

                if (item.hasShareableUri()) {
                    if (stationNameText.length() > 0) {
                        stationNameText += " ";
                    }
                    stationNameText += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                // No title: the bare uri is used as the whole text.
                stationNameText = item.uri;
            }
        }

        return getString(R.string.listening_to, stationNameText);
    }

    /**
     * Loads the banner into the content ad layout again once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * ringtoneType here is a request code, 1 for ringtone, 2 for notification and 3 for alarm,
     * which the switch below maps to RingtoneManager types; pos is the playlist index. Both are
     * stored first so onRequestPermissionsResult or the rationale dialog can finish the request.
     * When storage permission is already granted the sound is set at once and the pending values
     * are cleared; otherwise a rationale dialog or the system prompt follows, with the type as the
     * request code.
     */
    private void requestSetSoundPermission(int ringtoneType, int pos) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // showConfirmDialog attaches this one listener to both
                                          // buttons, so which tells OK from Cancel; only OK keeps
                                          // the pending values, and the system prompt then reports
                                          // to onRequestPermissionsResult.
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionArg = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Radio75606.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    pendingPermissionRequest);
                                                  break;
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionArg = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionArg = -1;
                                      }
                                  });
            }
            else {
                // No explanation needed, we can request the permission.
                // The result is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
                // Any other code sets nothing but still clears the pending request below.
                default: {
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: onCreate passes 24*60*60*1000 = 86,400,000 normally and 0 when track info was
     * showing or being fetched, and onRestart passes the 24-hour value. PlaylistManagerReceiver
     * handles the LOADED, NOT_LOADED and ERROR broadcasts that answer it.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.action.LOAD",
                                   null,
                                   Radio75606.this,
                                   Radio75606_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75606_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished info result. It clears the task and pending item at once, then does the
     * UI work on uiHandler: removes progress dialog 3, fills the trackInfo fields and shows dialog
     * 2, whose contents onPrepareDialog builds from those fields.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // removeDialog rather than dismissDialog, so onCreateDialog builds a new
                    // progress dialog the next time id 3 is shown.
                    Radio75606.this.removeDialog(3);

                    // Build the readable track info from the load result.
                    String shoutcast = "";
                    // A missing or empty result skips the listener section and leaves
                    // trackInfoShoutcast empty, so onPrepareDialog hides that section.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A stream title goes under the item title after a blank line. Example:
                        // item title Station A and stream title Song X give Station A, an empty
                        // line, then Song X.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the lines
                        // after it format current and unique listeners, peak and max listeners and
                        // the bitrate from the result.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // this screen shows only the title, listener info and the item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio75606.this.showDialog(2);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    // Used by the track info listeners to show the loaded info.
    static void showTrackInfo(Radio75606 activity, AudioItem item, LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * This and the two helpers below reset one piece of track info state on the given activity and
     * return the value just stored, 0 or null.
     */
    static int resetTrackInfoScroll(Radio75606 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75606 activity) {
        activity.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75606 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Builds a message dialog whose OK and Cancel buttons share okListener, while cancelListener
     * runs when the dialog is dismissed with back or by touching outside it. Callers switch on the
     * button constant to tell the two buttons apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener)
               .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * show asks for the playing look. The pause button is shown only when show is true and the
     * service is playing this playlist; in every other case the play button is shown instead.
     * Buttons are looked up lazily and kept, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isOurs = isPlayingThisPlaylist();

        if (show && isOurs) {
            // Get a strong reference to the play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            // Hide play button; show pause button
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            // Get a strong reference to the pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Get a strong reference to the play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            // Show play button; hide pause button
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            // Get a strong reference to the pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. Example: with
     * lastBadHtml equal to u1, u1 gives false, u2 gives true and null gives false.
     */
    private boolean isNewMetadata(String html) {
        boolean isNew;
        boolean isBad = ((html != null) && (html.equals(lastBadHtml)));
        if (isBad) {
            isNew = false;
        }
        else if (html != null) {
            isNew = true;
        }
        else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Used when the app cannot write system settings. The type and position are stored, and OK
     * opens the system write settings screen for this package with request code 50;
     * onActivityResult then checks the grant and continues through requestSetSoundPermission.
     * Cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int pos) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionArg = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionArg = -1;
                                          break;
                                      }
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }
                                      default: {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionArg = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionRequest = -1;
                                  pendingPermissionArg = -1;
                              }
                          });
    }

    /**
     * Sets the shuffle mode for the playlist and the service's playlist
     * and stores the mode in a shared preference.
     *
     * @param mode the shuffle mode, either SEQUENTIAL or SHUFFLE
     * @param text the text for the toast; if null/empty, no toast is shown
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String text) {
        // The screen's playlist and the service's playlist are updated separately, so both get the
        // mode; the stored name is what getPlaylistMode returns when playlists are later built or
        // loaded.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist plCheck = (audioService != null) ? audioService.getPlaylist() : null;
        if (plCheck != null) {
            plCheck.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode for both the service and the playlist
     * and stores the mode in a shared preference.
     *
     * @param mode the repeat mode
     * @param text the text to show in a toast; if null/empty, no toast is shown
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service gets the mode through its setter while the playlist field is set directly;
        // REPEAT_MODE goes into the same preferences file as PLAYLIST_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if it is the same playlist.
     */
    private void requestRefresh(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // a playlist that neither matches the current one nor is the same as the new one, the
        // method returns without handing anything over, leaving the service's playlist in place.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // An index is carried over only when the service is not on the current playlist;
                // when it matches, the new playlist keeps its own index and only takes the player
                // state below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at it is still the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first with indexOf and then by uri. Example: service index -1 and a
                    // current item whose uri sits at position 4 of the new list give index 4. An
                    // index the new list cannot hold is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it; the checks short-circuit, so getItemPath is never asked about a null
     * or empty name. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        boolean result;
        AudioCacheService service = audioCacheService;
        result = (service != null) &&
                 (fileName != null) &&
                 (fileName.length() > 0) &&
                 (new File(service.getItemPath(fileName)).exists());

        return result;
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * customColor -1 means use the toolbar theme's text color, and any other value is used as
     * given; if the theme attribute resolves to 0, toolbarColor keeps its previous value. The
     * chosen color tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape
     * and replaces its color, and colors the title and time texts.
     */
    private void applyToolbarColors(int customColor) {
        if (customColor == -1) {
            // Use the toolbar theme's color.
            int stringResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (stringResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, stringResId));
            }
        }
        else {
            toolbarColor = customColor;
        }

        // The alternate color starts as toolbarColor and becomes the theme's tint of it when the
        // theme attribute resolves.
        toolbarColorAlt = toolbarColor;
        int stringResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (stringResId != 0) {
            toolbarColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, stringResId), toolbarColor);
        }

        // Play button.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button.
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title view.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        // Track time view.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        // Stop button.
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, an item that is not a
     * live stream and, for the ringtone type, a cellular radio; each failure shows a long toast
     * naming the reason and the sound type. When all checks pass, SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int pos, int ringtoneType) {
        // Test for external storage
        boolean isExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (!isExternalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (hasCellularRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    // Notification and alarm sounds are allowed on any device, while a ringtone
                    // needs hasCellularRadio to be true.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and kept; onStop does not clear it, unlike trackTitleView
     * and seekBar.
     */
    private void setTimeText(String text) {
        // Get the time view
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Action: play the selected track */
    private void playTrack(int position) {
        // The index is set first, so the playlist handed to the service already points at the
        // chosen track.
        if (playlist != null) {
            // Update the Playlist with the new position.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        // Nothing is played when the adapter has no item at the position or the service is not
        // connected.
        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // The play intent names the service's own class and carries the track index;
                // startService makes it a started service, not tied to this activity's binding
                // alone.
                Intent startIntent = new Intent(audioService.getPlayAction(),
                                                null,
                                                Radio75606.this,
                                                audioService.getClass());
                startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);

                startService(startIntent);

                // Drop the cached title view.
                trackTitleView = null;

                // trackTitleView was cleared just above so that updateNowPlayingUi, which sets the
                // title only while that field is null, fetches a fresh now playing text. When not
                // bound yet, the same intent is used to bind and onServiceConnected updates the
                // UI; serviceStartRequested keeps onStart from binding again meanwhile.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no_track text by AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // Get the title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and the calls in this class pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Analytics event name for this activity type.
     */
    private static String getAnalyticsEvent() {
        // Yields radio_event: the literal is lower-cased and _event appended.
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Puts a freshly built playlist with this screen's path, modes and owner class into the
     * manager's static slot, then asks the manager to expand it from the four resource arrays and
     * save it to the JSON file afterwards. The refresh animation runs until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.action.EXPAND",
                                   null,
                                   this.getApplicationContext(),
                                   Radio75606_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75606/radio_playlist_401260_432666_75606";
        // Repeat is fixed to OFF and shuffle comes from the stored preference, the same values
        // PlaylistManagerReceiver applies to playlists it receives.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75606_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75606_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75606_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75606_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75606_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75606_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use with this
     * activity as click and context menu listener and the radio row layout. It then scrolls to the
     * row savePlayerState stored and, when the service is connected, runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update the list data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75606));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's own file, separate from getPrefs; listIndex defaults to
        // the top row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a service the autoplay flags stay set, and onServiceConnected acts
        // on them when it runs.
        if ((playlist != null) && (audioService != null)) {
            boolean isOurs;
            if (autoPlayTrack >= 0) {
                isOurs = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist,
                // so a paused session of this same playlist is not restarted; autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                // Fall through to reset autoPlayPending flag.
            }
            else if (autoPlayPending) {
                isOurs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
                    playTrack(0);
                }

                // Fall through to reset autoPlayPending flag.
            }
            else {
                // No autoplay request: the flag reset below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored in this named preferences file, apart from the list
        // position, which uses getPreferences.
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Reads the stored mode name, defaulting to the name of SEQUENTIAL, and converts it with
        // valueOf.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index, in the activity's own preferences. Nothing
     * is written before the layout manager exists; refreshAdapter reads listIndex back.
     */
    private void savePlayerState() {
        if (listLayoutManager != null) {
            // Save the list position.
            int first = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            // Save resume state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    // Save the track position
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for UI updates and broadcasts: true only when both exist and the service's playlist is
     * the same as this screen's, so state from another playlist does not change these controls.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isOurs = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());

        return isOurs;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has run there is no item, so the request is remembered in
     * startProgressWhenReady and the menu code starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Start once the menu item exists.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. With a track it shows the position, or 0:00
     * for -1, and restarts the one-second progress loop while playing; removeCallbacks comes first
     * so repeated calls do not stack copies on that view. Without a track only 0:00 is shown, and
     * the play and pause buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service,
     * so it is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio75606_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75606_playlist.json");
        Radio75606_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75606_activity_title);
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

    /**
     * Settings.System.canWrite exists from API 23 (M); older releases need no runtime grant for
     * this, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A device with no telephony manager counts as having a radio; otherwise PHONE_TYPE_NONE means
     * no radio, which blocks setting a ringtone in setAsRingtone and hides the ringtone entry.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasCellularRadio = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasCellularRadio;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and both pending values are set, the request continues to the storage
     * permission check; without the grant the pending values are cleared. The base class still
     * receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
                    requestSetSoundPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {

        // Handle the player control buttons.
        if (view != null) {
            int viewId = view.getId();

            // Check button clicks
            if (viewId == R.id.play) {
                // Send the play command to the audio service.
                if (audioService != null) {
                    // The playlist is handed over before play, so playing from here gives the
                    // service this screen's list; the index is the playlist's current one, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play.
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Radio75606.this,
                                               audioService.getClass());
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause or resume.
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop.
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Prev.
                if (isPlayingThisPlaylist()) {
                    // When the service is on this playlist it moves tracks itself; otherwise only
                    // the local current index moves and the list is redrawn to show it, without
                    // starting playback.
                    Intent startIntent = new Intent(audioService.getPreviousAction(),
                                                    null,
                                                    Radio75606.this,
                                                    audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Next.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(),
                                                    null,
                                                    Radio75606.this,
                                                    audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on the stored value and shows a
                // toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action and the item id
     * carries the row position, which onContextItemSelected reads back. Track info is added when
     * the row has an item; ringtone, notification, alarm and share entries follow their enabled
     * flags, and the ringtone entry also needs a cellular radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the generic header, and the enabled entries below are
                // still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and uses the item id as the playlist
     * position. An item id of -1 and unknown groups go to the base class; every group handled here
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // Get the ID of the item selected.
        int pos = item.getItemId();

        if (pos != -1) {
            result = true;

            // Which context menu?
            int menuItem = item.getGroupId();
            switch (menuItem) {
                // Track info: the item is stored and dialog 3 shown, and onPrepareDialog then
                // starts the load whose result fills dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            Radio75606.this.showDialog(3);
                        }
                    }
                    break;
                // Setting a sound first needs the write settings grant, then the storage
                // permission; the number passed doubles as the permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, pos);
                        }
                        else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, pos);
                        }
                        else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, pos);
                        }
                        else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                // Share builds text with describeNowPlaying and sends it as plain text; the app
                // name fallback covers an empty text.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                // Get the text for the share intent.
                                String stationNameText = describeNowPlaying(audioItem);

                                // Fall back to the default text when there is nothing to share.
                                String formattedText = (stationNameText.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(Radio75606.this, accentColor)) : stationNameText;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, formattedText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play. A PLAY intent for AudioService carrying the position, player
                // type 3, playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved playlist is wrapped in its own PendingIntent and handed to the cache
                // service as the autoplay intent. Each PendingIntent takes a fresh request code
                // from RequestCodes.next(), so one made here does not replace an earlier one built
                // from an equal intent.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                                               null,
                                                               this,
                                                               AudioService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", pos);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist.id);
                            }
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75606_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio75606_PlaylistManager.createLoadIntent(this, "Radio75606_playlist.json");
                            PendingIntent playlistIntent = PendingIntent.getService(this,
                                                                                    RequestCodes.next(),
                                                                                    loadIntent,
                                                                                    0);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                    requestCode,
                                                                                    downloadIntent,
                                                                                    0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                                                    false,
                                                                    true,
                                                                    autoplayIntent);
                                }
                                else {
                                    // Start AudioCacheService with a download request.
                                    Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same item checks as above, without an autoplay intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(pos);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here and stop in group 17 act only when the row is the service's current
                // track of this playlist.
                case 16: {
                    boolean isOurs = (audioService != null) && (playlist != null) &&
                                     playlist.isSameAs(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(pos);
                    if (isOurs) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean isOurs = (audioService != null) && (playlist != null) &&
                                     playlist.isSameAs(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(pos);
                    if (isOurs) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a row's progress. For the service's current track the playback position
                // is reset too; the cache progress is set to 0 whenever the cache service is
                // bound, and the list is redrawn only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isOurs = playlist.isSameAs(audioService.getPlaylist()) &&
                                         playlist.isCurrentIndex(pos);
                        boolean forceReset = false;
                        if (isOurs) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                            }
                            forceReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                            forceReset = true;
                        }
                        if (forceReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cache entry directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the screen in this order: controls inflated from the stub, buttons wired, list
     * configured, saved state restored, autoplay request read, then the playlist loaded, built or
     * awaited. The list has to exist before refreshAdapter runs, and the saved flags have to be
     * restored before the playlist branch, which reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title if we (can) show the toolbar.
        setToolbarTitle(R.string.Radio75606_activity_title);

        // The ViewStub is replaced by the radio controls layout; NO_ID lets the inflated view keep
        // its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get a strong reference to the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get a strong reference to the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get a strong reference to the stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get a reference to the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Use custom colors if they have not already been set.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match there, LastBad7Html
        // included.
        if (savedInstanceState != null) {
            // Restore track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto-play startup options.
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here; only autoPlayTrack can request autoplay from the
        // intent.
        autoPlayPending = false;

        // Load or build the playlist.
        if (!Radio75606_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here. An expandable playlist is loaded from its saved JSON, with
            // a max age of 0 when track info was showing or being fetched; a fixed playlist is
            // built straight from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75606_track_types, R.array.Radio75606_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((!showingTrackInfo) && (!gettingTrackInfo)) ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75606/radio_playlist_401260_432666_75606";
                expander = expander.fromResources(this,
                         R.array.Radio75606_track_files,
                         R.array.Radio75606_track_titles,
                         R.array.Radio75606_track_descriptions,
                         R.array.Radio75606_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is busy, so the playlist arrives by broadcast; only the flags are set on
            // first creation, and the animation starts while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75606_track_types, R.array.Radio75606_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio75606_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist manager is busy.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertising after everything else.
        AdManager.loadBanner(this,
                         (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady can recolor the controls
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info view, whose text onPrepareDialog
     * fills on every show; id 3 is an indeterminate progress dialog shown while info loads. Other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        LayoutInflater inflater;
        switch (id) {
            case 2: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }

            case 3: {
                ProgressDialog indefiniteProgressDialog = new ProgressDialog(this);
                indefiniteProgressDialog.setMessage(getString(R.string.getting_track_info));
                indefiniteProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the load, clears the pending item and
                // removes the dialog so it is rebuilt next time; with no task running, nothing is
                // done.
                indefiniteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = indefiniteProgressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Show the Share (Station) item as an action.
            MenuItem shareStation = menu.findItem(R.id.share);
            if (shareStation != null) {
                shareStation.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareStation != null) {
                    shareStation.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareStation.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Get and enable or disable the refresh playlist menu item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh asked for before the menu existed starts now that refreshMenuItem is set.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Cancels any running info load and drops it and its item; the service reference is released
     * here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; unhandled ones go to the base class, and the shuffle items
     * leave handled false so the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean result;

        // Process options menu item selection.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false; // Let the base class handle it too.
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false; // Let the base class handle it too.
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Repeat items act only with a playlist; without one they pass to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                // Stop the player.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // If the Share Station menu item is selected, a chooser appears
            // allowing the sharing method to be selected.
            case R.id.share:
                // Get the text for the share intent.
                String description = "";
                // With a service track, the text is the listening_to format of the now playing
                // text, unless that text is empty or equals no_track, followed by a shareable uri.
                // Otherwise the playlist's current item is described. Example: now playing text S
                // and shareable uri u give the listening_to text for S, a space, then u.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeNowPlaying(audioItem);
                }

                // Fall back to the default text when there is nothing to share.
                String formattedText = (description.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(Radio75606.this, accentColor)) : description;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, formattedText);

                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the list position before expanding, so refreshAdapter can scroll back once the
            // new playlist arrives.
            case R.id.refresh: {
                savePlayerState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground, and
     * clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();

        retainingConfiguration = false;
    }

    /**
     * Runs before each show of a managed dialog: id 2 is filled from the trackInfo fields, and id
     * 3 starts the info load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. The title falls back to
        // track_has_no_title; artist, album, year, listener info and description each show
        // heading, line and text when non-empty and hide all three otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after this pass has set the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        else if (id == 3) {
            // Dialog 3 starts the load for pendingTrackInfoItem; without one, an error runnable is
            // posted instead.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask only when isNewMetadata accepts the
                // uri; otherwise the info is shown at once from an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        Radio75606TrackInfoResultListener listener = new Radio75606TrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;

                    Radio75606ShowTrackInfoCallback listener = new Radio75606ShowTrackInfoCallback(this, item);
                    // Asset tracks are read from the app's assets, under the playlist folder when
                    // one is set. Example: folder f and uri a give f/a. An IOException from
                    // opening it clears the task and item and posts a blank info view.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio75606ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other tracks are fetched from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Radio75606TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestSetSoundPermission. A grant sets the
     * sound for the stored position, using the RingtoneManager type that matches the code. The
     * pending values are cleared after every result, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * For an expandable playlist, after the ad refresh, the manager's status chooses what happens
     * on return: EXPANDED expands again, SAVED reloads with the 24-hour max age, and other states
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75606_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info and menu state that onCreate reads back under the same keys. The
     * scroll offset is taken from the live view only while the dialog shows; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store track info state.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects for the visible period: reads the player type, binds the audio and cache services,
     * registers the three receivers, then refreshes the now playing views from whatever service
     * reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStartRequested) {
            // serviceStartRequested keeps onStart from binding again while an earlier bind, from
            // here or from playTrack, is still waiting for onServiceConnected.
            serviceStartRequested = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The bound flag takes bindService's result, so a refused bind leaves it false and the
        // next onStart tries again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                                            Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them; the null tests keep a repeated onStart from registering duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops the cached
     * title and seek bar views and stops the refresh animation. audioService keeps its reference
     * after unbinding, while audioCacheService is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio75606_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceStartRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * swatchColor -1 means no swatch and leaves the control bar background unchanged; the text
     * color is applied either way, and -1 there selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives SetRingtoneService broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives PlaylistManager broadcasts and updates the playlist.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. LOADED and EXPANDED both take the manager's current playlist,
         * set repeat to OFF and shuffle to the stored mode, reconcile it with the service and
         * refresh the list; NOT_LOADED falls back to expanding, and an ERROR status stops the
         * animation only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the playlist.
                boolean replacePlaylist = false;
                // Decided before playlist is replaced: the service takes the new list below only
                // if it held none or held this screen's previous list. Example: while another
                // playlist plays in the service, replacePlaylist stays false and the handover
                // below is skipped.
                if (audioService != null) {
                    Playlist mediaPlayer = audioService.getPlaylist();
                    replacePlaylist = (mediaPlayer == null) || mediaPlayer.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistLoaded = Radio75606_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlistLoaded.repeatMode = repeatMode;
                    playlistLoaded.shuffleMode = shuffleMode;
                    // requestRefresh runs before playlist is reassigned, so its match test
                    // compares the service against the previous list; the loaded list is then
                    // saved back through the manager.
                    requestRefresh(playlistLoaded);
                    playlist = playlistLoaded;
                    refreshAdapter();

                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null) {
                    Playlist mediaPlayer = audioService.getPlaylist();
                    replacePlaylist = (mediaPlayer == null) || mediaPlayer.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistLoaded = Radio75606_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    // Here playlist is assigned before requestRefresh, so its match test compares
                    // the service against the new list, unlike the LOADED branch.
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    requestRefresh(playlist);

                    refreshAdapter();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is over whether or not a playlist came back, so the animation stops.
                stopRefreshAnimation();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No reaction.
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75606.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Receives AudioCacheService broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives AudioService state and track broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, but only while the service plays this
         * screen's playlist; any other broadcast returns at once.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is not a broadcast we are interested in, do not process it.
            boolean isOurs = isPlayingThisPlaylist();
            if (!isOurs) {
                return;
            }

            // Update the UI about the new playback state.
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // The STATE extra holds an enum name; valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets the position views, shows the play button, stops the blink
                    // with the time left visible, and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped: {
                        // Get the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Also clear the time text.
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the now playing text and the pause button and resets the
                    // position to 0:00.
                    case Preparing: {
                        // Set the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // Playing restarts the one-second progress loop through updateNowPlayingUi.
                    case Playing: {
                        // Update the UI.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinkRunnable != null) && (currentTimeView != null)) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        // Update the UI.
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }

                    default: {
                        // Ignore states we don't care about.
                        break;
                    }
                }

                // The list is redrawn after every state change so rows can show their state icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Show/hide state icons.
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the elapsed time and progress bar.
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when absent, goes to the seek bar when one is held
                // and always to the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            // Update the song title view according to the new now playing text.
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track text. A real text is blanked while
                // the service is stopped and the title shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that makes each playlist item's cache entry agree with the files on disk
     * and, when the service is connected, with the player's state. It starts once the cache
     * service connects and is cancelled in onStop; both loops test isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields through it from its background
         * thread.
         */
        Radio75606 owner;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns whether any entry changed, so onPostExecute redraws the list only in that case.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            AudioService player = owner.audioService;

            if ((playlist != null) && (cacheService != null)) {
                // Queued items are downloaded only while NetworkState allows downloads.
                boolean onWifi = NetworkState.isDownloadAllowed();
                AudioCacheService cache = cacheService;

                if (player != null) {
                    // Set the current audio item so its state can be updated.
                    AudioItem current;
                    // When the service plays another playlist, current is AudioItem.empty(), so no
                    // row here matches it, and isOurs keeps the player state updates below from
                    // running.
                    boolean isOurs = playlist.isSameAs(player.getPlaylist());
                    if (isOurs) {
                        current = player.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    String fromUri;
                    boolean isCurrent;

                    int len = playlist.size();
                    for (int i=0; ((i<len) && (!isCancelled())); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            isCurrent = item.isSameAs(current);

                            if (cache.hasItem(fromUri)) {
                                CacheItem cacheItem = cache.getItem(fromUri);

                                CacheItem.CacheState cacheState;
                                // A flagged item stays flagged only while its file exists.
                                // Otherwise the flag is cleared. An unflagged
                                // DOWNLOADED item is flagged again if its file is found, or reset
                                // to NONE if it is gone.
                                if (cacheItem.cached) {
                                    if (!owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // File gone; reset the flag.
                                        cache.setItemFlag(fromUri, false);
                                        itemChanged = true;
                                    }
                                }

                                // Otherwise, check that a DOWNLOADED item still has its file.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE); // Reset the cache item, so it shows up as not cached.
                                    }
                                    itemChanged = true;
                                }

                                // A QUEUED entry is downloaded only while downloads are allowed
                                // and the item is downloadable and not a live stream.
                                cacheState = cacheItem.state;
                                // Next, if we have a QUEUED item and we are on wifi, download it.
                                if (onWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }

                                // Reset PLAYING and STREAMING items that are not the current item of this playlist.
                                else if (((cacheState == CacheItem.CacheState.PLAYING)||
                                          (cacheState == CacheItem.CacheState.STREAMING)) &&
                                         ((!isOurs)||!isCurrent)){
                                    cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED); // Reset the cache item.
                                    itemChanged = true;
                                }
                            }

                            // Apply the player state to the current item.
                            if (isOurs && isCurrent) {
                                // The current row of this screen's playlist takes the player's
                                // state: STREAMING or PLAYING while playing, PAUSED while paused,
                                // and it is left as it is otherwise.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only check the cached files.
                    int len = playlist.size();
                    for (int i=0; ((i<len) && (!isCancelled())); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (cache.hasItem(fromUri)) {
                                CacheItem cacheItem = cache.getItem(fromUri);

                                // The continue statements skip entries that need no change, so
                                // only a cleared flag, a newly set flag or a reset to NONE marks
                                // itemChanged.
                                if (cacheItem.cached) {
                                    if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File gone; reset the flag.
                                    cache.setItemFlag(fromUri, false);
                                }

                                // Otherwise, check that a DOWNLOADED item still has its file.
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE); // Reset the cache item.
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }

            // Boxed so the untyped AsyncTask can carry it to onPostExecute.
            return new Boolean(itemChanged);
        }

        /**
         * Redraws only when the pass was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;
            // Update the adapter.
            if (!isCancelled() && itemChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
