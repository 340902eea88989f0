/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-item download and play states. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio75612_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers three receivers, and onStop undoes each step, so UI updates arrive only between
 * those two calls. Service state reaches the screen through AudioServiceReceiver broadcasts and
 * through progressRunnable, which polls the position once a second while playing. Context-menu
 * actions park a request code and playlist index in pendingRequestCode and pendingItemIndex while
 * permission dialogs or the system settings screen run. Track info is fetched while progress
 * dialog 3 shows, then displayed in dialog 2.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; updateRecyclerAdapter passes this instance for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Radio75612 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor, and the share
     * paths pass it to AppUtils.getAppName.
     */
    int appAccentColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onServiceConnected runs and set to null again in onDestroy, so every use checks
     * it first; onServiceDisconnected and onStop leave the reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService so a second onStart does not bind again while the first
     * connection is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value, so it is true once the bind is accepted, before
     * onServiceConnected runs; audioCacheService can therefore still be null while this is true.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it gates
     * saving in onStop and reloading in onRestart, and it survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or adapter update plays track 0 and clears it; each
     * assignment in this class sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * -1 means nothing is parked; 1, 2 and 3 select ringtone, notification sound and alarm sound,
     * and pendingItemIndex holds the playlist index. Both survive the permission dialog and the
     * settings-screen round trip and return to -1 once the request runs or is declined.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags decide which context-menu entries appear and which selections
     * onContextItemSelected acts on; only sharing starts enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction;
    /**
     * Null until the menu is created with a refresh item, and after that item is removed;
     * startRefreshProgress falls back to refreshInProgress while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh is running but its progress could not be shown yet; onCreateOptionsMenu
     * starts it once the refresh item exists, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * One Toast is reused by showToast so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast;
    /**
     * Flips on each Blinker tick so the time view alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible;
    /**
     * Created during construction, so it posts to the main thread's looper; track-info results are
     * delivered through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed once,
     * either on service connection or in updateRecyclerAdapter.
     */
    private int autoPlayTrack;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * toolbarColor comes from onToolbarSwatchReady; themeColor and accentColor keep the
     * constructor's starting value until applyThemeColors replaces them.
     */
    private int toolbarColor;
    private int themeColor;
    private int accentColor;
    /**
     * Last text shown as the track title; saved and restored so the title survives recreation, and
     * compared with the "no track" string when playback stops.
     */
    private String statusText;
    /**
     * A URI for which isDifferentFromLastBad returns false, so onPrepareDialog skips the stream
     * info request and shows empty info; volatile so writes from another thread are seen here.
     */
    volatile String lastBadHtml;
    /**
     * True while result dialog 2 is meant to be visible; the dialog's OK and cancel handlers reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info rows; onPrepareDialog hides a row whose value is null or empty,
     * except the title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 is pending, and parcelled
     * into the saved state so a recreated activity treats the fetch as still active.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Connection to the playback service; its callbacks reconcile the screen's playlist with the
     * service's.
     */
    private ServiceConnection audioServiceConnection;

    /**
     * Connection to the cache service; on connect it picks the cache files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection;

    /**
     * Drives the paused-state blink of the time view; started by startBlinking and stopped by
     * stopBlinking.
     */
    private Blinker blinkTimer;

    /**
     * Refreshes seek bar and time once and reschedules itself every 1000 ms while the service is
     * playing, so it stops on its own after pause or stop.
     */
    private Runnable progressRunnable;

    static {
        // Static state is initialised once per class load and shared by all instances.
        defaultEnabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets -1 sentinels for indices and colors and builds the connections and runnables, which
     * capture this instance and so are created per activity.
     */
    public Radio75612() {
        this.appAccentColor = -1;
        this.autoPlayTrack = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        // Runs on the main thread after bindService succeeds.
        this.audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder exposes the service through serviceReference; get() can yield null,
                // which the null checks below tolerate.
                Radio75612.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio75612.this.audioServiceBound = true;
                // Refreshes the controls first so they reflect the service even when the playlist
                // reconciliation below changes nothing.
                Radio75612.this.updatePlaybackUi();
                // A paused service playing this playlist makes the time view blink as soon as the
                // screen reconnects.
                if (Radio75612.this.audioService != null && Radio75612.this.isPlaylistActive() && Radio75612.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio75612.this.startBlinking();
                }
                // If the service already holds a non-empty playlist equal to this one, the
                // service's copy is adopted, since it carries the live current index and state,
                // and the adapter is pointed at it; if the service's playlist differs it is left
                // alone. An empty or missing service playlist is replaced with this screen's.
                if (Radio75612.this.playlist != null && Radio75612.this.audioService != null) {
                    final Playlist servicePlaylist = Radio75612.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio75612.this.playlist.isSameAs(servicePlaylist)) {
                            Radio75612.this.playlist = servicePlaylist;
                            // Every playback path in this class sets the service's playerType to 3
                            // and turns auto start off before starting playback.
                            Radio75612.this.audioService.playerType = 3;
                            Radio75612.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio75612.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio75612.this.audioService.setPlaylist(Radio75612.this.playlist);
                        Radio75612.this.audioService.playerType = 3;
                        Radio75612.this.audioService.setAutoStart(false);
                    }
                    // An explicit AutoPlayTrack wins over autoPlayPending, and the return skips
                    // the pending check; launched with AutoPlayTrack 2, the service plays index 2
                    // and both flags are cleared.
                    if (Radio75612.this.autoPlayTrack >= 0) {
                        Radio75612.this.playTrack(Radio75612.this.autoPlayTrack);
                        Radio75612.this.autoPlayTrack = -1;
                        Radio75612.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio75612.this.autoPlayPending) {
                        Radio75612.this.playTrack(0);
                        Radio75612.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference, so null
                // checks alone do not show the service is gone.
                Radio75612.this.audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service object is taken from the binder before any call, since both
                // cache-file calls and the sync task read it.
                Radio75612.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio75612.this.cacheServiceBound = true;
                Radio75612.this.audioCacheService.selectCacheFile("audio_cache.dat");
                Radio75612.this.audioCacheService.mergeCacheFile("Radio75612_cache.dat");
                // Brings the list's cache states in line with the files and the player.
                Radio75612.this.cacheSyncTask = new CacheSyncTask();
                // The task reads its activity through this field on a background thread, so it
                // must be set before execute.
                Radio75612.this.cacheSyncTask.activity = Radio75612.this;
                Radio75612.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio75612.this.cacheServiceBound = false;
                // cacheListener is dropped together with the bound flag when the cache service
                // goes away.
                Radio75612.this.cacheListener = null;
            }
        };
        // Each Blinker tick swaps the time view between visible and invisible; stopBlinking always
        // leaves it visible.
        this.blinkTimer = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (Radio75612.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    // The current flag picks the visibility and is then inverted, so ticks
                    // alternate VISIBLE, INVISIBLE, VISIBLE.
                    if (Radio75612.this.blinkVisible) {
                        currentTimeView = Radio75612.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        currentTimeView = Radio75612.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    Radio75612.this.blinkVisible = !Radio75612.this.blinkVisible;
                }
            }
        });
        // With a seek bar both the bar and the time text update; without one only the text does,
        // and the next tick is posted on whichever view exists.
        this.progressRunnable = new Runnable() {

            @Override
            public final void run() {
                if (Radio75612.this.audioService != null) {
                    if (Radio75612.this.seekBar != null) {
                        final int position = Radio75612.this.audioService.getPosition();
                        // A position of -1 means the service has none yet, so the time shows
                        // "0:00".
                        if (position != -1) {
                            Radio75612.this.seekBar.setProgress(position);
                            Radio75612.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio75612.this.seekBar.setProgress(position);
                            Radio75612.this.setCurrentTimeText("0:00");
                        }
                        // Rescheduling depends on isPlaying at the moment of the tick, so a pause
                        // between ticks ends the chain.
                        if (Radio75612.this.audioService.isPlaying()) {
                            Radio75612.this.seekBar.postDelayed(Radio75612.this.progressRunnable, 1000L);
                        }
                    } else {
                        final int position = Radio75612.this.audioService.getPosition();
                        if (position != -1) {
                            Radio75612.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio75612.this.setCurrentTimeText("0:00");
                        }
                        if (Radio75612.this.audioService.isPlaying()) {
                            Radio75612.this.currentTimeView.postDelayed(Radio75612.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Static bridge used by the track-info listeners to deliver a result to showTrackInfo.
     */
    static void showTrackInfo(final Radio75612 radio, final AudioItem item, final LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Sets trackInfoScrollY to 0 on the given activity and returns the value it wrote.
     */
    static int resetTrackInfoScroll(final Radio75612 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item on the given activity and returns the null it wrote.
     */
    static AudioItem clearPendingTrackInfoItem(final Radio75612 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * Clears the running track-info task on the given activity and returns the null it wrote.
     */
    static TrackInfoTask clearTrackInfoTask(final Radio75612 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored; otherwise the
     * tapped index starts playing.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action and item ids carry the playlist position, and
     * onContextItemSelected decodes both; the info entry needs a non-null item, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Nothing is added for an index outside the playlist, so no menu entries reach
        // onContextItemSelected for it.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio75612_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio75612.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by
     * requestWriteSettingsPermission; on return the parked request proceeds if the permission is
     * now held, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // applyAudioWithPermission still checks external-storage permission, so returning
                // from settings can lead to a second request.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.applyAudioWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send intents to the bound service; prev and next fall back to moving only
     * the local selection when the service is playing something else.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The playlist is handed to the service before the play intent, so play starts at
                // the playlist's current index, or index 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it does the skipping; otherwise only the
            // local index moves and the list redraws, and nothing starts playing.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes that getShuffleMode reads back from the
            // preferences.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * itemId -1 means the entry has no playlist position, so the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 4 and 6 come from onCreateContextMenu; 11 to 19 download, cancel, play,
        // pause, stop, reset or delete the item at itemId. A case that breaks still returns true
        // at the end, so the event counts as handled even when nothing happened.
        switch (menuItem.getGroupId()) {
            case 1: {
                // Writing a system sound needs the write-settings permission; without it a dialog
                // offers the system screen, and the index is parked until onActivityResult.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.applyAudioWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.applyAudioWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.applyAudioWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    // intent stays null when no item can be resolved, in which case a toast
                    // explains why and nothing is shared.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.buildNowPlayingText(item);
                            // Falls back to a message naming the app when the built text is empty.
                            final String shareText = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor))
                                    : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog for id 3
                        // reads trackInfoItem to start the fetch.
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download then play: the cache service fires a PendingIntent after the download,
            // which restarts AudioService on this track.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntent.getService reuses an existing PendingIntent when the
                        // Intent is filter-equal and the request code matches, so a fresh code
                        // keeps each autoplay intent and its extras separate.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        // The play intent names the track index, player type, playlist id and
                        // manager prefix so the service can find the track once the download ends.
                        final Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets the service reload
                        // "Radio75612_playlist.json" through the playlist manager; it uses another
                        // fresh request code.
                        final Intent loadIntent = Radio75612_PlaylistManager.createLoadIntent(this, "Radio75612_playlist.json");
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts it with the same URI, autoplay flag and PendingIntent
                            // as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null; the event still counts as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Plain download: same checks as group 11, but AUTOPLAY is false and no play intent is
            // attached.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the case breaks and the
            // selection still returns true.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected index.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds this playlist and itemId is its
            // current track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // For the current track the service position and the cached progress are both reset;
            // for another track only cached progress, which needs the cache service. The list
            // redraws only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletion goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds controls and list, restores saved state, then either loads, expands or builds the
     * playlist, and finally applies volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio75612_activity_title);
        // The control bar is inflated into the stub; a null inflate result hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout declares, so findViewById(R.id.music_controls)
            // later finds the controls container.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached; each one found gets this activity as its click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // playTrack, onClick and the receivers read recyclerView without a null check, so the
        // layout needs R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appAccentColor == -1) {
            this.appAccentColor = AppUtils.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the result dialog was showing or a fetch was
        // pending, which later forces a fresh playlist load.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // AutoPlayTrack is honoured only on a fresh launch, so recreation on rotation does not
        // restart playback.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file and a fixed one is built at once; while it is loading, no second request starts.
        if (!Radio75612_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75612_track_types, R.array.Radio75612_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // maxAgeMillis is 0 while track info is showing or pending and one day, 86,400,000
                // ms, otherwise.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist in memory from four resource arrays with the stored shuffle
                // mode and repeat off, then attaches it to the list at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio75612/radio_playlist_401260_432666_75612";
                final Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this,
                        R.array.Radio75612_track_files, R.array.Radio75612_track_titles,
                        R.array.Radio75612_track_descriptions, R.array.Radio75612_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.updateRecyclerAdapter();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75612_track_types, R.array.Radio75612_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows refresh progress now, or once the menu exists.
            if (Radio75612_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows fetched track info and dialog 3 is the indeterminate progress shown while
     * fetching; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The view is inflated once and kept in trackInfoView, so onPrepareDialog can refill
            // its rows each time the dialog shows.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both reset showingTrackInfo, so a recreated activity does
                        // not show the dialog again.
                        Radio75612.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio75612.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio75612.this.trackInfoTask != null) {
                            Radio75612.this.trackInfoTask.cancel(true);
                            Radio75612.this.trackInfoTask = null;
                            Radio75612.this.trackInfoItem = null;
                            Radio75612.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is started here, now that the item can show
        // progress.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled and the pending item cleared so no result is delivered to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled is 1 when this method consumed the item and 0 when the superclass should see it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // Prefers the service's now-playing text plus the current item's shareable URI, then
            // the playlist's current item, then a message naming the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but the playlist has a current
                    // index.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appAccentColor)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // Both shuffle items leave handled at 0, so the superclass also sees them after the
            // mode changes.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and playlist state are written every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For id 3 this picks the fetch by item kind: stream info for live streams, asset metadata for
     * asset files, remote metadata for anything else. For id 2 it fills the result rows.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml gets no request; empty info
                        // is shown straight away.
                        if (this.isDifferentFromLastBad(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            final Radio75612TrackInfoResultListener trackInfoLoader = new Radio75612TrackInfoResultListener(this, trackInfoItem);
                            final StreamInfoTask shoutcastTask = new StreamInfoTask(trackInfoLoader);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { trackInfoItem.uri });
                            return;
                        }
                        this.showTrackInfo(trackInfoItem, LoadResult.empty());
                        return;
                    }
                    this.trackInfoItem = trackInfoItem;
                    final Radio75612ShowTrackInfoCallback loader = new Radio75612ShowTrackInfoCallback(this, trackInfoItem);
                    // Asset items need a file descriptor from AssetManager.openFd, which fails
                    // with IOException when the path is absent.
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(loader);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // A folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            final String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            return;
                        } catch (IOException ex) {
                            // On failure the task and item are cleared and a blank-info runnable
                            // is posted, so the dialog change happens after this callback returns.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio75612ShowBlankTrackInfoRunnable(this, trackInfoItem));
                            }
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor an asset gets its metadata
                    // fetched from its URI.
                    final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loader);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { trackInfoItem.uri });
                    return;
                }
                // No item to query, for example after recreation lost it. Radio75612TrackInfoErrorRunnable is
                // posted to handle that case.
                if (this.handler != null) {
                    this.handler.post(new Radio75612TrackInfoErrorRunnable(this));
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each optional field uses a heading, a divider line and a text view; all three show
            // when the value is non-empty and all three are GONE otherwise.
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                } else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(trackInfoTitle);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog is laid out;
                    // trackInfoScrollY is reapplied only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio75612.this.trackInfoScrollY);
                            }
                        });
                    }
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applyAudioWithPermission; a grant starts the service for the
     * parked index. The parked request is cleared after any code, including the default path.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // Codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
                // TYPE_ALARM.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists react: status EXPANDED triggers a fresh expansion, SAVED reloads
     * the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio75612_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change, since the superclass call runs when the activity is about to
     * be recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so a change to one side must be mirrored on the other.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is taken only while the result dialog shows; it is stored
                // in the field and in the bundle.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers each receiver once, guarded by flags and null checks, so
     * repeated onStart calls add no duplicates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is refreshed each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE also creates the service if it is not running.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService returns true once the bind request is accepted, which is enough to stop
            // a second bind on the next onStart.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class),
                    this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track and error go to one
        // receiver.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Uses whatever service reference is present; a fresh connection refreshes the UI again in
        // onServiceConnected.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the sync task, unbinds both services, unregisters the
     * receivers and drops cached views, the reverse of onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save starts while the manager is already saving.
        if (this.playlistExpandable && !Radio75612_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again; a null titleView also makes
        // updatePlaybackUi refresh the title.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the control bar's background as it is; the text color always
     * goes through applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, adds the shareable URI after a
     * space, and wraps the result in the listening_to string. Title "Song", artist "A" and year
     * "1970" give "Song (A, 1970)"; with no title the URI alone is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String titleText;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    final String titleWithParen = title + " (";
                    String titleWithDetails;
                    if (hasArtist) {
                        titleWithDetails = titleWithParen + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithParen + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else {
                        titleWithDetails = titleWithParen;
                        if (hasYear) {
                            titleWithDetails = titleWithParen + year;
                        }
                    }
                    titleText = titleWithDetails + ")";
                } else {
                    titleText = title;
                }
                nowPlayingText = titleText;
                // The URI is appended only for items whose URI is shareable.
                if (audioItem.hasShareableUri()) {
                    nowPlayingText = titleText;
                    if (titleText.length() > 0) {
                        nowPlayingText = titleText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, is formatted with an empty string.
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Parks the request first so dialogs and the permission callback can finish it later; with
     * storage permission already held, the sound is set at once.
     */
    private void applyAudioWithPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests a rationale, a confirm dialog comes before the system
            // request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than BUTTON_POSITIVE drops the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio75612.this.pendingRequestCode = -1;
                                Radio75612.this.pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter because the click
                                // comes later; the parked code then becomes the request code
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio75612.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio75612.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio75612.this.pendingRequestCode = -1;
                                Radio75612.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio75612.this.pendingRequestCode = -1;
                        Radio75612.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Permission is already granted, so the request is carried out at once. Alarm (3) maps to
        // RingtoneManager.TYPE_ALARM.
        switch (pendingRequestCode) {
            case 1: {
                this.startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // After running directly, the parked request is cleared so onActivityResult cannot repeat
        // it.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in ms of the saved playlist file that the manager will
     * accept. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
        // all work on one file.
        final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.action.LOAD", null, this, Radio75612_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75612_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the fetch state right away, then posts the UI work so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio75612.this.removeDialog(3);
                    // Info is applied before showDialog(2) because onPrepareDialog for id 2 reads
                    // the trackInfo fields.
                    Radio75612.this.applyTrackInfo(item, trackInfo);
                    Radio75612.this.trackInfoScrollY = 0;
                    Radio75612.this.showingTrackInfo = true;
                    Radio75612.this.showDialog(2);
                    Radio75612.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the stream result; artist, album and year are
     * always cleared, so those rows are hidden.
     */
    private void applyTrackInfo(final AudioItem item, final LoadResult trackInfo) {
        String shoutcastText;
        // A null result or the shared empty result gives the plain item title and no stream text.
        if (trackInfo != null && trackInfo != LoadResult.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after two line separators, such
            // as "Radio", a blank line, then "Artist - Song".
            this.trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getStreamTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate; any status other than 0 counts as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause appears only while playing this screen's playlist; when the service plays another
     * playlist, play stays visible.
     */
    private void updateControlButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so it is treated like the last bad URI.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        final AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Parks the request and offers the system write-settings screen; its result arrives in
     * onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio75612.this.pendingRequestCode = -1;
                        Radio75612.this.pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings page for this app's package.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        Radio75612.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio75612.this.pendingRequestCode = -1;
                        Radio75612.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio75612.this.pendingRequestCode = -1;
                Radio75612.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before giving a loaded or expanded playlist to the service, moves its current index onto the
     * track the service is playing and copies the player state. Returns without handing it over
     * when the service holds a different playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's playlist already matches the screen's old one, the index is
                // left alone.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // says is current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // The item is looked up first as an item, then by URI; -1 from both
                            // leaves the index unchanged.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist or the indices were reconciled.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both playlists and stores its enum name under "PLAYLIST_MODE", which
     * getShuffleMode reads back; commit writes synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu paths pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stores the enum name under "REPEAT_MODE"; playlists built or loaded in this class still
     * start with repeat off.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color == -1 takes the primary color from the toolbar theme. When that attribute is missing,
     * themeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // Starts from themeColor and is replaced by the theme's tint color when the toolbar theme
        // attribute resolves.
        this.accentColor = this.themeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and paints it in themeColor.
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * itemIndex is a playlist index and ringtoneType a ringtone type (1, 2 or 4). Requires mounted
     * external storage and a track that is not a live stream. Ringtones also need a phone radio.
     */
    private void startSetRingtoneService(final int itemIndex, final int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone radio for ringtones; each failure shows its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // reports back with RINGTONE_SET or ERROR broadcasts.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; without it the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local index, takes the item from the adapter, and starts the service only when both
     * the item and the service exist.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(currentTrack);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing titleView makes the next updatePlaybackUi reload the title from the
            // service.
            this.titleView = null;
            // If not bound yet, the bind uses the play intent and the UI refreshes on connection;
            // otherwise it refreshes now.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is kept even when the title view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Maps RingtoneManager types to labels; any other value throws, and callers pass only the
     * three types.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode setShuffleMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is set.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(this.getAudioPreferences().getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, then applies a pending autoplay.
     */
    private void updateRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio75612));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" is the first fully visible row saved by saveListState.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped or paused on another playlist;
                // while another playlist plays, the request is dropped and the index cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistActive)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an autoplay request nothing else happens, and autoPlayPending is left as
                // is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistActive)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file, apart from the activity's own
     * preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, plus the player state and current index when a playlist
     * exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates check this so that a service playing another screen's playlist does not
     * change this screen.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            // The time view is forced visible so a stop between ticks does not leave it hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress on the refresh item if it exists; otherwise it sets refreshInProgress so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean refreshInProgress;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
        this.refreshInProgress = refreshInProgress;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item if present and clears the deferred flag.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Only acts when the service holds this playlist; the title is reloaded only when titleView
     * was cleared.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                this.setCurrentTimeText(text);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing pending callbacks first keeps only one progress chain running.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static slot, since the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.action.SAVE", null, this, Radio75612_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75612_playlist.json");
        Radio75612_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * A fresh playlist built from the path is placed in the manager's slot, and the resource array
     * ids go in the intent; the manager saves after expanding and answers with PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio75612_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio75612/radio_playlist_401260_432666_75612";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio75612_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75612_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75612_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75612_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75612_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75612_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio75612.this.isPlaylistActive()) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons, blinking and progress; afterwards the list redraws
                // so rows show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Radio75612.this.audioService != null) {
                            Radio75612.this.setTrackTitle(Radio75612.this.audioService.getNowPlayingText());
                        }
                        Radio75612.this.updateControlButtons(true);
                        Radio75612.this.stopBlinking();
                        if (Radio75612.this.seekBar != null) {
                            Radio75612.this.seekBar.setProgress(0);
                        }
                        Radio75612.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio75612.this.resetProgress();
                        Radio75612.this.updateControlButtons(false);
                        Radio75612.this.stopBlinking();
                        if (Radio75612.this.statusText != null && !Radio75612.this.statusText.equals(Radio75612.this.getString(R.string.no_track))) {
                            Radio75612.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio75612.this.updatePlaybackUi();
                        Radio75612.this.updateControlButtons(true);
                        Radio75612.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio75612.this.updateControlButtons(false);
                        Radio75612.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio75612.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes from the SEEK_POSITION extra, 0 if absent.
            if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio75612.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    Radio75612.this.seekBar.setProgress(position);
                    Radio75612.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                Radio75612.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" string; while stopped, new text is blanked if a
                // real title is showing.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio75612.this.audioService != null && Radio75612.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio75612.this.statusText != null && !Radio75612.this.statusText.equals(Radio75612.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio75612.this.getString(R.string.no_track);
                }
                Radio75612.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is ignored; an ERROR broadcast's message replaces the track title.
            if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action) && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio75612.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly; onStop cancels it, and
     * the loops check isCancelled on each pass.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio75612 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Connectivity is read once before the loop and decides whether queued items start
                // downloading.
                final boolean connected = NetworkState.isConnected();
                if (audioService != null) {
                    final boolean playlistActive = this.activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the playlist is not active, items are compared against an empty item,
                    // so isCurrent is normally false.
                    final AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A "downloaded" flag without a readable file is cleared.
                                    if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry gets the cached flag if its file exists,
                                    // or falls back to NONE.
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only while connected and only if
                                // downloadable and not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    // Stale playing or streaming states on items that are not the
                                    // current track become STOPPED.
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and DOWNLOADED state are
                    // reconciled with the files.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into playlist swaps: LOADED adopts and saves, NOT_LOADED
     * starts an expansion, EXPANDED adopts and stops progress, ERROR may stop progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = false;
            // syncService is decided before this.playlist is replaced, so it compares the service
            // with the old playlist.
            if (loaded) {
                if (Radio75612.this.audioService != null
                        && (Radio75612.this.audioService.getPlaylist() == null || Radio75612.this.audioService.getPlaylist().isSameAs(Radio75612.this.playlist))) {
                    syncService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio75612.this.getShuffleMode();
                // The manager hands the result through its static slot; repeat is forced off and
                // shuffle comes from the stored preference.
                final Playlist loadedPlaylist = Radio75612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    Radio75612.this.syncServicePlaylist(loadedPlaylist);
                    Radio75612.this.playlist = loadedPlaylist;
                    Radio75612.this.updateRecyclerAdapter();
                    // Saving right after loading writes the adopted playlist back to the same
                    // file.
                    Radio75612.this.savePlaylist();
                    if (syncService) {
                        Radio75612.this.audioService.setPlaylist(Radio75612.this.playlist);
                        Radio75612.this.audioService.playerType = 3;
                    }
                    Radio75612.this.updatePlaybackUi();
                    if (Radio75612.this.audioService != null && Radio75612.this.isPlaylistActive()
                            && Radio75612.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio75612.this.startBlinking();
                    }
                }
                return;
            }
            // No saved file was usable, so the playlist is rebuilt by expansion, whose result
            // comes back as PLAYLIST_EXPANDED.
            if ("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio75612.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED but without saving, since the expansion request asked the
            // manager to save afterwards.
            if ("com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio75612.this.audioService != null
                        && (Radio75612.this.audioService.getPlaylist() == null || Radio75612.this.audioService.getPlaylist().isSameAs(Radio75612.this.playlist))) {
                    syncService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio75612.this.getShuffleMode();
                final Playlist expandedPlaylist = Radio75612_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio75612.this.playlist = expandedPlaylist;
                    Radio75612.this.playlist.repeatMode = repeatMode;
                    Radio75612.this.playlist.shuffleMode = shuffleMode;
                    Radio75612.this.syncServicePlaylist(Radio75612.this.playlist);
                    Radio75612.this.updateRecyclerAdapter();
                    if (syncService) {
                        Radio75612.this.audioService.setPlaylist(Radio75612.this.playlist);
                        Radio75612.this.audioService.playerType = 3;
                    }
                }
                // Progress stops even when no expanded playlist was available.
                Radio75612.this.stopRefreshProgress();
                return;
            }
            if (!"com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.Radio75612.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING acts, by stopping progress; save and load errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio75612.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
