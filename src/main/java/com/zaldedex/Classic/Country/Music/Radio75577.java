/*
 * An activity that lists a radio playlist in a RecyclerView and controls playback through a bound
 * audio service, with a second bound cache service tracking downloaded files. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved as a JSON file by a playlist-manager
 * service that answers with broadcasts. Playback commands go to the audio service as intents, and
 * its broadcasts drive the title, elapsed time, play/pause buttons and the paused blinker. Context
 * and options menus add a track info dialog, sharing, cache downloads, and setting a track as a
 * ringtone behind permission checks.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row.
 */
public class Radio75577 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /*
     * PRIVATE CONSTANTS.
     */

    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Ids of the two managed dialogs that go through showDialog, onCreateDialog and
     * onPrepareDialog: 2 shows the gathered track info, and 3 is a progress dialog whose
     * preparation starts the fetch for that info.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key under which lastBadHtml is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";    // NON-NLS

    /**
     * Bundle keys for the track info fields, so an open track info dialog can be refilled after
     * the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";    // NON-NLS
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";    // NON-NLS
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";    // NON-NLS
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";    // NON-NLS
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";   // NON-NLS
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";    // NON-NLS
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";    // NON-NLS

    /**
     * Bundle keys for the refresh-progress flags and the expandable flag, restored in onCreate so
     * a spinner that was pending or running survives recreation.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY =
            "StartProgressWhenActionReady";    // NON-NLS
    private static final String NEED_REFRESH_ACTION_KEY =
            "NeedRefreshAction";    // NON-NLS
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";    // NON-NLS
    private static final String STATUS_TEXT_KEY = "StatusText";    // NON-NLS

    /**
     * File name handed to the playlist manager on every load, save and expand request, and to
     * createLoadIntent for download-then-play.
     */
    private static final String PLAYLIST_FILENAME =
            "Radio75577_playlist.json";    // NON-NLS

    /**
     * These three values serve as the pendingRingtoneType action codes and as the request codes
     * for the storage permission request, so onRequestPermissionsResult can map an answer back to
     * a sound type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /*
     * PRIVATE DATA.
     */

    private static boolean defaultEnabled = true;

    // The parent activity checker for this class.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Swatch color from the toolbar, used as the background of the music controls.
     */
    private int accentColor;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the receivers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when the audio service connects. It stays set after unbinding in onStop and is only
     * cleared in onDestroy, so most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and to true on connect, so a failed bind is
     * retried on the next onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache sync, started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. It is kept across recreation and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When non-null it is saved in the bundle, and onCreate then
     * treats a track info dialog as pending.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri. When they are equal, onPrepareDialog skips
     * the stream fetch and shows an empty result.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist resources can be expanded by the playlist manager. This enables the
     * load, save and refresh paths instead of the in-place build.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service exist. It is
     * consumed by refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * List of tracks. Its adapter's item positions are the track indexes used throughout playTrack
     * and the menus.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show progress. It is null until
     * onCreateOptionsMenu runs, or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu reads it and
     * starts the progress at that point.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The OK button and cancel clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the service's own copy when both describe the
     * same list, so the two then share one object.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    /**
     * Views are looked up lazily with findViewById and cached. onStop drops trackTitleView and
     * seekBar so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks the value as not yet read. onCreate fills it from AppUtils, and the share fallback
     * passes it to getAppName.
     */
    int appAccentColor = -1;

    // Customize for app.
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, holds which sound type and track index wait on a
     * permission answer. -1 in either means nothing is pending, and each answer path sets both
     * back to -1.
     */
    private int pendingRequestItem = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast. Each call sets new text on it and shows it again.
     */
    private Toast toast = null;
    /**
     * Starting values that applyThemeColors replaces, first from onCreate and later from
     * onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Bound is true only between onServiceConnected and onStop. Binding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Feature switches read by the context menu. With these values only the track info and share
     * entries are added, and the ringtone, notification and alarm groups are refused.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blinker. It flips on each tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkShowing = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of a freshly started intent, or -1. It is
     * consumed once, by refreshAdapter or onServiceConnected, whichever finds both a playlist and
     * a service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() may return null, which is why each use of audioService below
            // is null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // This does nothing unless the service is already playing this activity's playlist.
            updatePlaybackUi();

            // Start the blinker if the music is paused.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty copy of the same list, the activity
            // adopts that object, so its current index and player state show in the rows.
            // Otherwise the service receives the activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the playlist if it's ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it is given this activity's
                    // playlist and player type 3, with auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A specific track from the launch intent takes priority over the plain auto-play
                // request. The return skips the track-0 path and clears both requests. When
                // playlist is still null, neither request is consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared audio_cache.dat file, then merges this activity's own cache file,
            // before the sync task starts reading item states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75577_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The activity must be assigned before execute, because doInBackground reads every
            // field through it.
            cacheTask.activity = Radio75577.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioCacheService keeps its last value until onStop
            // nulls it.
            cacheBound = false;
            // Dropping the listener on disconnect means later code must not rely on cacheListener
            // surviving a service restart.
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Tick body for the blinker. Each tick shows or hides the time view according to
            // blinkShowing and then inverts it, so two ticks give one full blink.
            if (timeCurrentView != null) {
                if (blinkShowing) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports isPlaying, so the loop
            // ends on its own after a pause or stop. It posts through the seek bar when one
            // exists, otherwise through the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the text falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio75577.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, using the same -1 rule as
                // above.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio75577.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Clears cacheListener on the given activity and always returns null.
     */
    static CacheListener clearCacheListener(Radio75577 radio) {
        radio.cacheListener = null;
        return null;
    }

    /**
     * Static forwarders that reach private members of the given activity. The clear helpers set
     * their field and return the value they stored.
     */
    static void setTrackInfo(Radio75577 radio, AudioItem item, LoadResult result) {
        radio.setTrackInfo(item, result);
    }

    static boolean access$2600() {
        return false;
    }

    /**
     * Delegates to uriFileExists, so it has the same null, empty and unbound rules.
     */
    static boolean isCachedFilePresent(Radio75577 radio, String path) {
        return radio.uriFileExists(path);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    static void showTrackInfo(Radio75577 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    static void setPlaylistOnService(Radio75577 radio, Playlist newPlaylist) {
        radio.syncServicePlaylist(newPlaylist);
    }

    static boolean access$3400() {
        return true;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    /**
     * Resets one half of the pending permission request and returns the new -1.
     */
    static int clearPendingPermissionType(Radio75577 radio) {
        radio.pendingRingtoneType = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int clearPendingPermissionTrack(Radio75577 radio) {
        radio.pendingRequestItem = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Radio75577 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75577 radio) {
        radio.gettingTrackInfo = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75577 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Forward to the private blink and progress helpers of the given activity.
     */
    static void stopBlinking(Radio75577 radio) {
        radio.stopBlinking();
    }

    static void resetProgress(Radio75577 radio) {
        radio.resetProgress();
    }

    static void startBlinking(Radio75577 radio) {
        radio.startBlinking();
    }

    /**
     * Consume the auto-play requests on the given activity and return the cleared values.
     */
    static int clearAutoPlayTrack(Radio75577 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio75577 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    private void stopBlinking() {
        // After stopping, the time view is forced visible, so it is not left hidden halfway
        // through a blink.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up if onStop dropped it. When the layout has none, only the time text
        // is reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Clear the progress indicator and position.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Returns false without touching the disk when the cache service is unbound or the path is
     * null or empty. Otherwise it checks whether a file exists at the path the cache maps the name
     * to. Example: an empty path gives false immediately.
     */
    private boolean uriFileExists(String path) {
        AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0 &&
                new File(cache.getItemPath(path)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service, carrying over what the service is
     * playing. Nothing happens without a service or list. When the service's list is neither the
     * activity's current one nor the same as the new one, the method returns before touching the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // This branch runs only when the service's list is not the old one. It then finds
                // the service's current track inside the new list before swapping.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is playing in the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service list's own index is kept when its item is the one the service is
                    // playing. Otherwise the item is searched in the new list, first by equality
                    // and then by uri. Example: index -1 and the uri found at row 2 gives 2.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that does not fit the new list, including -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list inherits the service's playback state, so rows and later saves show
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }

            // A service without a list also reaches this point and is simply given the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Recolors the player controls. -1 means the text color is read from the toolbar_theme
     * attribute, and any other value is used as given. When the theme attribute resolves to 0,
     * toolbarColor keeps its previous value. tintColor starts as toolbarColor and is replaced by
     * the theme's tint when one is found.
     */
    private void applyThemeColors(int newToolbarColor) {
        // Reset the colors from the toolbar.
        if (newToolbarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = newToolbarColor;
        }

        // Handle faded colors.
        tintColor = toolbarColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme),
                    toolbarColor);
        }

        // Change the player button colors.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the toolbar text color.
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M there is no runtime grant for writing system settings, so older versions
     * report true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a reported phone type of NONE returns
     * false, which hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Builds share text from an item. With a title, the non-empty album, artist and year follow in
     * parentheses, comma separated and in that order, then a space and the uri when it is
     * shareable. Without a title the uri alone is used. Example: title Song, album empty, artist
     * Band, year 1999 gives "Song (Band, 1999)". The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // anyArtistInfo tests the album and anyAlbumInfo tests the artist. The appends
                // below follow this pairing, so the album text comes first.
                boolean anyArtistInfo =
                        (album != null) && (album.length() > 0);
                boolean anyAlbumInfo =
                        (artist != null) && (artist.length() > 0);
                boolean anyYearInfo =
                        (year != null) && (year.length() > 0);
                boolean anySubtitle =
                        anyArtistInfo || anyAlbumInfo || anyYearInfo;

                if (anySubtitle) {
                    title += " (";   // NON-NLS

                    if (anyArtistInfo) {
                        title += album;

                        if (anyAlbumInfo) {
                            title += ", " + artist;   // NON-NLS
                        }

                        if (anyYearInfo) {
                            title += ", " + year;   // NON-NLS
                        }
                    } else {
                        if (anyAlbumInfo) {
                            title += artist;

                            if (anyYearInfo) {
                                title += ", " + year;   // NON-NLS
                            }
                        } else {
                            if (anyYearInfo) {
                                title += year;
                            }
                        }
                    }

                    // Close the paren.
                    title += ")";    // NON-NLS
                }

                boolean anyURL = item.hasShareableUri();

                if (anyURL) {
                    if (title.length() > 0) {
                        title += " ";   // NON-NLS
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static String getBroadcastPrefix() {
        // Lowercases "Radio" with the default locale and appends the suffix, giving radio_event.
        return "Radio".toLowerCase() +    // NON-NLS
                "_event";    // NON-NLS
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to the base activity's analytics.
        return getString(R.string.Radio75577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window coloring, since applyThemeColors and
        // onToolbarSwatchReady color this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances of this class.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set the shuffle mode and save it.
     *
     * @param mode    The shuffle mode to apply.
     * @param message If non-empty, display this toast to indicate
     *                the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        // Set the playlist mode.
        if (playlist != null) {
            // The mode is set on both the activity's list and the service's list, which may be the
            // same object. It is then persisted under PLAYLIST_MODE, where getPlaylistMode reads
            // it on every build and load.
            playlist.shuffleMode = mode;
        }

        // Set the service mode.
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the preference.
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the saved mode is in place before any following
            // getPlaylistMode call.
            SharedPreferences.Editor editor = prefs.edit();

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
     * Set the repeat mode and save it.
     *
     * @param mode    The repeat mode to apply.
     * @param message If non-empty, display this toast to indicate
     *                the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        // Set the service mode.
        if (audioService != null) {
            // The service applies the repeat mode itself, and the activity's list is updated
            // separately. The preference is written under REPEAT_MODE, while loads in the receiver
            // still set repeat to OFF.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the preference.
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons and tells them apart by the which argument.
        // Back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(text).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this activity's list. Exactly one of
        // the two buttons is visible after each call, as far as the views exist.
        boolean showPause = playing && isPlaybackActive();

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

    private boolean isNewHtml(String html) {
        // A null value returns false. A value equal to the last recorded one also returns false,
        // which tells onPrepareDialog not to fetch stream info again.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int whichAction,
                                                int trackIndex) {
        // The pending action and track are stored first, because the answer comes back later in
        // onActivityResult after the settings screen closes.
        pendingRingtoneType = whichAction;
        pendingRequestItem = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // Opens this package's entry in the system write-settings screen.
                                // onActivityResult then checks the grant again instead of relying
                                // on a result code.
                                intent.setData(Uri.parse(
                                        "package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                // Any button other than OK, like a cancel, drops the pending
                                // request.
                                pendingRingtoneType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Sets the chosen track as a sound once storage permission is held. Without the permission it
     * shows a rationale dialog or asks directly, using the action code as the request code, and
     * onRequestPermissionsResult finishes the job. With the permission it acts at once and clears
     * the pending fields. An action outside 1 to 3 only clears them.
     */
    private void requestRingtonePermission(int whichAction,
                                           int trackIndex) {
        pendingRingtoneType = whichAction;
        pendingRequestItem = trackIndex;

        // Make sure we have permission to write to the external storage.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType
                                        // because the dialog answers later. The field still holds
                                        // whichAction unless a cancel already cleared it.
                                        ActivityCompat.requestPermissions(
                                                Radio75577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRequestItem = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    whichAction);
            return;
        }

        // If we have permission, set the ringtone or sound.
        switch (whichAction) {
            case REQUEST_ALARM_SOUND:
                setRingtoneOrSound(trackIndex,
                        RingtoneManager.TYPE_ALARM);
                break;

            case REQUEST_NOTIFICATION:
                setRingtoneOrSound(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_RINGTONE:
                setRingtoneOrSound(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
        }

        // Reset the pending flags.
        pendingRingtoneType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum accepted age.
     * onCreate passes a day for a normal start and 0 to force a reload. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Try to load the playlist.
        Intent msg = new Intent("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.LOAD",
                null,
                this,
                Radio75577_PlaylistManager.class);

        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(msg);
    }

    private void showTrackInfo(final AudioItem item,
                               final LoadResult result) {
        // The task and item are cleared at once so that cancel handlers and onSaveInstanceState no
        // longer see a fetch in progress. The dialog work is posted to the handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // builds a fresh one and its onPrepareDialog starts a new fetch.
                    Radio75577.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the dialog.
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and an optional stream result. With a result, a
     * non-empty stream title is added after two line separators, for example "Live" plus "Song"
     * gives Live, blank line, Song. The listener summary has five lines: status, current and
     * unique listeners, peak, maximum and bitrate. A status other than 0 reads as online.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // Display the shoutcast info if it's valid.
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");

            // Set the title.
            trackInfoTitle = (result.getStreamTitle().length() > 0) ?
                    item.title + newline + newline + result.getStreamTitle() :
                    item.title;

            // Construct the description string.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Clear the extended info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The shared toast is created lazily with empty text
        // and then given each message.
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

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item,
     * and telephony when a ringtone is wanted. Each failed check ends with a long toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and its broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, and the callers in
     * this class pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Makes the index current on the activity's list. When the adapter has an item there and a
     * service exists, the list is pushed to the service and a play intent carrying the index is
     * started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent msg = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            msg.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
            startService(msg);

            // Dropping the cached title view makes updatePlaybackUi look it up again and fetch the
            // new now-playing text, because that method sets the title only while the view
            // reference is null.
            trackTitleView = null;

            // When the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the UI once it arrives.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(msg, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view does not exist, so the title still survives in
        // the saved state.
        statusText = title;

        // Update the text view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resources through the manager. A skeleton list with the saved
     * shuffle mode is handed over statically, and the EXPAND message carries the resource array
     * ids and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent msg = new Intent("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio75577_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75577/radio_playlist_401260_432666_75577";    // NON-NLS
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager reads this list through its static setter, so it must be set before the
        // EXPAND intent is started below.
        Radio75577_PlaylistManager.setCurrentPlaylist(expander.build());

        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75577_track_files);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75577_track_titles);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75577_track_descriptions);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75577_track_types);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(msg);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list. It then scrolls to the list
     * position saved in the activity's private preferences, default 0.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75577));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both the list and the service exist. It only starts when the
        // service is stopped, or paused on another list: && binds tighter, so this is isStopped()
        // || (isPaused() && !samePlaylist). A playing service or one paused on this list is not
        // interrupted. Both requests are consumed whether or not anything starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Playback modes live in a named preferences file, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Return the current playlist mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode that setShuffleMode saved, SEQUENTIAL until one is saved.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlaybackPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        // The fallbacks run, in order, to the activity's list, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Store the list position and playback state in the activity's preferences.
     */
    private void savePlaybackState() {
        // Save the index of the currently selected list item.
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible the position is
            // -1, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current index are saved with the list position when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list that isSameAs this activity's. This guards every UI
     * update from the service and the receiver, so another screen's playback does not change this
     * one.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start the progress once the menu item exists.
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        // Collapses the spinner if it is shown and cancels any deferred start, so a later menu
        // creation does not bring it back.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            // Without a loaded track only the time is reset to 0:00. The button state is still
            // refreshed below.
            boolean playerReady = audioService.hasTrack();

            if (playerReady) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Make sure the updater is running.
                if (audioService.isPlaying()) {
                    // The updater is removed before it is posted, so repeated calls keep a single
                    // one-second loop instead of stacking several.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater,
                                1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list through its static setter, so it is set before the SAVE intent is
     * started. The PLAYLIST_SAVED broadcast that answers is ignored.
     */
    private void savePlaylist() {
        // Build the proper save message.
        Intent msg = new Intent("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.action.SAVE",
                null,
                this,
                Radio75577_PlaylistManager.class);

        msg.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio75577_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the save message.
        startService(msg);
    }

    private void setCurrentTimeText(String formattedTime) {
        // Looks the time view up on demand. Without one the text is simply dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    @Override
    public final void onItemClick(int trackPosition) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);

        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackPosition) {
        // Each entry uses the track position as its item id and an action code as its group id,
        // which onContextItemSelected reads. 6 is info, 1 to 3 the sounds and 4 share. The info
        // entry needs a non-null item.
        if ((playlist != null) && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow each of the three sound options.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the base activity's layout, whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only the write-settings return is handled here. The grant is checked again with
        // canWriteSettings, and the stored request then re-enters requestRingtonePermission, which
        // goes on to the storage check.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // We've been granted permission. Set the
                    // ringtone now.
                    if (pendingRingtoneType != -1 && pendingRequestItem != -1) {
                        requestRingtonePermission(pendingRingtoneType,
                                pendingRequestItem);
                    }
                } else {
                    // User didn't grant us the permission.
                    pendingRingtoneType = -1;
                    pendingRequestItem = -1;
                }
                break;

            default:
                break;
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
            // The handled ids are play, pause, stop, previous, next and the shuffle and repeat
            // indicators. Any other view is ignored.
            int resourceId = view.getId();

            // Examine the click target.
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    // Play pushes this list to the service first and starts its current index, or
                    // 0 without a list, with player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent msg = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    msg.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    msg.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE",
                            3);
                    startService(msg);

                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(msg);
                }
            } else if (resourceId == R.id.stop) {
                // Stop playback.
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(msg);
                }
            } else if (resourceId == R.id.prev) {
                // Go to the previous track.
                if (isPlaybackActive()) {
                    Intent msg = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(msg);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (resourceId == R.id.next) {
                // Go to the next track.
                if (isPlaybackActive()) {
                    Intent msg = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(msg);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio75577.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                // Toggles by the saved mode, not by the list's field, so the indicator follows
                // what getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // Cycle through the loop options.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                // Example: ONE_TRACK becomes ALL_TRACKS with repeating_all_songs. Without a
                // playlist the cycle starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu. An id of -1 goes straight
        // to the superclass.
        int trackPosition = item.getItemId();

        if (trackPosition != -1) {
            int groupId = item.getGroupId();

            // Group 6 records the item and opens the progress dialog. Its onPrepareDialog then
            // chooses and starts the info fetch.
            if (groupId == 6) {
                // Show the track info.
                if (playlist != null) {
                    AudioItem itemToDisplay = playlist.getItem(trackPosition);

                    if (itemToDisplay != null) {
                        itemToDisplay.type.isLiveStream();
                        gettingTrackInfo = itemToDisplay;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                Intent message = null;

                // Process the menu item.
                switch (groupId) {
                    // Groups 1 to 3 act only when their switch allows them. Without the settings
                    // grant the system screen comes first, and the storage check follows in
                    // requestRingtonePermission.
                    case 1:
                        // Request Ringtone write.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_RINGTONE,
                                        trackPosition);
                            } else {
                                requestWriteSettingsPermission(
                                        REQUEST_RINGTONE,
                                        trackPosition);
                            }

                            return true;
                        }
                        break;

                    case 2:
                        // Request Notification Sound write.
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_NOTIFICATION,
                                        trackPosition);
                            } else {
                                requestWriteSettingsPermission(
                                        REQUEST_NOTIFICATION,
                                        trackPosition);
                            }

                            return true;
                        }
                        break;

                    case 3:
                        // Request Alarm Sound write.
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_ALARM_SOUND,
                                        trackPosition);
                            } else {
                                requestWriteSettingsPermission(
                                        REQUEST_ALARM_SOUND,
                                        trackPosition);
                            }

                            return true;
                        }
                        break;

                    // Group 4 shares the row's text as text/plain. A null item or missing playlist
                    // shows an error toast, and the case falls out of the switch.
                    case 4:
                        // Share the selected track.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(trackPosition);

                                if (shareItem != null) {
                                    String nowPlaying = buildNowPlayingText(shareItem);
                                    String shareText = nowPlaying.length() == 0 ?
                                            getString(R.string.listening_to,
                                                    AppUtils.getAppName(this, appAccentColor)) :
                                            nowPlaying;
                                    message = new Intent(Intent.ACTION_SEND);
                                    message.setType("text/plain");   // NON-NLS
                                    message.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (message != null) {
                                startActivity(message);
                                return true;
                            }
                        }
                        break;

                    // Group 11 downloads a non-live, downloadable item and plays it afterwards.
                    // The play intent for the service carries the index, playlist id, manager
                    // prefix, title and a pending load intent, and the whole intent is wrapped in
                    // a pending intent that goes with the download.
                    case 11:
                        // Download, then play.
                        if (playlist != null) {
                            AudioItem downloadItem =
                                    playlist.getItem(trackPosition);

                            if ((downloadItem != null) &&
                                    downloadItem.isDownloadable() &&
                                    !downloadItem.type.isLiveStream()) {
                                // Fresh request codes from RequestCodes keep the two pending
                                // intents from matching and replacing each other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = downloadItem.title;

                                Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                                        trackPosition);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio75577_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio75577_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoplayIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // request goes through a DOWNLOAD intent with the same
                                    // autoplay pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(downloadItem.uri, false, true,
                                                autoplayIntent);
                                    } else {
                                        // Pass to AudioCacheService for processing.
                                        message = new Intent(
                                                "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        message.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                downloadItem.uri);
                                        message.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                                true);
                                        message.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(message);
                                    }

                                    getBroadcastPrefix();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }

                                // When no pending intent was obtained, the toast reports the
                                // failure and the item is still treated as handled.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Group 12 downloads a non-live, downloadable item without autoplay, either
                    // through the bound cache or through a DOWNLOAD intent.
                    case 12:
                        // Start download.
                        if (playlist != null) {
                            AudioItem downloadItem =
                                    playlist.getItem(trackPosition);

                            if ((downloadItem != null) &&
                                    downloadItem.isDownloadable() &&
                                    !downloadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri);
                                    return true;
                                }

                                // Pass to AudioCacheService for processing.
                                message = new Intent(
                                        "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                message.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        downloadItem.uri);
                                message.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                        false);
                                startService(message);
                                return true;
                            }
                        }
                        break;

                    // Group 13 calls cancelDownload for the item's uri on the bound cache service.
                    // Without a bound cache nothing happens.
                    case 13:
                        // Save the cached item.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem saveItem = playlist.getItem(trackPosition);

                            if (saveItem != null) {
                                audioCacheService.cancelDownload(saveItem.uri);
                                return true;
                            }
                        }
                        break;

                    // Groups 14 and 15 both play the row's track.
                    case 14:
                    case 15:
                        // Play item from playlist.
                        playTrack(trackPosition);

                        getBroadcastPrefix();
                        getActivityTitleForAnalytics();
                        return true;

                    // Groups 16 and 17 act only on the row the service is currently playing from
                    // this list, sending pause or stop with auto-start off.
                    case 16:
                        // Pause stream.
                        if ((audioService != null) &&
                                (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseMsg = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(pauseMsg);

                            return true;
                        }
                        break;

                    case 17:
                        // Stop stream.
                        if ((audioService != null) &&
                                (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopMsg = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(stopMsg);

                            return true;
                        }
                        break;

                    // Group 18 resets the service position when this row is playing. Either way,
                    // with a bound cache the row's cache progress is set to 0 and the rows are
                    // redrawn.
                    case 18:
                        // Stop stream caching.
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackPosition)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                                }

                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackPosition), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Group 19 deletes the item from the cache, either through the bound service
                    // or through a DELETE intent.
                    case 19:
                        // Delete item from cache.
                        if (playlist != null) {
                            AudioItem uncacheItem =
                                    playlist.getItem(trackPosition);

                            if (uncacheItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(uncacheItem.uri);
                                    return true;
                                }

                                message = new Intent(
                                        "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                message.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        uncacheItem.uri);
                                startService(message);
                                return true;
                            }
                        }
                        break;

                    default:
                        // All other options are handled by the superclass.
                        return super.onContextItemSelected(item);
                }
            }

            // A recognized group that breaks without acting still returns true here, so the
            // superclass does not see it.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The local broadcast manager must exist before onStart, which registers every receiver
        // through it.
        super.onCreate(icicle);

        // Set up local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75577_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub. NO_ID lets the inflated root keep its own
        // layout id, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook UI events.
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

        // Fixed size lets the RecyclerView skip relayout when only row contents change through
        // notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoDialog;

        // Restore the saved state.
        if (icicle != null) {
            // See if we had a track info dialog on display.
            trackInfoDialog = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoDialog;

            // Get the HTML.
            lastBadHtml = icicle.getString(LAST_BAD_7_HTML_KEY);

            // Get the track info we're getting. If we're getting track
            // info, we need to go get it even if we're showing the
            // dialog.
            gettingTrackInfo = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoDialog = true;
            }

            // Get the track info.
            trackInfoTitle = icicle.getString(
                    TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = icicle.getString(
                    TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = icicle.getString(
                    TRACK_INFO_ARTIST_KEY);
            trackInfoYear = icicle.getString(
                    TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = icicle.getString(
                    TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = icicle.getString(
                    TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = icicle.getInt(
                    TRACK_INFO_SCROLL_Y_KEY, 0);

            // Get the current track title.
            statusText = icicle.getString(STATUS_TEXT_KEY);

            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                // Restore the title.
                setTrackTitle(statusText);
            }

            // Make sure to restore the current progress state.
            startProgressWhenReady =
                    icicle.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                    icicle.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoDialog = false;
        }

        // See if we're getting results.
        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so rotation does not restart a track.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        autoPlayPending = false;

        // See if we're currently loading or refreshing the playlist.
        if (!Radio75577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75577_track_types,
                    R.array.Radio75577_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !trackInfoDialog) {
                    // Loading: prime the auto-refresh.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    // Reloading: go for it, no matter what the age.
                    loadPlaylist(0L);
                }
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75577/radio_playlist_401260_432666_75577";    // NON-NLS
                expander = expander.fromResources(this,
                        R.array.Radio75577_track_files,
                        R.array.Radio75577_track_titles,
                        R.array.Radio75577_track_descriptions,
                        R.array.Radio75577_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, the flags are computed only on a fresh start, because a
            // restored bundle already carries them. A running expansion gets its spinner back.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75577_track_types,
                        R.array.Radio75577_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio75577_PlaylistManager.isExpanding(this)) {
                // Show the progress indicator.
                showRefreshAction();
            }
        }

        // Set the volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad area.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the display rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is read once here, from the window manager's default display.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 keeps a reference to its inflated view for onPrepareDialog and
        // onSaveInstanceState. Both the OK button and cancel clear showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory =
                        LayoutInflater.from(this);

                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);

                // Create the alert dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                                  int whichButton) {
                                  showingTrackInfo = false;
                              }
                          }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          }
                        ).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request rebuilds it. When no task is set the cancel does nothing more.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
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
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as an action with its own icon.
        if (showShareAction) {
            // Show the share menu item.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is started here.
        if (needRefreshAction) {
            // Keep the refresh menu item and start the progress animation
            // if applicable.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clear the refresh item and remove the menu item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container once the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Shut down the task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Options items return handled true when fully handled here. Items that set handled false
        // are also passed to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).
                        show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items need a playlist. Without one they fall to the superclass.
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

            case R.id.share: {
                // Share the current track.
                String nowPlaying = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds a shareable uri after a space. Without a loaded track, the playlist's
                // current item is used through buildNowPlayingText. With neither, the app name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the currently playing track's title.
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // If there is a URL, add it.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";    // NON-NLS
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    // Build the now playing text from the playlist.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to,
                                AppUtils.getAppName(this, appAccentColor)) :
                        nowPlaying;

                // Send it.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");   // NON-NLS
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The shuffle items apply the mode without a toast and still pass the item to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(msg);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Let the superclass handle the event.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each display of a managed dialog. For info, each section, namely artist,
        // album, year, stream summary and description, is hidden when its text is null or empty.
        // The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO_ID) {
            // Clear or set each of the fields.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Get the title view.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String titleText = ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);

                    titleView.setText(titleText);
                }

                // Get the elements associated with the artist line.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Show or hide the entire line depending on whether there is
                // anything to display.
                if ((trackInfoArtist == null) ||
                        (trackInfoArtist.length() == 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the elements associated with the album line.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) ||
                        (trackInfoAlbum.length() == 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the elements associated with the year line.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) ||
                        (trackInfoYear.length() == 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the elements associated with the shoutcast line.
                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) ||
                        (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the elements associated with the description line.
                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) ||
                        (trackInfoDescription.length() == 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out with the
                            // new text, so it scrolls to the restored offset instead of 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Get the track info.
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;

                        Radio75577TrackInfoResultListener callback = new Radio75577TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Get the remote track info.
                    gettingTrackInfo = item;

                    Radio75577ShowTrackInfoCallback callback = new Radio75577ShowTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // The playlist folder, when non-empty, prefixes the asset name.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor descriptor = getAssets().
                                    openFd(assetName);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Radio75577ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Get the track info from an external URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A null item, such as a restored dialog with no item, posts the error runnable.
                if (handler != null) {
                    handler.post(new Radio75577TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the action code, and the track comes from pendingRequestItem because
        // the result does not carry it. An empty grant array, as for an interrupted request, does
        // nothing.
        switch (requestCode) {
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingRequestItem,
                                RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingRequestItem,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case REQUEST_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(pendingRequestItem,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Reset the pending flags.
        pendingRingtoneType = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we have an expandable playlist, see if we updated it.
        if (playlistExpandable) {
            AdManager.refresh();

            // See what's up with the playlist manager.
            PlaylistStatus status =
                    Radio75577_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist data.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance. onPause sets the flag back to
        // false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the track info we're getting.
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // Save the last bad HTML.
        state.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        // See if we're showing the track info dialog.
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Make sure to save the state of the progress indicator.
        state.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the title.
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we haven't already.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent bindIntent = new Intent(
                    "com.zaldedex.Classic.Country.Music.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            bindIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

            bindService(bindIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service if we haven't already.
        if (!cacheBound) {
            // Storing bindService's result means a bind that failed is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register the ringtone receiver if we haven't already done so.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver if we haven't already done
        // so.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state right away when the service is already connected and playing
        // this list. Otherwise the connection callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist state.
        if (playlistExpandable &&
                !Radio75577_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service if it's bound.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clear field references to the layouts.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress indicator.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Save the swatch color.
        if (swatchColor != -1) {
            accentColor = swatchColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the result of SetRingtoneService. Both the success and error actions are accepted
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            // serviceHasPlaylist is computed before the list is replaced. It is true when the
            // service has no list or holds the old one. After syncing, adopting, refreshing and
            // saving, such a service is handed the new list.
            if ("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean serviceHasPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75577_PlaylistManager.getCurrentPlaylist();

                // If we got it, use it.
                if (newPlaylist != null) {
                    // Apply the loaded repeat and shuffle modes to the playlist.
                    newPlaylist.repeatMode = loadRepeatMode;
                    newPlaylist.shuffleMode = loadShuffleMode;

                    syncServicePlaylist(newPlaylist);

                    playlist = newPlaylist;

                    refreshAdapter();
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start the blinker if the music is paused.
                    if ((audioService != null) &&
                            isPlaybackActive() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old file leads to a fresh expansion from the resources.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expansion path matches the load path but does not save, since the EXPAND
                // request asked the manager to save. It also hides the spinner whether or not a
                // list arrived.
                boolean serviceHasPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio75577_PlaylistManager.getCurrentPlaylist();

                // If we got it, use it.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the loaded repeat and shuffle modes to the playlist.
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter.
                    refreshAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress indicator.
                hideRefreshAction();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.zaldedex.Classic.Country.Music.Radio75577.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                // The status name in the extra selects the action. Only an expansion error hides
                // the spinner, and load or save errors are ignored.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide the refresh progress indicator.
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for our playlist.
            if (!isPlaybackActive()) {
                return;
            }

            // The state name maps to the service's enum. Preparing shows the pause button and
            // resets the time, Stopped resets the progress and the buttons, Playing restarts the
            // updater, and Paused starts the blinker. The rows are then redrawn so the
            // current-track marker follows.
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {   // NON-NLS
                // Get the new state.
                String savedState = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra(
                        "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE",
                        0);

                switch (AudioService.PlaybackState.valueOf(savedState)) {
                    case Preparing:
                        // Update the track title.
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
                        // Clear the progress indicator and position.
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title, unless there's an error message.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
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

                // Update the current track indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {   // NON-NLS
                // The position extra defaults to 0 when missing and is shown as formatted time,
                // plus on the seek bar when one exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION",
                            0);

                    // Update the seek bar.
                    seekBar.setProgress(position);

                    // Update the current position text view.
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION",
                            0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {   // NON-NLS
                String trackTitle = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked unless the current title is no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Blank out the title unless there's an error.
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }

                // Update the title text view.
                setTrackTitle(trackTitle);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {   // NON-NLS
                // Nothing to do.
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {   // NON-NLS
                // An error message replaces the title when present.
                String msg = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings each playlist item's cache entry in line with the files on disk and the service's
     * playback, running on a background thread that reads the activity's fields. onPostExecute
     * redraws the rows when anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio75577 activity;

        @Override
        protected final Boolean doInBackground(final Void... args) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean anyChanges = false;

            if ((playlist != null) && (cache != null)) {
                boolean downloadConnected = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Get the status of the current track.
                    boolean gettingCurrentStatus =
                            playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentItem = gettingCurrentStatus ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    // For each item, make sure the cached file still exists.
                    int playlistSize = playlist.size();

                    for (int index = 0; ((index < playlistSize) && !isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean trackIsCurrent = item.isSameAs(currentItem);

                        if (cache.hasItem(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);

                            // A cached flag whose file is gone is cleared. A DOWNLOADED entry
                            // without the flag gets it set when its file exists, and otherwise
                            // falls back to NONE. Example: DOWNLOADED, unflagged and with its file
                            // present becomes flagged and marks a change.
                            if (cacheItem.cached) {
                                boolean fileExists = activity.uriFileExists(cacheItem.fileName);

                                if (!fileExists) {
                                    cache.setItemFlag(uri, false);
                                    anyChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.uriFileExists(cacheItem.fileName);

                                if (fileExists) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                anyChanges = true;
                            }

                            // See if it's downloading.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only when NetworkState allows downloads.
                            // PLAYING or STREAMING marks left on non-current rows become STOPPED.
                            if (downloadConnected && (state == CacheItem.CacheState.QUEUED)) {
                                // Resume the download.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!gettingCurrentStatus || !trackIsCurrent)) {
                                cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }

                        // Mirror the playback state of the current track.
                        if (gettingCurrentStatus && trackIsCurrent) {
                            CacheItem.CacheState state;

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            cache.setItemStatus(uri, state);
                            anyChanges = true;
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback states are not
                    // touched.
                    int playlistSize = playlist.size();

                    for (int index = 0; ((index < playlistSize) && !isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.uriFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.uriFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The adapter is redrawn only when changes were made, the task was not cancelled and
            // the list view exists.
            boolean refreshUi = result.booleanValue();

            if (!isCancelled() && refreshUi && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
