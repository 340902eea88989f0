/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays it
 * through a bound AudioService while a bound AudioCacheService tracks downloaded files. The
 * playlist is either built at once from resource arrays or requested from
 * Radio75618_PlaylistManager, which answers by local broadcast. PlaylistManagerReceiver then
 * installs the new playlist, syncs it into the audio service and redraws the list. onStart binds
 * both services and registers three local receivers; onStop saves the playlist, unbinds and
 * unregisters, so service references are only usable between those two calls. Buttons, options and
 * context menu entries mostly send intents to the audio service, and its broadcasts update the
 * title, time text, buttons and blinking through AudioServiceReceiver. Track info is fetched by a
 * task picked in onPrepareDialog and shown through showTrackInfo, which swaps the progress dialog
 * for the info dialog.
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
 * Radio player activity.  It shows the playlist with playback controls and talks to
 * {@link AudioService} for playback.  The playlist is either built from resources or
 * loaded and expanded by {@link Radio75618_PlaylistManager}.
 */

public class Radio75618 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
        {

    private static boolean D = true;

    /**
     * One checker shared by every instance of the activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static ParentChecker parentChecker =
            new ParentChecker();

    /**
     * Context menu group ids. onCreateContextMenu uses the group id to name the action and the
     * item id to carry the list index, and onContextItemSelected switches on the group. The
     * ringtone, notification and alarm groups have the same values 1, 2 and 3 as the sound types,
     * but onContextItemSelected maps each group to its type explicitly.
     */
    private static final int GROUP_ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_CONTEXT_MENU_ALARM = 3;
    private static final int GROUP_ID_CONTEXT_MENU_SHARE = 4;
    private static final int GROUP_ID_CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups from here down cover caching, cache updates, removal, deletion and per-row playback,
     * and each is handled in onContextItemSelected.
     */
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_CACHE_AUDIO = 11;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_UPDATE_AUDIO_CACHE = 12;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_REMOVE_AUDIO_FROM_CACHE = 13;
    private static final int GROUP_ID_CONTEXT_MENU_PLAY = 14;
    private static final int GROUP_ID_CONTEXT_MENU_PLAY_SUBMENU_CACHE_AUDIO = 15;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_PLAY_PAUSE = 16;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_STOP = 17;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_RESET = 18;
    private static final int GROUP_ID_CONTEXT_MENU_SUBMENU_DELETE_AUDIO_FILE = 19;

    /**
     * Managed dialog ids for showDialog: the first is the finished track info, the second the
     * indeterminate progress shown while a task fetches it. onCreateDialog builds each one, and
     * onPrepareDialog fills it or starts work every time it is shown.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so that track info,
     * status text and refresh state survive recreation.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * This one is an intent extra, not a bundle key: a fresh launch may carry a track index under
     * it, which onCreate copies to autoPlayTrackIndex.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Background color from onToolbarSwatchReady, painted onto the music controls; it is only set
     * when that callback gives a color other than -1.
     */
    private int swatchColor;

    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, so it can
     * be saved and restored, and the audio receiver compares it with the no_track string to decide
     * whether to clear the title.
     */
    private String statusText;

    /**
     * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy; it is
     * null until the first bind completes, which is why most callers check it.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True once bindService for the cache service returns true in onStart, or once the connection
     * reports in; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Started anew on each cache service connection and cancelled in onStop, so a task from an
     * earlier start does not touch the list after the services are released.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track info shown by the info dialog. fillTrackInfo writes these, onPrepareDialog reads them,
     * and all of them are saved in the bundle, so a recreated activity can show the dialog again
     * without fetching.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while a fetch is pending. It is saved as a
     * parcelable, and onCreate treats a restored one as a pending request.
     */
    AudioItem trackInfoItem;
    /**
     * Task currently fetching info; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewTrackInfoHtml; when they are equal,
     * onPrepareDialog skips the stream query and shows the item with an empty result. It is saved
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable. The playlist is then loaded,
     * saved and expanded through the manager service: onStop saves it, and onRestart reloads or
     * expands it again.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once both the playlist and the audio service are
     * present; onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose action view is expanded to show loading progress. It is null
     * before the menu exists, or when the item was removed because needRefreshAction was false.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start the progress once the refresh item is available; it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be up; its OK button and cancel clear it. onCreate
     * uses it to pass a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list. onServiceConnected may replace it with the service's own instance when
     * both are the same playlist, so index and state are then shared by one object.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener trackInfoLoader;

    /**
     * Looked up lazily; onStop sets seekBar and trackTitleView to null so they are found again.
     * Only resetProgress looks the seek bar up, so the seek bar branches elsewhere run only after
     * that lookup.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Found in onCreate and reused by updatePlayPauseButtons, which shows exactly one of play and
     * pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAccentColor; the share actions
     * pass it to AppUtils.getAppName.
     */
    int countryCode = -1;

    /**
     * A sound request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
     * the list index, -1 when none. The type doubles as the storage permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarTheme with the toolbar text color; the accent becomes that color
     * tinted by the toolbar theme.
     */
    private int toolbarColor = -536870913;

    private int toolbarAccentColor = -536870913;

    /**
     * serviceBound is set only by the connection callback, so serviceBindRequested stops onStart
     * from binding again while a bind is still in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * Gates for the ringtone, notification, alarm and share context menu entries;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item, shown as an always-visible action,
     * or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggled by the blinker's runnable so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; it
     * delivers track info results and errors to the UI.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to auto-play from the launch intent, -1 for none. It is used at most once:
     * onServiceConnected or refreshPlaylistView acts on it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /** Connection to the audio service that plays the playlist. */

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The service may connect before or after the playlist exists. This callback hands the
        // playlist over when it is already present, and refreshPlaylistView covers a playlist that
        // arrives later.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the later null checks allow for a
            // missing service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            isTimeDisplayEnabled();

            // Runs before the playlist handover, so it only updates the UI when the service
            // already plays this activity's playlist.
            syncPlayerState();

            // A reconnect while paused restores the blinking time display, which otherwise starts
            // only on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets the activity's playlist; a
                // service holding a different non-empty playlist is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // returning to the activity while the service still holds this playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }

                isCachingEnabled();

                // An explicit launch index wins over autoPlayPending. The early return skips the
                // first-track start, and both are cleared so a later rebind does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Get a reference to the service, then set up the audio cache. */

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Both cache file calls run on every connection before the sync task starts, so the
            // task works on the cache as those calls left it.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75618_cache.dat");
            isCachingEnabled();
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio75618.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // onStop nulls audioCacheService after unbinding; this callback leaves the reference
            // set.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * Each run flips blinkOn and shows or hides the time text. startBlinking and stopBlinking
     * drive the Blinker, and stopBlinking forces the view visible so it is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so polling stops by itself on pause or stop. A position of -1 shows as "0:00".
     * syncPlayerState removes a pending copy before it posts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                // With a seek bar present the runnable is reposted through the seek bar, otherwise
                // through the time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "Ann", empty album and year "1999" give "Song (Ann, 1999)";
     * album "Best" with no artist gives "Song (Best, 1999)"; the year alone gives "Song (1999)". A
     * shareable uri is added after a space. An item without a title falls back to its uri. The
     * text is always wrapped in the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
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

    /** Handle file permission requests for Marshmallow and up. */

    private void setAsSoundWithPermission(int type, int listIndex) {
        // The request is stored first so the dialog callbacks and onRequestPermissionsResult can
        // finish it later; the granted, denied and cancelled paths reset both fields to -1.
        pendingSoundType = type;
        pendingTrackIndex = listIndex;

        // request WRITE_EXTERNAL_STORAGE permission before setting this file as a ringtone, alarm,
        // or notification
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user sees the explanation
            // first, and only OK leads on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult tells ringtone, notification
                                        // and alarm apart by the code alone.
                                        ActivityCompat.requestPermissions(Radio75618.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        return;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission is already held: types 1, 2 and 3 map to the RingtoneManager ringtone,
        // notification and alarm types, and any other value does nothing.
        switch (type) {
            case 1:
                setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as the
     * maximum age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one leads to expandPlaylist. onCreate passes one day, or 0 while track info
     * is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.action.LOAD",
                null, this, Radio75618_PlaylistManager.class);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75618_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Static forms that take the activity explicitly, so code outside it can reach these private
     * members; the clearing helpers return the value they store.
     */
    static void showTrackInfo(Radio75618 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio75618 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75618 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75618 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Fill in the track info and show the track info dialog in place of the progress dialog.
     * @param item The audio item to show.
     * @param result The stream info fetched from the server.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task and item are cleared at once, so onSaveInstanceState stops saving the item and
        // a recreated activity does not start the fetch again. The dialog work is posted to
        // mainHandler so it runs on the main thread, whichever thread delivers the result.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so a later showDialog
                    // builds a fresh one. The scroll is reset so new info opens at the top.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The activity's playlist and the service's can be distinct objects, so both get the mode. The
     * mode is then stored under PLAYLIST_MODE, which getPlaylistMode reads, and commit writes it
     * synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through its setRepeatMode call, the activity's playlist gets the same
     * value, and the mode name is stored under REPEAT_MODE with a synchronous commit. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void fillTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        // LoadResult.empty() is compared by identity, so only that exact sentinel instance
        // counts as "no info".
        if (info != null && info != LoadResult.empty()) {
            // Example: a stream title "Hits" makes the title "Title", a blank line, then "Hits".
            // Without a stream title, the title is the item title alone.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + newline + newline + info.getStreamTitle() : item.title;
            // Example: status 1 with 12 current, 10 unique, 30 peak and 100 max listeners and
            // bitrate 128 gives five lines, the online line first and then the four counts as
            // formatted by their string resources; status 0 gives the offline line instead.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied here, so onPrepareDialog hides those three sections
        // whenever the info was filled in by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the button code it receives; a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this activity's
     * playlist. In every other case the play button shows and pause is hidden, so at most one of
     * the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * False with no cache service or with a null or empty name; otherwise the service resolves the
     * cache path and the file system decides.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null value never counts as new, so onPrepareDialog shows a live stream with a null uri
     * without querying it.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then explains why it is needed. OK opens the system screen for writing
     * system settings for this package, and onActivityResult resumes the request from there;
     * cancel, back or any other button drops it. The pending fields stay set while that screen is
     * open.
     */
    private void requestWriteSettingsPermission(int type, int listIndex) {
        pendingSoundType = type;
        pendingTrackIndex = listIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Hand the newly loaded playlist to the audio service, keeping its current track. */

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when there is a service and a new list. A service with no playlist simply gets
        // the new one. If the service's list neither matches the current playlist nor is the same
        // as the new one, the service is left alone. If it matches the current playlist, the index
        // step is skipped. In all other cases the service's player state is copied to the new list
        // before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is carried over. When it is -1, or no longer
                    // points at the service's current item, that item is looked up in the new
                    // list, first by item and then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 4, but item 4 is no longer its current
                    // item. The current item is searched for in the new list, and a result of -1
                    // leaves the new list's own index unchanged.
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
     * Null or empty text is ignored.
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

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * A color of -1 means the text color of the toolbar theme; when that theme attribute is
     * missing, toolbarColor keeps its previous value. The accent is the theme's tint of that
     * color, or the color itself without a theme. The play, pause and stop icons are tinted with
     * SRC_IN, so only their shape is kept, and the title and time text take the same color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order, and each failure ends with a long toast: external storage mounted,
     * a playlist, a valid index with an item, not a live stream, and a phone radio when the target
     * is the ringtone. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int listIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /** Start playing the selected track.  This requests the audio service start play. */

    private void playTrack(int listIndex) {
        // The index is set before the adapter check, so the selection moves even when no service
        // is available yet. Auto-start is switched off and the track is named explicitly with
        // TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(listIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", listIndex);

            startService(intent);

            // Clearing the cached title view makes syncPlayerState, which sets the title only when
            // this view is null, write the new now-playing text.
            trackTitleView = null;

            // Without a bound service, the play intent itself is used to bind; the connection
            // callback then syncs the UI, so syncPlayerState is skipped here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored
     * with the instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Fixed at OFF; the playlist receiver applies it to every playlist it loads or expands.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the RingtoneManager alarm, ringtone and notification types to display names; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * "Radio" lowercased gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with automatic expansion, the stored shuffle mode and repeat off,
     * and puts it in the manager's static slot with setCurrentPlaylist before starting the
     * service; the receiver later reads the same slot with getCurrentPlaylist. The intent carries
     * the four resource arrays and the file name, and asks for a save after expanding. Refresh
     * progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75618_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio75618/radio_playlist_401260_432666_75618";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio75618_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75618_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75618_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75618_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75618_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75618_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter, and later calls only swap in the playlist. The list
     * scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75618));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only when the service is stopped, or paused on another playlist; a
        // service paused on this same playlist stays paused. Example: a launch index of 2 plays
        // track 2 and then becomes -1, and it becomes -1 even when nothing was started; with no
        // index, a pending flag plays track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A file opened by name, unlike getPreferences below, which is private to this activity class
     * and holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, along with the playlist's
     * player state and current index; nothing is saved without a layout manager. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * False whenever the service or the playlist is missing; AudioServiceReceiver drops every
     * event while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, so a blink cycle cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Marshmallow this returns true without asking the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE rules out setting
     * a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // the menu is not created yet, start the progress once it is
            startWhenReady = true;
        }
        startProgressWhenActionReady = startWhenReady;
    }

    /**
     * The only lookup of the seek bar; sets it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears any remembered request, so a later menu build does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when
     * trackTitleView is null, which is the case after onStop or playTrack. While playing, any
     * pending progress update is removed before a new one is posted.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static slot, then starts the SAVE
     * action for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.action.SAVE",
                null, this, Radio75618_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75618_playlist.json");
        Radio75618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        // Each entry's item id is the list index and its group id the action. An invalid index
        // leaves the menu empty, track info needs an item, and the ringtone entry also needs a
        // phone radio.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_CONTEXT_MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(GROUP_ID_CONTEXT_MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_CONTEXT_MENU_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_CONTEXT_MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75618_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. With the grant and a pending request,
        // setAsSoundWithPermission resumes it and may still ask for storage permission; without
        // the grant the request is dropped. super runs for every request code.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle the audio control button clicks in the UI.
     */

    @Override
    public void onClick(View v) {
        // Play sends the playlist's current index, or 0 without a playlist, with the value 3 as
        // player type. Prev and next go to the service when it plays this playlist; otherwise they
        // only move the local selection and redraw the list.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", listIndex);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prev =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent next =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles from the stored mode rather than the playlist's field, so it
                // follows what setShuffleMode last saved.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
            default:
                break;
        }
    }

    /** Handle clicks from the context menu. */

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the list index set in onCreateContextMenu. The group id selects the
        // action.
        int listIndex = item.getItemId();

        if (listIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // A handled group returns true. A group whose guard fails breaks out of the switch and
        // still returns true at the end, and only unknown groups reach super.
        switch (item.getGroupId()) {

            // The fetch itself starts in onPrepareDialog, which reads trackInfoItem when the
            // progress dialog is shown.
            case GROUP_ID_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case GROUP_ID_CONTEXT_MENU_RINGTONE:
                if (!ringtoneAllowed) {
                    break;
                }
                // The write-settings grant is checked first; the storage permission is then
                // handled inside setAsSoundWithPermission.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, listIndex);
                } else {
                    requestWriteSettingsPermission(1, listIndex);
                }
                return true;

            case GROUP_ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, listIndex);
                } else {
                    requestWriteSettingsPermission(2, listIndex);
                }
                return true;

            case GROUP_ID_CONTEXT_MENU_ALARM:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, listIndex);
                } else {
                    requestWriteSettingsPermission(3, listIndex);
                }
                return true;

            case GROUP_ID_CONTEXT_MENU_SHARE: {
                if (!shareAllowed) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        // An empty text falls back to the listening_to string with the app name,
                        // the same fallback the share option uses.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, countryCode));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }

            // Downloads a non-live item and lets the cache service start playback afterwards
            // through a PendingIntent to the play action. It carries the track index, 3 as player
            // type, the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the playlist. Each PendingIntent takes its own request
            // code from RequestCodes.next, so the system keeps them apart.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_CACHE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75618_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio75618_PlaylistManager.createLoadIntent(this,
                                "Radio75618_playlist.json");
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends in an error toast. A bound cache service is
                        // called directly; otherwise the same request goes out as a DOWNLOAD
                        // intent with the autoplay extras.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Refreshes a cached copy without autoplay, by a direct call when the cache service is
            // bound and by a DOWNLOAD intent with AUTOPLAY false otherwise.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_UPDATE_AUDIO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                                new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_REMOVE_AUDIO_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case GROUP_ID_CONTEXT_MENU_PLAY:
            case GROUP_ID_CONTEXT_MENU_PLAY_SUBMENU_CACHE_AUDIO:
                playTrack(listIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_PLAY_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case GROUP_ID_CONTEXT_MENU_SUBMENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // For the current track the service rewinds and the cache progress goes to 0; for any
            // other row only the cache progress is reset, which needs the cache service. The list
            // is redrawn only when something was reset and an adapter exists.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean queuedReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        }
                        queuedReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(listIndex), 0);
                        queuedReset = true;
                    }
                    if (queuedReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes by a direct call when the cache service is bound and by a DELETE intent
            // otherwise.
            case GROUP_ID_CONTEXT_MENU_SUBMENU_DELETE_AUDIO_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent =
                                new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75618_activity_title);

        // The controls stub is replaced by the radio controls layout; with NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1.
        if (countryCode == -1) {
            countryCode = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        // A restored bundle marks track info as pending when the info dialog was up or an item was
        // still being fetched; that later selects a zero maximum age for loading.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The saved title text is applied again, so the header is right before any broadcast
            // arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation after rotation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is requested through loadPlaylist and
        // arrives by broadcast; any other playlist is built at once from the resource arrays and
        // shown. With the manager busy, the running job's broadcast delivers the playlist.
        // Expandability is then computed only on a fresh start, because a restore already read it,
        // and an expansion in progress shows the refresh progress.
        if (!Radio75618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75618_track_types,
                    R.array.Radio75618_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio75618/radio_playlist_401260_432666_75618";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio75618_track_files,
                        R.array.Radio75618_track_titles,
                        R.array.Radio75618_track_descriptions,
                        R.array.Radio75618_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75618_track_types, R.array.Radio75618_track_files);
            }
            if (Radio75618_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady passes a real one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Info dialog: OK and cancel both clear showingTrackInfo, so the dialog is not restored.
        // Progress dialog: cancelling stops the running task and removes the dialog; with no task,
        // the cancel only closes it.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either shown as an always-visible action with its own icon or removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is possible, and a progress request
        // remembered before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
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
        // The running fetch is cancelled and the item dropped; audioService is nulled, so
        // callbacks that run after destruction see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed;

        switch (item.getItemId()) {

            // No lookup is made; the item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView scrolls back to
            // it when the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Repeat items are handled only when there is a playlist; without one they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            // Prefers the service's now-playing text, skipped when it equals no_track, plus the
            // current item's shareable uri after a space; without a service track it uses the
            // playlist's current item. Example: now playing "Song" with uri "u" gives the
            // listening_to text for "Song" followed by " u".
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, countryCode));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            // Shuffle items change the mode but report unhandled, so super.onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, before any stop or destruction.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is hidden together with its heading and divider when its text is null or
        // empty, and shown with the text otherwise; the title falls back to track_has_no_title.
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = ((TextView) trackInfoView
                        .findViewById(R.id.title_text));
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Album Info

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Year Info

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text.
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
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown, including when a managed dialog is
            // restored after recreation, so a saved trackInfoItem restarts the fetch. Live streams
            // are queried unless their uri equals lastBadHtml, in which case an empty result is
            // shown at once.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio75618TrackInfoResultListener listener = new Radio75618TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                trackInfoItem = item;
                Radio75618ShowTrackInfoCallback listener = new Radio75618ShowTrackInfoCallback(this, item);
                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the pending state is cleared, and
                        // Radio75618ShowBlankTrackInfoRunnable is posted for the item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio75618ShowBlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // All other items go to the remote task with their uri.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Radio75618TrackInfoErrorRunnable is posted.
            if (mainHandler != null) {
                mainHandler.post(new Radio75618TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type from setAsSoundWithPermission; a grant in the first
        // result applies it to the pending index. The pending fields are cleared for every code,
        // including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded, and the manager's status decides how: after an
        // expansion the playlist is expanded again, after a save it is loaded with a one-day
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75618_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate reads it back as a pending
        // request.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START intent carrying 3 as player type, and BIND_AUTO_CREATE creates the
        // service when needed; serviceBindRequested blocks repeated binds until the connection
        // reports.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent musicIntent =
                new Intent("com.zaldedex.Classic.Country.Music.audio.action.START",
                            null, this, AudioService.class);

            musicIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

            bindService(musicIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value is kept, so a bind that fails is tried again at the next
            // start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager only when absent and unregistered in
        // onStop, which keeps one registration per start and stop.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is not bound yet, so this does nothing and the connection
        // callback syncs later.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only when the playlist is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio75618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service reference is dropped below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart; hideRefreshProgress
        // collapses the action and forgets any pending progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // A background of -1 keeps the existing controls background; the color is passed on to
        // applyToolbarTheme, where -1 again means the theme default.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Event handler for the set-ringtone service.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Event handler for playlist manager.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // On PLAYLIST_LOADED, whether the service was on the old playlist, or had none, is
            // noted before anything changes. syncServicePlaylist runs while playlist still holds
            // the old list, so its matches check compares the service list with that old list. The
            // new list then becomes playlist, is shown and saved, and is handed to the service
            // again when the service was on the old one.
            String action = intent.getAction();
            boolean playlistWasPlaying = false;

            if ("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // note: a null service playlist counts as playing this one
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75618_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            // Unlike the loaded branch, playlist is replaced before syncServicePlaylist, so its
            // matches check compares the service list with the new list. The new list is not saved
            // here, and the refresh progress is hidden whether or not a list arrived.
            if ("com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75618_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                hideRefreshProgress();
                return;
            }

            // An ERROR broadcast carries a status name: ERROR_EXPANDING hides the refresh
            // progress, and the other statuses change nothing.
            if (!"com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zaldedex.Classic.Country.Music.Radio75618.PlaylistManager.broadcast.ERROR".equals(action)) {

                String playlistStatus = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /** Event handler for audio cache service. */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Event handler for the audio service.  The service will broadcast its state
     * and status to this receiver.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events about any other playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");

                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // resets progress and shows play; Playing syncs again from the service; Paused
                // shows play and starts blinking. Every state change redraws the list.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // keep "no track" text, otherwise clear the title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        syncPlayerState();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Takes the position from the broadcast, 0 when missing, and moves the seek bar only
            // once one has been found.
            if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText =
                        intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped is blanked, unless the stored title is null or says
                // no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }

            if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {

                // An error broadcast replaces the title with its message when one is given.
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of the playlist items in line with the files and the player. */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it.
         */
        Radio75618 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Works through the playlist item by item and stops early when cancelled. For an item
            // with a cache entry, a QUEUED state is downloaded when downloads are allowed and the
            // item is downloadable and not live. A PLAYING or STREAMING state on any row other
            // than the one the service plays becomes STOPPED.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A downloaded flag without an existing file is cleared. A DOWNLOADED state with a file present
                                    // is marked as downloaded, and without one it returns to NONE.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item in this playlist then gets STREAMING,
                            // PLAYING or PAUSED to match the player; when the service is neither
                            // playing nor paused, the item is left as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and rows with nothing to
                    // fix are skipped.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any entry changed; onPostExecute redraws the list only then, and not
            // after cancellation. Example: an entry flagged as cached whose file is gone gets the
            // flag cleared, which sets changed to true and leads to a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
