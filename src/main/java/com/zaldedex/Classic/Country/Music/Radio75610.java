/*
 * Runs one radio playlist screen: it builds the playlist from resource arrays, or has
 * Radio75610_PlaylistManager load, expand and save it. It also drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate decides how the playlist
 * is obtained. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the playlist, cancels background work, unbinds and unregisters. Playback and
 * playlist changes come back as local broadcasts, which update the title, time, buttons and list
 * rows. The shared `playlist` field is replaced by whichever source arrives last, and then handed
 * to the service. Context menu entries are keyed by group id, with the list position as item id.
 * They start ringtone setting after permission checks, sharing, track info dialogs and cache
 * actions.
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

/*Activity for Online Radio: 432666*/
public class Radio75610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * List of playlist rows; its adapter is created on the first refreshAdapter call and only has
     * its playlist swapped afterwards.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Obtained in onCreate; every receiver below is registered through it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop, so the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from bindService's return value in onStart, so true means a binding was requested, not
     * that the connection has arrived; cleared in onStop.
     */
    private boolean cacheBound;
    /**
     * Background pass started once the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheListener;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Running metadata lookup for the track info dialog; cancelled when its progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission answer; -1
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position that goes with pendingPermissionRequest; both are cleared together on every
     * outcome.
     */
    private int pendingItemIndex = -1;
    /**
     * Item whose track info is being fetched; saved as "GettingTrackInfo", and a restored non-null
     * value makes onCreate reload the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancelling it, and
     * saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet read; onCreate fetches it once from AppUtils.
     */
    int accentColor = -1;
    /**
     * Asks refreshAdapter or onServiceConnected to start track 0; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is reset
     * to -1 once it has been consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list; may be the same object the audio service plays after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * Whether the track resources require the playlist manager to expand them; saved and restored
     * with instance state.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved on rotation and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Read and written from callbacks on different threads, hence volatile; isNewBadHtml compares
     * candidate URLs against it.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    String trackInfoDescription;
    /**
     * Overwritten in onStart from PodcastPreferences; the field initializer only covers the time
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder in onServiceConnected; onStop does not clear it, onDestroy does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind again while a connection is still
     * on its way.
     */
    private boolean serviceBinding = false;
    /**
     * These flags are never reassigned here, so of the context menu entries they gate, only share
     * is added and handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick to alternate the elapsed time between visible and invisible.
     */
    private boolean progressToggle = false;
    /**
     * Created with the activity on the main thread; posts let dialog updates run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * A missing TelephonyManager counts as phone-capable; only an existing manager reporting
     * PHONE_TYPE_NONE gives false. The result hides the ringtone entry and blocks setting a
     * ringtone on such devices.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tmgr = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Handles the control bar. Play, pause and stop only send service actions when the service is
     * bound. Previous and next use the service when it is playing this playlist. Otherwise they
     * only move the local playlist cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {

        if ((v != null)) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the play intent so the track index in
                    // the extra refers to it.
                    audioService.setPlaylist(playlist);
                    // Player type 3 is set on the service and in the extra; the other call sites
                    // in this class use the same value.
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    } else {
                        // With no playlist the service is asked for index 0.
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // isPlaylistActive already requires a bound service, so audioService is non-null
                // in this branch.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        // Moving the cursor without the service only changes which row is current;
                        // the full redraw lets the list show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, not just SHUFFLE, switches back to SEQUENTIAL on
                // the next tap.
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A null playlist counts as OFF, so the first tap still selects ONE_TRACK.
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first; it sets the content view that the lookups below depend
        // on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75610_activity_title);
        // The control layout is inflated into the music_controls stub; NO_ID leaves the inflated
        // root's own id in place.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            // If inflation produced nothing, the stub is hidden so no empty slot remains.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached and may be missing from the layout,
        // so listeners are attached only to the buttons that exist.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, so fixed size avoids relayout of the RecyclerView
        // itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // True when a track info lookup was in progress at save time; together with
        // showingTrackInfo it forces a fresh playlist load.
        boolean hasOldState = false;
        // The keys read here mirror those written in onSaveInstanceState; missing string keys come
        // back null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasOldState = true;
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
                // Puts the restored status text back in the title view before any broadcast
                // arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already busy, a second load is not started; its broadcast will
        // deliver the playlist.
        if (!Radio75610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio75610_track_types,
                    R.array.Radio75610_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                // Zero max age when restoring dialog state, otherwise one day: 24 × 60 × 60 × 1000
                // = 86,400,000 ms. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED follows.
                if ((showingTrackInfo) || (hasOldState)) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built here from the resource arrays, without a
                // service round trip, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75610/radio_playlist_401260_432666_75610";
                final Playlist.PlaylistExpander withResources = expander.fromResources(
                        this,
                        R.array.Radio75610_track_files,
                        R.array.Radio75610_track_titles,
                        R.array.Radio75610_track_descriptions,
                        R.array.Radio75610_track_types
                );
                // Repeat always starts OFF, while shuffle comes from the saved PLAYLIST_MODE
                // preference.
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshAdapter();
            }
        } else { // already loading or expanding
            // On recreation playlistExpandable was already restored, so it is recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio75610_track_types,
                        R.array.Radio75610_track_files
                );
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Radio75610_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
        final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // A color of -1 means: take the text color from the toolbar theme
    private void applyThemeColors(int color) {
        // When the toolbar theme attribute resolves to 0, themeColor keeps its previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        // themeColorAlt starts equal to themeColor and is replaced by the theme's tint color when
        // a toolbar theme exists.
        themeColorAlt = themeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // Play, pause, stop and both text views are tinted with themeColor; any of them missing
        // from the layout is skipped.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*Asks the playlist manager to load the saved playlist*/
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.action.LOAD",
                null,
                this,
                Radio75610_PlaylistManager.class
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75610_playlist.json"
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; for example, with lastBadHtml
     * null, "x" gives true and null gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the progress
     * dialog (id 3), fills the info fields, resets the scroll and opens the info dialog (id 2).
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // lookup gets a fresh one from onCreateDialog.
                    removeDialog(3);
                    Radio75610.setTrackInfo(Radio75610.this, item, result);
                    // A newly fetched track starts its description at the top, not at a scroll
                    // position left from an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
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
     * Remembers the request and position, then asks the user to confirm. OK opens the system
     * write-settings page for this package with request code 50, which onActivityResult handles.
     * Any other answer or a cancel clears both pending values.
     */
    private void requestWriteSettings(final int requestCode,
                                      final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio75610.this.pendingPermissionRequest = -1;
                                Radio75610.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio75610.this.pendingPermissionRequest = -1;
                        Radio75610.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings round trip uses code 50; every other code goes straight to the
        // base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    // Write access alone is not enough; startRingtoneAction still checks the
                    // storage permission before acting.
                    startRingtoneAction(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm and double as permission
     * request codes, so onRequestPermissionsResult can map the answer back. Without storage
     * permission it shows a rationale dialog or requests directly. With it, it acts at once and
     * clears the pending pair.
     */
    private void startRingtoneAction(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field at click time and equals
                                        // requestCode, since both fields were set on entry.
                                        ActivityCompat.requestPermissions(Radio75610.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio75610.this.pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio75610.this.pendingPermissionRequest = -1;
                                        Radio75610.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio75610.this.pendingPermissionRequest = -1;
                                Radio75610.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes outside 1–3 do nothing here, but the pending values are still cleared below.
            switch (requestCode) {
                case 1: {
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device can take calls. Only then does
     * SetRingtoneService receive the item, the playlist folder and the ringtone type. Each failed
     * check shows its own toast.
     */
    private void setRingtoneOrSound(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ?
                        playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws IllegalArgumentException for types other than
                        // the three RingtoneManager constants used here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The playlist cursor is moved first so the playlist handed to the service already points at
     * the chosen track. The adapter lookup only checks that the row exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Only the explicit play intent, and not the service's own auto start, begins
            // playback.
            audioService.setAutoStart(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi write the new track's title,
            // since it only sets the title when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then refreshes the UI.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio" with the suffix "_event", that is "radio_event".
     */
    private static String getEventName() {
        final String className = "Radio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist with the manager's path and modes as its current playlist, then
     * asks it to expand the resource arrays and save the result to the JSON file. The outcome
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio75610_PlaylistManager.class
        );
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75610/radio_playlist_401260_432666_75610";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager needs a current playlist before the EXPAND intent arrives, so it is set
        // ahead of startService.
        Radio75610_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75610_track_files
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75610_track_titles
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75610_track_descriptions
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75610_track_types
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75610_playlist.json"
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then restores
     * the list position and may start autoplay. Autoplay needs both a playlist and a bound
     * service; otherwise the flags wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio75610
            ));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int firstVisiblePosition = 0;
        // "listIndex" is written by savePlaybackState; 0 is used before anything has been saved.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            firstVisiblePosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An explicit AutoPlayTrack from the intent takes precedence over autoPlayPending.
            // Either one plays only when the service is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not the track was started, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay request there is nothing to clear, so the method returns
                // here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE" in one named preference file instead of this
     * activity's own preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.zaldedex.Classic.Country.Music.AudioActivity",
                MODE_PRIVATE
        );
    }

    /**
     * The shuffle mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * returns -1), plus the playlist's player state and current track. commit writes
     * synchronously. Runs in onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            final int visiblePosition = (firstVisiblePosition != -1) ? firstVisiblePosition : 0;
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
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
     * True only when the service is bound and plays a playlist that isSameAs this one; most
     * service commands and all broadcasts are gated by it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Blinks the elapsed time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Starting shows nothing special; callers that stop the blinker set the view
                // VISIBLE themselves, because it may stop on an invisible tick.
                if (progressToggle) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    // Updates seek bar and elapsed time once a second while playing
    private Runnable updateProgressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The task reschedules itself one second later only while the service reports
                // playing, so the chain ends on pause or stop. onStop removes it from both views
                // it may be posted on.
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means no position is available, so the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio75610.this.updateProgressTask, 1000L);
                    }
                    return;
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio75610.this.updateProgressTask, 1000L);
                }
            }
        }
    };

    /* ServiceConnection for the audio playback service */

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; the cast requires
            // both services to return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service already paused on this playlist makes the elapsed time blink straight
            // away.
            if ((audioService != null) &&
                    isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Reconciles playlists. If the service holds a non-empty playlist that isSameAs ours,
            // its object replaces ours so index and state match. If it holds none or an empty one,
            // ours is given to it. A different non-empty playlist is left alone.
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist updatePlaylist = audioService.getPlaylist();
                if ((updatePlaylist != null) && (updatePlaylist.size() != 0)) {
                    if (playlist.isSameAs(updatePlaylist)) {
                        playlist = updatePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay waits for this moment when the service was not yet bound in
                // refreshAdapter; the explicit track wins over autoPlayPending.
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
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }; // ServiceConnection for the audio cache service

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, and only then are states synced.
            audioCacheService.selectCacheFile("audio_cache.dat");
            final String cacheFilename = "Radio75610_cache.dat";
            audioCacheService.mergeCacheFile(cacheFilename);
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio75610.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState name; valueOf throws on anything else.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE")
                        );
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and steady time; Stopped resets
                // progress and buttons; Paused shows play and starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the "no track"
                        // text.
                        if ((statusText != null) &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Rows show per-item play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int position =
                            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text while stopped becomes
                // "" if a real title is showing; for example, a late title broadcast after Stopped
                // does not bring back the old title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(
                                getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently nothing...
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, because it compares the service's
                // playlist against the old one. An idle service or one on the same playlist gets
                // the new object.
                boolean updateAudioService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }
                // A loaded playlist always starts with repeat OFF and the shuffle mode saved in
                // preferences.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                final Playlist loadedPlaylist =
                        Radio75610_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeat;
                    loadedPlaylist.shuffleMode = shuffle;
                    // Called before `playlist` is reassigned, so setPlaylistOnService still
                    // matches the service against the previous playlist.
                    Radio75610.setPlaylistOnService(Radio75610.this, loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshAdapter();
                    // Writes the loaded playlist back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time.
                    if ((audioService != null) &&
                            isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // Nothing stored or usable, so the resources are expanded from scratch.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean updateAudioService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    updateAudioService = true;
                }
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                final Playlist expandedPlaylist =
                        Radio75610_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Unlike the loaded case, `playlist` is replaced before setPlaylistOnService
                    // runs, so that call compares against the expanded playlist itself.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    Radio75610.setPlaylistOnService(Radio75610.this, playlist);
                    refreshAdapter();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if the manager had no playlist to hand back.
                hideRefreshProgress();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statString =
                        intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statString != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error
                    // stops the spinner, load and save errors change nothing here.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Menu entries carry the list position as item id and the action as group id. Groups 1–3 set
     * sounds, 4 shares, 6 shows track info, and 11–19 drive playback and the cache. An id of -1,
     * and any group not listed, goes to the base class. Listed groups that break out still report
     * the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Write-settings access is checked first; storage permission is
                            // checked next, inside startRingtoneAction.
                            startRingtoneAction(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The share text comes from the selected row; the fallback names the
                            // app when the built text is empty.
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem selectedItem =
                                playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                            // pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(itemIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // from being treated as the same PendingIntent.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = downloadItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // the manager's action prefix, an optional title and a PendingIntent
                            // for the manager's LOAD of the saved file. The cache service fires it
                            // once the download is done.
                            final Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio75610_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio75610_PlaylistManager.createLoadIntent(this,
                                    "Radio75610_playlist.json");
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent no download starts; a toast is shown and the
                            // item still counts as handled.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI and autoplay intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(itemIndex);
                        // Same checks as the autoplay download, but nothing is played afterwards.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem cancelItem = playlist.getItem(itemIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both groups just play the chosen row, as a list click does.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing row both the player position and the cached progress are
                        // reset; for any other row only the cached progress, and only when the
                        // cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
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
                }
                case 19: {
                    if (playlist != null) {
                        // Deletion goes to the bound cache service or, when unbound, through a
                        // DELETE intent to AudioCacheService.
                        final AudioItem deleteItem = playlist.getItem(itemIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int identifier) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // onPrepareDialog fills or starts each of them.
        switch (identifier) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info, null);
                final AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);
                dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int id) {
                                // Clearing the flag on OK or cancel stops the next save from
                                // bringing the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                final AlertDialog mainDialog = dialogBuilder.create();
                return mainDialog;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the dialog so the next
                // lookup starts fresh.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            }
        }
        return super.onCreateDialog(identifier);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when shareMenuVisible is true,
        // and removed otherwise.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists; a spinner
        // requested earlier is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's current track and its URI when one is set.
            // Otherwise it comes from the playlist's current item. Failing both, it falls back to
            // "listening to" plus the app name.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if ((shareItem != null) && shareItem.hasShareableUri()) {
                        // A space separates the text from the URI only when there is text; for
                        // example "Listening to X" plus a URI gives "Listening to X <uri>".
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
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

    // Builds the "listening to" text used for sharing a track
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlayingTitle = audioItem.title;
            if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)) {
                final String artistText = audioItem.artist;
                final String albumText = audioItem.album;
                final String yearText = audioItem.year;
                final boolean hasArtist = (artistText != null) && (artistText.length() > 0);
                final boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
                final boolean hasYear = (yearText != null) && (yearText.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artistText;
                        if (hasAlbum) {
                            nowPlayingTitle += ", " + albumText;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        nowPlayingTitle += albumText;
                        if (hasYear) {
                            nowPlayingTitle += ", " + yearText;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += yearText;
                    }
                    nowPlayingTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += audioItem.uri;
                }
                nowPlayingText = nowPlayingTitle;
            } else {
                final String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // hide progress wheel of refresh button

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting a spinner after the
        // work is done.
        progressWhenReady = false;
    }

    // show progress wheel of refresh button, or remember to once the menu exists
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Shows pause only when playing and this playlist is the active one; otherwise shows play, so
     * exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean active = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes controls only when the service plays this playlist. The title is written only when
     * the title view reference was dropped, for example by playTrack or onStop.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The callback is removed before reposting so repeated calls do not start a
                    // second, parallel update chain.
                    timeCurrentView.removeCallbacks(updateProgressTask);
                    timeCurrentView.postDelayed(updateProgressTask, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first; then the banner is loaded into the content layout again.
        super.onDelayedAdLoad();
        final LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.action.SAVE",
                null,
                this,
                Radio75610_PlaylistManager.class
        );
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75610_playlist.json"
        );
        // The manager saves its static current playlist, so it is set before the SAVE intent is
        // sent.
        Radio75610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to both the local and the service playlist (these may be the same object)
     * and persists it as PLAYLIST_MODE. A toast is shown only for a non-empty message; the menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * The repeat mode goes through the service's setter, then onto the local playlist, and is
     * persisted under REPEAT_MODE; menu callers pass no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {

        // Entries are added only for a valid position; the position becomes each item's id, which
        // onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Delegates to the shared static checker, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState has already run by now, so clearing pendingItem does not lose the
        // saved lookup.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving here stores the list position and player state each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each optional section (artist, album, year, stats, description) is visible only
     * when its text is non-empty, and the title falls back to a "no title" string. Dialog 3:
     * starts the lookup that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int identifier, Dialog dialog) {
        super.onPrepareDialog(identifier, dialog);
        if (identifier == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position saved with the instance state
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio75610.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (identifier == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For live streams, a URL equal to lastBadHtml skips the network lookup and shows
                // the dialog at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final Radio75610TrackInfoResultListener listener = new Radio75610TrackInfoResultListener(this, item);
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                final Radio75610ShowTrackInfoCallback listener = new Radio75610ShowTrackInfoCallback(this, item);
                // Asset tracks are read from the APK; a folder "music" and uri "a.mp3" give the
                // path "music/a.mp3", and an empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio75610ShowBlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are looked up remotely by URI.
                final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after state was lost, a runnable is still posted so
            // the progress dialog is dealt with.
            if (uiHandler != null) {
                uiHandler.post(new Radio75610TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 map back to the three sound types and use the position stored when the
        // request began; the pending pair is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
        // status reloads with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio75610_PlaylistManager.getStatus(this);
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
        // The flag marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so onCreate's null check tells whether a
        // lookup was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog shows; otherwise no value is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent carrying player type 3; serviceBinding
        // blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // All three receivers use the DEFAULT category and are registered only if not already
        // present.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75610.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from a service reference kept from an earlier connection; on the
        // very first start the service is not yet bound and this does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes do not
        // overlap.
        if (playlistExpandable && !Radio75610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        // The progress chain may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(updateProgressTask);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(updateProgressTask);
        }
        // Dropping the cached title view and seek bar makes the next start look them up again and
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background swatch, so the control bar keeps its color; the text color is
        // always passed on.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    static CacheListener clearCacheListener(Radio75610 radio) {
        // Stores null and returns the stored value so the call can be used as an expression.
        radio.cacheListener = null;
        return null;
    }

    // Fills the track info fields shown by the track info dialog
    static void setTrackInfo(Radio75610 radio, AudioItem item, LoadResult result) {
        String stats;
        // LoadResult.empty() marks "no metadata". This compares against it by identity, so only a
        // non-null result that is a different object counts as real data.
        if (result != null && result != LoadResult.empty()) {
            final String nl = System.getProperty("line.separator");
            // With a non-empty stream title, the title reads item title, two line breaks, stream
            // title; otherwise just the item title.
            radio.trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + nl + nl + result.getStreamTitle() : item.title;
            // Stats are one line each: online or offline (status non-zero means online), current
            // and unique listeners, peak, maximum, and bitrate.
            stats = new StringBuilder()
                    .append(radio.getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(nl)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(nl)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(nl)
                    .append(radio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            stats = "";
        }
        radio.trackInfoShoutcast = stats;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    static boolean access$2600() {
        return false;
    }

    static boolean isCachedFilePresent(Radio75610 radio, String fileName) {
        AudioCacheService service = radio.audioCacheService;
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // that the file exists at the service's item path.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    static String formatTime(int position) {
        // Same formatting as the time view; -1 positions are handled by callers.
        return TimeFormatter.format(position);
    }

    static void showTrackInfo(Radio75610 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track
    static void setPlaylistOnService(Radio75610 radio, Playlist newPlaylist) {
        if (radio.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist matches the activity's current one, no index work is
                // needed. If it belongs to an unrelated playlist, the service is left untouched.
                // Otherwise the current index is kept or recomputed.
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is kept only if it still points at the item the service is
                    // playing; otherwise the item is found in the new playlist, first by item and
                    // then by URI. For example, a track moved from index 4 to 2 gives 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), radio.audioService.getCurrentItem())) {
                        final AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one beyond the new playlist, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before the service is
                // given it.
                newPlaylist.playerState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.playerType = 3;
        }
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

    static int clearPendingPermissionType(Radio75610 radio) {
        // Clears the pending permission request and returns the cleared value.
        radio.pendingPermissionRequest = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int clearPendingPermissionTrack(Radio75610 radio) {
        radio.pendingItemIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Radio75610 radio) {
        // Resets the info dialog scroll and returns the new value, 0.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75610 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75610 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    static void stopBlinking(Radio75610 radio) {
        // Both the blinker and the time view must exist; the view is made visible since the
        // blinker may stop on an invisible tick.
        if (radio.progressBlinker != null && radio.timeCurrentView != null) {
            radio.progressBlinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    static void resetProgress(Radio75610 radio) {
        // The seek bar is looked up if not cached; the time text is reset even when there is no
        // seek bar.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    static void startBlinking(Radio75610 radio) {
        if (radio.progressBlinker != null) {
            radio.progressBlinker.start();
        }
    }

    static int clearAutoPlayTrack(Radio75610 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio75610 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheServiceConnection before execute; the background pass reads the owner's
         * fields through it.
         */
        Radio75610 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once into locals, so later changes on the main thread do not affect
            // this pass.
            final Playlist ownerPlaylist = owner.playlist;
            final AudioCacheService cache = owner.audioCacheService;
            final AudioService player = owner.audioService;
            boolean updateView = false;
            if (ownerPlaylist != null && cache != null) {
                // Connectivity is read once per pass; queued downloads start only if it was online
                // then.
                final boolean online = NetworkState.isConnected();
                if (player != null) {
                    final boolean playlistIsPlaying = ownerPlaylist.isSameAs(player.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row counts
                    // as current.
                    final AudioItem currentItem = (playlistIsPlaying ?
                            player.getCurrentItem() : AudioItem.empty());

                    final int trackCount = ownerPlaylist.size();
                    updateView = false;
                    // The loop checks isCancelled on every row, so cancelling in onStop ends the
                    // pass early.
                    for (int position = 0; (position < trackCount) && !isCancelled(); ++position) {
                        final AudioItem item = ownerPlaylist.getItem(position);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cache.hasItem(itemUri)) {
                                final CacheItem cacheItem = cache.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // A pinned item keeps its pin only while its cached file
                                    // exists. Otherwise the pin is cleared.
                                    if (!Radio75610.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        cache.setItemFlag(itemUri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is pinned when its file is
                                    // present. Otherwise it drops back to NONE, so the UI never
                                    // claims a download whose file is gone.
                                    if (Radio75610.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        cache.setItemFlag(itemUri, true);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when online and only if
                                // downloadable and not live streams.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        !(playlistIsPlaying && isCurrentTrack)) {
                                    cache.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged otherwise.
                            if (playlistIsPlaying && isCurrentTrack) {
                                boolean changedStatus = false;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedStatus = true;
                                } else if (player.isPaused()) {
                                    cache.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changedStatus = true;
                                }
                                if (changedStatus) {
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run; play states are left as
                    // they are.
                    final int trackCount = ownerPlaylist.size();
                    updateView = false;
                    for (int position = 0; (position < trackCount) && !isCancelled(); ++position) {
                        final AudioItem item = ownerPlaylist.getItem(position);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (cache.hasItem(itemUri)) {
                                final CacheItem cacheItem = cache.getItem(itemUri);
                                final boolean isPinned = cacheItem.cached;
                                final CacheItem.CacheState state = cacheItem.state;
                                if (isPinned) {
                                    if (!Radio75610.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        cache.setItemFlag(itemUri, false);
                                        updateView = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (Radio75610.isCachedFilePresent(owner, cacheItem.fileName)) {
                                        cache.setItemFlag(itemUri, true);
                                    } else {
                                        cache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(updateView);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean update = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled, changed something and the
            // list still exists.
            if (!isCancelled() && update && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
