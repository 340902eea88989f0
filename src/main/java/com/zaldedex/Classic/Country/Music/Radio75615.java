/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * sends playback commands to a bound AudioService and download bookkeeping to a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves an expandable playlist, cancels the cache sync, unbinds and unregisters, so
 * code that touches a service checks for null first. Loading and expansion run in
 * Radio75615_PlaylistManager, which hands the result back through its static shared playlist plus
 * a broadcast that PlaylistManagerReceiver handles. Player events come back through
 * AudioServiceReceiver, which updates the title, time, seek bar and play/pause buttons only while
 * the service holds this screen's playlist. The context menu, the track info dialogs and the
 * ringtone flow keep their requests alive across permission round trips in pendingTrack,
 * pendingType and pendingTrackIndex.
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
 * Implements the button click listener and the adapter's item click and context menu callbacks, so
 * every tap and long press on the controls or the list is routed back into this activity.
 */
public class Radio75615 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Merged into the cache service's selected file when the cache connection comes up, after the
     * common "audio_cache.dat" has been selected.
     */
    private static final String CACHE_FILENAME = "Radio75615_cache.dat";
    /**
     * File name sent with every load, save and expand request to the playlist manager, so all
     * three operate on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio75615_playlist.json";
    /**
     * Appended to "Radio75615/" to form the builder path used both for the resource-built playlist
     * in onCreate and for the seed playlist in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "radio_playlist_401260_432666_75615";

    /**
     * Null until the player connection delivers the service, and set back to null in onDestroy;
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * True from the player connection callback until onStop unbinds or the service disconnects;
     * playTrack binds again when it finds this false.
     */
    private boolean serviceBound;
    /**
     * Set before bindService in onStart and playTrack and cleared only in onStop, so a bind
     * already in flight is not started twice by a second onStart.
     */
    private boolean serviceBinding;

    /**
     * Player connection; its callback is where a saved autoplay request finally runs, because
     * playback commands need the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder; the service comes from its
            // serviceReference, and the null check below allows that reference to yield nothing.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Safe to call first: refreshPlaybackUi does nothing unless the service is now playing
            // this screen's playlist.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused session of this playlist is shown by blinking the elapsed time, the
                // same cue the Paused broadcast gives.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // The null check on audioService repeats the enclosing one; the branch needs a
                // local playlist to compare or hand over.
                if (playlist != null && audioService != null) {
                    // Use the service's playlist if it matches ours.
                    // If the service has no playlist, set it to use ours.

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty or missing service playlist is replaced by ours with autostart off,
                    // so binding alone does not begin playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When isSameAs reports a match the activity drops its own copy and shares
                        // the service's instance, so index and state changes made by the service
                        // show up directly in the adapter.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // The adapter holds its own playlist reference, so it has to be
                            // pointed at the shared instance as well or the rows would show the
                            // stale copy.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track index from the launch extra wins over the generic pending flag; both
                    // are consumed here so a later reconnect does not replay them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Null unless bound; the context menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and again in the connection callback, and cleared
     * in onStop and on disconnect.
     */
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file first and then merges this screen's own cache file
            // into it; merging before selecting would target whatever file was selected before.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);

            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The activity must be assigned before execute, because doInBackground reads the
            // activity's playlist and services right away.
            cacheSyncTask.activity = Radio75615.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped on disconnect so no listener keeps pointing at a service that has gone away.
            cacheListener = null;
        }
    };

    /**
     * Next visibility to apply: false hides the time on the coming tick, true shows it.
     */
    private boolean blinkState;

    /**
     * Each tick flips the elapsed time between visible and invisible: starting from false, tick
     * one hides it and sets true, tick two shows it and sets false.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public void run() {

            // No-op until the time view has been looked up, which setCurrentTimeText does lazily.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; the loop stops by itself because it only
     * posts again while isPlaying is true, so a pause ends the updates.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 stands for no known position; the text then shows "0:00"
                    // instead of a formatted time.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // The time text is formatted by TimeFormatter from the same position value
                        // given to the seek bar.
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting on the seek bar when it exists, otherwise on the time view
                        // below; either view's message queue runs the next tick about 1000 ms
                        // later.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated, from the same -1 rule.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Local playlist; may be replaced by the service's instance on connect and by the manager's
     * result on load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only while needRefreshAction is true; start and stop of the
     * refresh animation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built through the manager; onStop saves and onRestart reloads only
     * when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; consumed in the
     * connection callback or setupAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * Remembers an animation request made before the refresh item existed; onCreateOptionsMenu
     * replays it and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the activity hands out a non-configuration instance and reset in the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Index of a track to start on arrival, from the "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    private CacheListener cacheListener;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cached view references are looked up lazily by the setters and cleared in onStop so they are
     * found again on the next start.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent and saved so the
     * title survives recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while the track info dialog should be open; cleared by its OK button or cancel, and
     * saved so the dialog state survives rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, read from the live view on save and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Volatile so a value written on another thread is seen here; a live stream whose uri equals
     * it skips the metadata fetch and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched; saved across recreation, and its presence makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Task doing that fetch; cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared when results are shown.
     */
    TrackInfoTask pendingTask;

    /**
     * -1 marks the colour as not yet read; onCreate fills it from the theme once.
     */
    int accentColor = -1;

    /**
     * Pending ringtone type. Use when asking for permission to save files. Set to -1 if no valid
     * type is pending.
     */
    private int pendingType = -1;

    /**
     * Pending ringtone track index, set before calling get permission or an operation that will
     * call it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type read from podcast preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Colours for idle and active controls; applyThemeColors overwrites the initializer values
     * from the toolbar theme.
     */
    private int normalColor;
    private int activeColor;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;

    /**
     * Current cache sync run; cancelled and dropped in onStop, recreated on each cache connection.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the context menu entries: the ringtone, notification and alarm entries are only
     * offered when their flag is true, sharing is on by default.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the options menu keeps the share action.
     */
    private boolean shareMenuEnabled;

    /**
     * Final and created during construction, so it is bound to the constructing thread's looper;
     * track info results are posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until read.
     */
    private int rotation;

    /*
      Initialize fields.
     */
    {
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuEnabled = true;
        blinkState = false;
        normalColor = 0xdfffffff;
        activeColor = 0xdfffffff;
        toast = null;
        // A Handler created with no arguments uses the current thread's looper, which here is the
        // thread constructing the activity.
        handler = new Handler();
        rotation = -1;
    }

    /**
     * Static entry point that lets code holding an activity reference reach the private
     * showTrackInfo.
     */
    static void showTrackInfo(Radio75615 radio, AudioItem item, LoadResult info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Resets the saved dialog scroll offset; returns the stored value so the call can be used in
     * an expression.
     */
    static int resetTrackInfoScroll(Radio75615 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track info item and returns the new value, null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75615 radio) {
        radio.pendingTrack = null;
        return null;
    }

    /**
     * Drops the running track info task reference without cancelling it and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio75615 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75615_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in this order: player controls, list, restored state, launch extras, then
     * the playlist, since the playlist path reads the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75615_activity_title);

        // The player controls come from a ViewStub; NO_ID as inflated id leaves the inflated root
        // with the id given in radio_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // A failed inflation hides the stub so no empty placeholder takes space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached and wired only if the layout has
        // them.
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
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; the -1 sentinel keeps a later onCreate path from reading the theme again.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore instance state.

        boolean holdingPosition = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay in step with the one written in onSaveInstanceState, or the value
            // is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A track info fetch in progress means the list should reload without using a stale
            // saved copy.
            if (pendingTrack != null) {
                holdingPosition = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text right away so it is visible before the service reports
            // anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The three flags restore the refresh action state; onCreateOptionsMenu reads them
            // when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the launch extras.

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so rotating the screen does not request autoplay
        // a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so the only autoplay request that can survive into the
        // connection callback is autoPlayTrack.
        pendingAutoPlay = false;

        // Set up the playlist.

        if (!Radio75615_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check runs over the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75615_track_types, R.array.Radio75615_track_files);

            if (playlistExpandable) {
                // Load triggers expansion if it has to.
                needRefreshAction = true;
                // Passes a max age of 0 while track info is shown or pending, otherwise
                // DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms.
                loadPlaylist(showingTrackInfo || holdingPosition ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // We only need to create one if we never use PlaylistManager.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Builds the playlist from the files, titles, descriptions and types resource
                // arrays with automatic expansion, repeat off and shuffle from preferences.
                builder.path = "Radio75615/" + PLAYLIST_ID;
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio75615_track_files, R.array.Radio75615_track_titles,
                        R.array.Radio75615_track_descriptions, R.array.Radio75615_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The owner class name is recorded on the playlist so it can be traced back to
                // this activity.
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // A list built here is complete at once, so the adapter and any autoplay request
                // are set up immediately.
                setupAdapter();
            }
        } else {
            // The manager is already at work on the playlist. The expandable flags are only recomputed on a
            // fresh start; after recreation the saved values stand.
            if (savedInstanceState == null) {
                // Sets both flags to the same value; on recreation the saved values stay.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio75615_track_types, R.array.Radio75615_track_files);
            }

            // An expansion already under way shows the refresh animation so the user sees that
            // work continues.
            if (Radio75615_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content ad layout on creation and again in
        // onDelayedAdLoad.
        AdManager.loadBanner(this, ad_layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels the track info fetch before the activity goes away so it cannot report into a
     * destroyed screen, then drops references.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reloads the banner into the same layout when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad_layout);
    }


    /**
     * Shapes the menu from state: share is forced into the toolbar or removed, and refresh is kept
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is stored for start and stop of the refresh animation; an animation asked
            // for before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later start calls fall back to setting
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; any item left with handledIt false goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handledIt = true;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the list position and current track before expanding, so setupAdapter can
                // scroll back once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // The share text is built from the first source that gives something, with the app
                // name as the last fallback.
                String shareText = "";

                // Share text is built from the service's now-playing text and current uri.
                // Otherwise it comes from this playlist's current item, and finally falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // A now-playing text equal to the no_track string is skipped, so an idle
                    // service adds nothing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: now-playing text "Song A" and a shareable uri U give
                    // listening_to("Song A") followed by a space and U; without a title the text
                    // is U alone.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {
                    // Send current or last played item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }

                // Used when neither the service nor the playlist gave any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            case R.id.repeat_mode_all:
                // Repeat modes need a local playlist; without one the item is left for the
                // superclass.
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handledIt = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handledIt = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handledIt = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // handledIt stays false after changing the shuffle mode, so these items are also
                // passed on to the superclass.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handledIt = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handledIt = false;
                break;
            case R.id.stop:
                // Stop goes through the service's stop action as a started-service intent rather
                // than a direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handledIt = false;
                break;
        }

        if (!handledIt) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Button taps; every service command is sent as an intent built from the service's own action
     * strings and class.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Hands over the whole local playlist and starts at its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the local
                // index moves and the rows redraw, so a later play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // A manual advance on the local list, with the MANUAL reason passed to the
                    // playlist.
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast with the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so the superclass's handling of the leave hint does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored, so a click on a row without a valid position starts nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the playlist position; onContextItemSelected
     * decodes both. Example: long-pressing row 4 with ringtones allowed adds an item with group 1
     * and id 4.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // An item's title becomes the header and the track info entry is offered; a
                // missing item gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as judged by hasPhoneService.
            if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Decodes the group as the action and the item id as the playlist position; an item id of -1
     * goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings; without it the
                // request is parked and the settings screen is offered.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                // Shares one item's description, or the app-name text when the description is
                // empty.
                case 4:
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        return true;
                    }
                    break;
                case 6:
                    // Stores the item and opens the progress dialog; onPrepareDialog for that
                    // dialog starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 are not added by onCreateContextMenu. They are handled for
                // menus built elsewhere.
                case 11:
                    // Download the item and play it once it is ready.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        // Only downloadable items that are not live streams can be downloaded;
                        // other items fall to the final return.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes,
                            // since PendingIntents with the same code and an equal intent would
                            // collapse into one.
                            int serial = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // The play intent is wrapped in a PendingIntent and given to the cache
                            // service, so playback of this index starts only once the download has
                            // finished.
                            intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                            if (itemPlaylist != null) {
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75615_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", itemTitle);
                            }

                            // A load intent for the playlist manager travels with the play
                            // request, so the saved playlist can be loaded when the reply fires.
                            Intent retIntent = Radio75615_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), retIntent, 0));
                            PendingIntent replyIntentObject = PendingIntent.getService(this, serial, intent, 0);

                            if (replyIntentObject != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through a started-service intent with
                                // autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, replyIntentObject);
                                } else {
                                    Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", replyIntentObject);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads without autoplay, by direct call when bound or by intent
                            // otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Both groups play the chosen position.
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this list and the chosen
                        // row is the current track.
                        boolean expected = playlist.isSameAs(audioService.getPlaylist());
                        expected = expected && playlist.isCurrentIndex(itemId);

                        if (expected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean expected = playlist.isSameAs(audioService.getPlaylist());
                        expected = expected && playlist.isCurrentIndex(itemId);

                        if (expected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Restarting a row: the current track also has its player position reset; any row
                // has its stored cache progress set to 0, and the rows redraw.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean expected = playlist.isSameAs(audioService.getPlaylist());
                        expected = expected && playlist.isCurrentIndex(itemId);
                        boolean changedState = false;

                        if (expected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }

                            changedState = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            changedState = true;
                        }

                        if (changedState) {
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
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached file by direct call when bound, or by the
                                // DELETE intent otherwise.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups that break out of the switch land here, so any listed group counts as handled
            // even when its action was skipped.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // Request 50 is the write-settings screen opened by requestSettingsPermission; if
            // access is now granted the parked ringtone request is retried, otherwise it is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        trySetRingtone(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }


    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        android.support.v7.app.AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        switch (id) {
            case 2:
                factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag so the dialog is not restored after
                        // rotation.
                        showingTrackInfo = false;
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder = new android.support.v7.app.AlertDialog.Builder(this);

                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds it again and starts a fresh fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the track info fields and, for dialog 3, starts the fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo is true and the view exists, so a stale dialog is
            // left as it is.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    String value;

                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }

                    title.setText(value);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, divider and text; the same pattern repeats for
                // album, year, the stream status block and the description, and shows all three
                // only when the text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is read into a final local so the posted runnables capture it even after
            // pendingTrack is cleared.
            final AudioItem item = pendingTrack;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Fetch only when the uri differs from lastBadHtml; a null uri or a match
                    // shows the dialog with empty info at once.
                    if (differsFromLastBad(item.uri)) {
                        pendingTrack = item;
                        Radio75615TrackInfoResultListener loadListener = new Radio75615TrackInfoResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(loadListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    Radio75615ShowTrackInfoCallback loadListener = new Radio75615ShowTrackInfoCallback(this, item);

                    // Asset items are opened from the APK's assets; remote items are fetched by
                    // uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        pendingTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist's folder is prefixed when set: folder "radio" with uri
                            // "a.mp3" opens "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch drops the task and posts a blank info dialog
                            // instead.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Radio75615ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(loadListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // A prepare call with no pending item posts the error runnable rather than leaving
                // the progress dialog up.
                if (handler != null) {
                    handler.post(new Radio75615TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returning to the screen re-checks the manager's status: an expanded list is expanded again
     * and a saved one is loaded with a day's max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75615_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track on every pause, since the process may be
        // stopped afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Binds the player and cache services, registers the receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a change made in preferences elsewhere takes effect when the
        // screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and the player type so the created service
            // knows which player it serves.
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and the
            // next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null, which onStop restores, so each
        // is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // A freshly created object is never null, so registration always runs here.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state from a service that was still bound from before; a new bind
        // refreshes again in its callback.
        refreshPlaybackUi();
    }

    /**
     * Tears down in order: save the playlist, cancel the cache sync, unbind both services,
     * unregister the receivers, then drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved before the screen goes into the background, unless the
        // manager is saving or expanding it.
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two saves of the same
            // file are not started at once.
            if (!Radio75615_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding because the task reads the activity's service references.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulled here so cache actions use the intent fallbacks until the next bind.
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

        // Clearing these makes the setters look the views up again, and lets refreshPlaybackUi
        // rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present; its absence on restore means no fetch was
        // in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the earlier value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * The request codes are the ringtone types that trySetRingtone passed in: 1 maps to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        switch (request) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, results);
                break;
        }

        // The parked request is cleared whatever the answer, so it cannot fire on a later result.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a non-configuration instance was handed out; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. Flags are
     * kept only for files that still exist; queued items are re-queued when
     * downloads are allowed; and the current item gets its live playback state. Returns true when
     * something changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be set before execute; the task reads everything through this reference.
         */
        Radio75615 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Service and playlist references are copied once, so a concurrent onStop that nulls
            // the fields does not change them mid-pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changedState = false;

            if (playlist != null && cacheService != null) {
                // Read once per pass; only when downloads are allowed are queued items requeued.
                boolean needDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // isPlaying here means the service holds this playlist; otherwise an empty
                    // item is used so no row counts as current.
                    boolean isPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playerItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Marks the row the service is on, whatever the playback state.
                            boolean isCurrent = item.isSameAs(playerItem);

                            if (cacheService.hasItem(uri)) {
                                // Update flags and statuses.
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A flagged entry stays flagged only while its file is present. A
                                // downloaded, unflagged entry becomes flagged under the same
                                // condition, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    // Item is flagged, make sure it is still cached.
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        changedState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changedState = true;
                                }

                                // The state used below comes from the cache item fetched before
                                // the flag and status updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are requeued only when downloads are allowed and
                                // the item can be downloaded and is not a live stream.
                                if (needDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Re-queue the item.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    // Shouldn't be playing or streaming, stop it.
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedState = true;
                                }
                            }

                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState;

                                // The current row gets the live state: STREAMING or PLAYING while
                                // playing, PAUSED when paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // Neither playing nor paused, so the row's status is left
                                        // as it is.
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(uri, newState);
                                changedState = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the cached flags are reconciled with the files;
                    // playing states are not touched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        // A flagged item whose file still exists needs no change
                                        // and does not count as a change.
                                        continue;
                                    }

                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a flag or status update, so changedState is
                                // true only when something was written.
                                changedState = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changedState);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stop the progress indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapses the refresh item's action view, which ends the animation shown there.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so a menu rebuilt later does not start the animation again.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant; earlier versions need no
        // runtime check and get true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * False for a null name; otherwise true unless the name equals lastBadHtml. Example: with
     * lastBadHtml "s1", "s2" gives true and "s1" gives false.
     */
    private boolean differsFromLastBad(String filename) {
        return filename != null && !filename.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFile(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Counts the device as able to take calls when there is no telephony manager or its phone type
     * is anything but NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Start the progress indicator.
     */
    private void startRefreshAnimation() {
        // With the refresh item present the animation starts on it now; otherwise the request is
        // parked for onCreateOptionsMenu.
        boolean useSpinner = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            useSpinner = false;
        }

        startProgressWhenReady = useSpinner;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a blink cannot leave it hidden; needs the
     * time view to have been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, then moves it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Show a confirm dialog.
     *
     * @param message The message to show.
     * @param listener The listener for Ok/Cancel button presses.
     * @param cancelListener The listener for the dialog cancelling.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and the callers tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long acceptableAge) {
        // Ask the playlist manager to load the saved playlist.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.action.LOAD", null, this, Radio75615_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing this screen's playlist, so another list's
        // state never shows here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view reference was cleared, as onStop and
                // playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps repeated refreshes from running two progress
                    // loops at once.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // isPlaying both decides the buttons and, through updatePlayPauseButtons, requires
            // that this list is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, as with an empty list, so position 0 is stored.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);

            if (activityPrefs != null) {
                SharedPreferences.Editor editPrefs = activityPrefs.edit();

                if (editPrefs != null) {
                    // "listIndex" is read back by setupAdapter to restore the scroll position.
                    editPrefs.putInt("listIndex", index);

                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning, so the values are on disk
                    // before the activity can be killed.
                    editPrefs.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.action.SAVE", null, this, Radio75615_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static shared slot, so it must be stored
        // before the save request is sent.
        Radio75615_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts registered in onStart; every case is dropped unless the service
     * plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Events for a playlist other than ours, ignore them.
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position to 0:00 before any time arrives.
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

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second progress loop for the
                        // playing track.
                        refreshPlaybackUi();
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

                // Rows redraw after every state change so the current row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position arrives as an extra; missing extras read as 0.
                    int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text while stopped becomes empty, but
                // only when a track text is displayed.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the displayed text while stopped if a track text was shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title so the user sees it in place of the
                // track name.
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the manager's results; the loaded and expanded playlists are picked up from the
     * manager's static shared slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;

                // isPlaying here means the service has no playlist or the same one, so the new
                // list should be pushed to it.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                // Repeat starts OFF and shuffle comes from preferences on every loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75615_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;

                    // Attach the playlist to the service.
                    applyPlaylist(newPlaylist);
                    playlist = newPlaylist;
                    setupAdapter();
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    // The isPlaying check above implies audioService was non-null, so this call
                    // has a service to use.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused session of the reloaded list gets the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the full list is built from resources instead.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio75615_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    // Here playlist is reassigned first, so applyPlaylist compares the service's
                    // list with the new one.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation started by expandPlaylist once the expanded list is in
                // place.
                stopRefreshAnimation();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);

                    // Only an expansion error stops the refresh animation; loading and saving
                    // errors leave the screen as it is.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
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

    /**
     * Reads "PLAYLIST_MODE" from the audio preferences, defaulting to SEQUENTIAL; setShuffleMode
     * writes the same key.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Parks the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int type, int pos) {
        pendingType = type;
        pendingTrackIndex = pos;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or any other button drops the parked request.
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Parks the request, then checks storage permission; with it granted, the type maps to a
     * RingtoneManager constant right away.
     */
    private void trySetRingtone(int type, int pos) {
        pendingType = type;
        pendingTrackIndex = pos;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request goes through a confirm dialog first
            // and the method returns.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals type here unless it was cleared meanwhile, so
                                // the request code still names the ringtone type for
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio75615.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // The request code is the type, so onRequestPermissionsResult can tell which sound to
            // set.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        } else {
            // Types outside 1 to 3 do nothing, and the parked request is cleared either way.
            switch (type) {
                case 1:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the mode to the local list and the service's list, which may be separate objects,
     * persists it and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences activityPrefs = getAudioPreferences();

        if (activityPrefs != null) {
            SharedPreferences.Editor editPrefs = activityPrefs.edit();

            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list and persists it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences activityPrefs = getAudioPreferences();

        if (activityPrefs != null) {
            SharedPreferences.Editor editPrefs = activityPrefs.edit();

            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme; when no theme is found normalColor keeps
     * its old value.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                normalColor = foregroundColor;
            }
        } else {
            normalColor = foregroundColor;
        }

        activeColor = normalColor;

        // activeColor becomes the theme's tint of normalColor, or normalColor itself without a
        // theme.
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, styleId);
            int color = ThemeUtils.getTintColor(themed, normalColor);
            activeColor = color;
        }

        // The play, pause and stop icons are tinted with SRC_IN, which replaces their pixels with
        // the colour while keeping their shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(normalColor , PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour came with the swatch, so the controls keep their
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Finds the time view on first use; a layout without it makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text is kept and saved even when no title view
        // exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A named preferences file, separate from the per-activity file from getPreferences that holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void startSetRingtoneService(int pos, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for ringtones telephony; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the type,
                        // and reports back through the broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track; does nothing
     * without both a service and a playlist.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service's list does not match the local one but is the same list as the
                // new one, its position is carried over; an unrelated list returns without handing
                // over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by uri. Example: index 3 but current item found at 5 sets index 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            trackIndex = playlist.indexOf(current);

                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 fails the check, so the new list keeps its own index.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the player state so the new list's rows show the right playback state.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows pause only when force is true and the service plays this list; otherwise play.
     * Example: force true on another list's session still shows play.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean valid = force && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (valid) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (valid) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a service, a local list and isSameAs reporting a match with the service's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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
     * Clears the pending fetch at once and posts the dialog work to the handler, so the caller
     * returns before the dialogs change.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removes the progress dialog so the next info request builds a new one.
                    removeDialog(3);
                    String shoutcastText;

                    if (info != null && info != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the stream title; without one it is the item title alone.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the status block one value per line: online or offline, current
                        // and unique listeners, peak, maximum and bitrate.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are cleared, which hides their sections in
                    // onPrepareDialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens dialog 2, whose onPrepareDialog fills the sections from the fields set
                    // above.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds a one-line description wrapped in the listening_to text. Example: title "T", album
     * "A", no artist, year "1999" gives "T (A, 1999)", plus a space and the uri when the item has
     * a shareable one.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Build up the message.
                message = title;

                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";

                    // Fields join with ", " in album, artist, year order, with only the present
                    // ones included.
                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else  {
                // No metadata available.
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Creates the adapter or repoints the existing one, restores the saved scroll position, then
     * runs any pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);

        if (activityPrefs != null) {
            // The index saved by savePlaybackState, 0 when none was stored.
            int index = activityPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list, so an
            // ongoing or paused session of this list is not restarted; the request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flag is left as it is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Seeds the manager's shared slot with a fresh builder's playlist, sends the resource array
     * ids to expand, and asks for a save afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75615_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio75615/" + PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio75615_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75615_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75615_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75615_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75615_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the animation after the request, and PLAYLIST_EXPANDED or an expansion error
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Moves the list's current index, then asks the service to play that index; without a service
     * only the index moves.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem selectedItem = null;

        if (adapter != null) {
            // The item is taken from the adapter, so a position outside its list gives no item and
            // nothing plays.
            selectedItem = (AudioItem)adapter.getItem(track);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", track);
            startService(startIntent);

            // Cleared so refreshPlaybackUi rewrites the title for the new track.
            trackTitleView = null;

            // A service reference without a live binding is bound again with the play intent; the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
}
