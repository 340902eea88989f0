/*
 * Shows a radio playlist, drives a bound AudioService for play, pause, stop, previous and next,
 * and keeps the list rows in step with a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Radio75602_PlaylistManager to load or expand it.
 * The finished list comes back through PlaylistManagerReceiver, and the two sides hand the list
 * over with setSharedPlaylist and getSharedPlaylist. onStart binds both services and registers the
 * receivers, and onStop undoes all of that and saves the list, so the code in between depends on
 * those connections being live. AudioServiceReceiver turns service broadcasts into title, time,
 * seek bar and button updates. Context menu entries cover track info dialogs, caching, sharing and
 * setting a track as a sound behind permission steps, while the static helpers at the end read or
 * reset the activity's fields.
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

import com.zaldedex.Classic.Country.Music.AudioService.PlaybackState;
import com.zaldedex.Classic.Country.Music.Playlist.AdvanceReason;
import com.zaldedex.Classic.Country.Music.Playlist.ExpandMode;
import com.zaldedex.Classic.Country.Music.Playlist.RepeatMode;
import com.zaldedex.Classic.Country.Music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own player buttons and as the list adapter's item click and
 * context menu listener, so taps on rows arrive at onItemClick and long presses arrive at
 * onCreateContextMenu.
 */
public class Radio75602 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable hands it this activity and the
     * key material to decide whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it, and the stop handling compares it with the no_track string
     * before blanking the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int baseColor;
    /**
     * Asks for track 0 to start once both a playlist and the service are present; refreshList and
     * the playback connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
     * binds only when both are false, so it never issues a second bind while one is still pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a list that Radio75602_PlaylistManager must
     * load or expand, rather than one built here at once; it picks the loading path in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Index from the AutoPlayTrack launch extra, -1 when there is none; it is read only on a fresh
     * start and reset to -1 by whichever of refreshList or the playback connection acts on it
     * first.
     */
    private int autoPlayTrack;
    /**
     * Set by cacheConnection and nulled in onStop; context menu actions call it directly when
     * present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Not private, so the cache connection sets it directly and javac makes no accessor for it.
    CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each start and stop pair registers it exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheListener cacheListener;
    /**
     * Contents of the track info dialog (id 2). onPrepareDialog shows each text section only when
     * its string is non-empty, and all of these values survive recreation through the saved
     * instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the track info dialog is opened until its OK button or a cancel clears
     * it; onSaveInstanceState reads the dialog's scroll position only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode;
    /**
     * Item whose details the progress dialog (id 3) is fetching; it is saved as GettingTrackInfo,
     * so a recreated activity reopens the dialog and starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    private Toast toast;
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAccentColor; the share text
     * passes it to AppUtils.getAppName.
     */
    int themeIndex;
    /**
     * Color applied to the player icons and texts; both it and the accent keep their starting
     * constant until applyToolbarColors assigns them.
     */
    private int currentColor;
    private int accentColor;
    /**
     * Sound type and playlist position waiting on a settings or storage permission step, each -1
     * when nothing waits; every path that ends the flow, granted or refused, puts both back to -1.
     */
    private int pendingRequestCode;
    private int pendingPermissionTrack;
    /**
     * Gates for the ringtone, notification, alarm and share context entries: onCreateContextMenu
     * adds an entry only when its flag is true, and onContextItemSelected ignores an entry whose
     * flag is false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareEnabled;
    /**
     * Next visibility the blinker applies to the elapsed time text; it flips on every blinker run.
     */
    private boolean blinkState;
    /**
     * Last stream URL whose HTML could not be read, saved as LastBad7Html; being volatile, a write
     * from any thread is seen at once by isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Fetch running behind the progress dialog; it is cancelled when that dialog is cancelled or
     * the activity is destroyed, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Created in the constructor, so its posts run on the main thread where Android builds
     * activities; dialog work is moved onto it after a fetch ends.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation;

    /**
     * Sets the sentinel values the rest of the class tests for: -1 means no theme index, no
     * pending permission, no autoplay track and no known rotation, and PlayerType.STREAM holds
     * until onStart reads the preference.
     */
    public Radio75602()
    {
        super();
        themeIndex = -1;
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
        streamMode = PlayerType.STREAM;
        toast = null;
        // Fixed starting color that stays until applyToolbarColors assigns one taken from the
        // toolbar theme.
        currentColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareEnabled = true;
        blinkState = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Handles taps on the player controls. Play, pause and stop act only once the service is
     * connected. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the local cursor, or show an error when there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int buttonId = v.getId();

        if (buttonId == R.id.play)
        {
            if (audioService != null)
            {
                // The service receives this list before the intent, so TRACK_INDEX points into the
                // same list; with no playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                // Player type 3 is set on the service and also sent as the PLAYER_TYPE extra, the
                // same value every play path in this class uses.
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int index =
                    playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (buttonId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (buttonId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (buttonId == R.id.prev)
        {
            // isPlaylistPlaying is only true with a non-null service, so the service calls in this
            // branch run with it connected.
            if (this.isPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Only the local cursor moves here; notifying the adapter redraws the rows so they
                // reflect the new current index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }

        else if (buttonId == R.id.next)
        {
            if (this.isPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }

        else if (buttonId == R.id.indicator_shuffle)
        {
            // Flips between the two modes; setShuffleMode updates both lists, stores the choice
            // and shows the toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        else if (buttonId == R.id.indicator_repeat)
        {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            RepeatMode repeatState = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

            switch (repeatState)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Supplies audio_main as the screen layout; onCreate then swaps the controls stub inside it
     * for radio_controls.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with this activity and the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // do nothing
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75602_activity_title);
    }

    private static String getEventName()
    {
        // Builds the event name from the activity type: "Radio" lowercased is "radio", which gives
        // "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen and restores the track info and refresh state from a saved bundle. It then
     * picks where the playlist comes from: built at once from resources, or requested from
     * Radio75602_PlaylistManager, whose answer arrives later as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers all of the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75602_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // Replaces the stub with radio_controls; passing NO_ID as the inflated id lets the
            // inflated view keep the id from its own layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // find buttons, hook onClick handler

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter content changes do not change its own
        // size, which spares a full layout pass on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme index has not been read yet.
        if (themeIndex == -1)
            themeIndex = AppUtils.getAccentColor(this);

        // true when a track info dialog is shown or being fetched
        boolean restoringTrackInfo = false;

        // Restores the keys written by onSaveInstanceState; missing strings come back null and
        // missing booleans come back false.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState
                .getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was running, so the track info counts as being
            // restored.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status back on screen at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the autoplay request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list source is chosen now; when it is still loading or
        // expanding, its finished broadcast will supply the list instead.
        if (!Radio75602_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio75602_track_types, R.array.Radio75602_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // A saved list up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) is
                // passed as the limit when no track info is shown or being restored; otherwise 0
                // is passed as the maximum age.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                    DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expanding is built here from the track arrays and shown at
                // once, with the shuffle mode from the preferences and repeat off.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.path = "Radio75602/radio_playlist_401260_432666_75602";

                Playlist.PlaylistExpander resourceExpander = expander
                    .fromResources(this, R.array.Radio75602_track_files,
                        R.array.Radio75602_track_titles,
                        R.array.Radio75602_track_descriptions,
                        R.array.Radio75602_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // On recreation the saved bundle has already restored these flags; only a fresh start
            // works them out from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio75602_track_types,
                        R.array.Radio75602_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh animation, or defers it until the menu exists, while an expand is
            // still running.
            if (Radio75602_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys act on the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winman = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();

        if (display != null)
            this.displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback and cache services and registers the receivers; each step is guarded, so
     * a repeated onStart without an onStop in between does no double work.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not yet running.
            Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes the result of bindService, which is false when the binding could not be
        // requested, so the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            // Covers state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver drops all of them unless the service holds this playlist.
            IntentFilter audioFilter =
                new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Listens for the outcome of the load, save and expand requests sent to
            // Radio75602_PlaylistManager.
            IntentFilter filter = new IntentFilter(
                "com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Does nothing until audioService is set; on a first start the playback connection calls
        // it again once it connects.
        updatePlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        // Saves scroll and playback position on every pause, so refreshList can scroll back later.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        // Coming back from stopped with an expandable list, the manager status decides the reload:
        // EXPANDED expands from resources again and SAVED loads the stored list with a one-day
        // limit, while any other status leaves the list as it is.
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                Radio75602_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();

            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view, or records the request in progressWhenReady when
        // the menu is not built yet.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view and drops any deferred request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    private void savePlaybackState()
    {
        // Writes listIndex, playerState and currentTrack to this activity's own preferences;
        // commit writes them synchronously before returning.
        if (layoutManager == null)
            return;

        int firstVisibleItem =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is completely visible, for example with an empty list, so 0 is stored
        // instead.
        if (firstVisibleItem == -1)
            firstVisibleItem = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        // Tears down in roughly the reverse order of onStart: saves the list, stops the cache
        // sync, unbinds both services, unregisters the receivers and forgets the views that are
        // looked up lazily.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio75602_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled before the cache unbinds, since the task reads audioCacheService and the
        // player from the activity on its background thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again; audioService itself keeps
            // its value until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes setTrackTitle and the state receiver look the views up again next
        // time.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores everything onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the dialog's scroll view only while the dialog shows;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null)
            {
                trackInfoScrollY = child.getScrollY();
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any track info fetch and drops the pending item and the service reference before
        // the base class is destroyed.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from radio_list_options_menu, then trims it: share is pinned or removed
        // according to shareEnabled, and refresh stays only when needRefresh is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            // Held so that starting and stopping the refresh animation can reach it; a request
            // made before this point is replayed through progressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
        // pendingPermissionTrack holds the playlist position, so a grant applies the sound to that
        // track. The pending pair is always cleared at the end.
        switch (requestCode)
        {
            case 1: // storage permission for a ringtone
            {
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: // storage permission for a notification sound
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: // storage permission for an alarm sound
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 marks the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the stored sound flow
        // continues with its type and position; otherwise the stored pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
                    setSoundWithPermission(pendingRequestCode, pendingPermissionTrack);
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for a row. Each entry's group id picks its action in
        // onContextItemSelected and its item id carries the row index: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. An invalid index or no playlist gives no entries at all.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on devices that have a phone radio.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info from the trackInfo fields; dialog 3 is the indeterminate
        // progress shown while a fetch runs.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3:
            {
                // Cancelling it cancels the running task and removes dialog 3, so the next
                // showDialog(3) creates a fresh dialog; with no task, cancelling only closes it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each show. For dialog 2 it copies the stored strings into the views; for
        // dialog 3 it starts the fetch for pendingItem, so calling showDialog(3) alone is enough
        // to begin one.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    String title = null;

                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;

                    if (title == null)
                        title = getString(R.string.track_has_no_title);

                    titleView.setText(title);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, shoutcast and description) shows its heading,
                // line and text only for a non-empty string, and is hidden with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Posting waits until the view has been laid out, so the saved scroll
                            // position applies to real content.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            // Picks the fetcher by item kind: live streams query the stream, assets read the
            // bundled file, and anything else is fetched remotely.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;

                if (item.type.isLiveStream())
                {
                    // A URL equal to lastBadHtml is not queried again; the dialog opens with an
                    // empty result instead.
                    if (this.isNewBadHtml(item.uri))
                    {
                        this.pendingItem = item;

                        Radio75602TrackInfoResultListener callback = new Radio75602TrackInfoResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else
                        this.showTrackInfo(item, LoadResult.empty());
                }
                else
                {
                    this.pendingItem = item;
                    Radio75602ShowTrackInfoCallback callback = new Radio75602ShowTrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        try
                        {
                            // Asset paths are taken relative to the playlist folder when one is
                            // set: folder music and uri a.mp3 open music/a.mp3.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // blank track info for the item is posted instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                                this.handler.post(new Radio75602ShowBlankTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (this.handler != null)
            {
                // Without a pending item, an error runnable is posted instead.
                this.handler.post(new Radio75602TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar menu items. Anything not marked handled, including both shuffle items,
        // goes to the base class, and its answer is returned.
        boolean handled = false;

        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves scroll and playback state, then asks the manager to expand the list from
                // resources again.
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat items apply only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                repeatMode = RepeatMode.ALL_TRACKS;

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                repeatMode = RepeatMode.OFF;

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = RepeatMode.ONE_TRACK;

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Share text comes from the service when it has a track, otherwise from this
                // list's current item, and otherwise names the app.
                String listening = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The now-playing text is used unless it is empty or equals no_track. A
                    // shareable uri of the current item is added after a space, so title T with
                    // uri U gives the listening_to text for T, then a space, then U.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (listening.length() > 0)
                            listening += " ";
                        listening += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listening = describeTrack(playlist.getCurrentItem());
                }

                // With nothing found, the text names the app instead.
                if (listening.length() == 0)
                    listening = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item)
                ? true
                : false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Runs the action of a long-press entry: the group id picks the action and the item id is
        // the playlist position, while id -1 belongs to the base class.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The progress dialog starts the fetch for this item in onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 1: // ringtone
            {
                if (ringtoneAllowed)
                {
                    // With settings writable, the storage permission step follows at once;
                    // otherwise the user is first asked to allow writing settings, and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            }

            case 2: // notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            }

            case 3: // alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            }

            case 4: // share
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    int messageId = 0;

                    if (playlist != null)
                    {
                        AudioItem audioTrack = playlist.getItem(position);

                        if (audioTrack != null)
                        {
                            // describeTrack builds the text for the selected row; the error cases
                            // only show a toast.
                            String description = describeTrack(audioTrack);

                            if (description.length() == 0)
                            {
                                String themeName =
                                    AppUtils.getAppName(this, themeIndex);
                                description = getString(R.string.listening_to, themeName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            messageId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        messageId = R.string.error_no_playlist;

                    if (messageId > 0)
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 11: // cache and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        // This PLAY intent is not sent now: wrapped in a PendingIntent, it goes to
                        // the cache service, which can fire it once the download is done.
                        Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                            position);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                        if (audioPlaylist != null)
                        {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                audioPlaylist.id);
                        }

                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio75602_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", audioTitle);

                        // A second PendingIntent lets whoever fires the play request reload
                        // Radio75602_playlist.json through the manager.
                        Intent manIntent =
                            Radio75602_PlaylistManager.createLoadIntent(this,
                                "Radio75602_playlist.json");
                        // With flags 0, an existing PendingIntent for an equal intent and the same
                        // request code would be returned with its old extras, so each
                        // PendingIntent here takes its own code from RequestCodes.next().
                        PendingIntent managerIntent =
                            PendingIntent.getService(this,
                                RequestCodes.next(), manIntent, 0);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                            managerIntent);
                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (autoPlayIntent == null)
                        {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise the request
                        // goes out as a DOWNLOAD intent with the same autoplay data.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);

                            this.startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            case 12: // cache without playing
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }

            case 13: // cancel caching
            {
                // Cancelling needs the bound service; without it nothing happens and the entry
                // still counts as handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 16: // pause
            {
                if (playlist != null && audioService != null)
                {
                    // Pause, stop and reset act on the service only when it is playing this
                    // playlist and the position is its current track.
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            }

            case 17: // stop
            {
                if (playlist != null && audioService != null)
                {
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            }

            case 18: // reset progress
            {
                if (playlist != null && audioService != null)
                {
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    boolean reset = false;

                    // The service's track goes back to its start, if current, and the saved progress is set
                    // to 0. The list is redrawn only when something was reset.
                    if (current)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(
                                playlist.getItemUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(
                            playlist.getItemUri(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case 19: // remove from cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Deletes through the bound service, or sends a DELETE intent when the
                        // service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Sound and share entries whose flag is false, or a share that built no intent, end up
        // here and still count as handled.
        return true;
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index is ignored; any other index starts that row.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updatePlaybackUi()
    {
        // Refreshes title, elapsed time and buttons from the service, but only while the service
        // holds this playlist.
        if (audioService == null)
            return;

        if (this.isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // The title is read from the service only when the view reference is null, as it
                // is after playTrack or onStop.
                if (this.trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                boolean playing = audioService.isPlaying();

                if (playing && currentTimeView != null)
                {
                    // Removing first keeps a single one-second chain running however often this is
                    // called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setCurrentTimeText("0:00");

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    // delayed updater for displaying track progress (elapsed time)
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar, when present, and the elapsed time from the service, then
        // schedules itself again in 1000 ms while the service plays, so the chain ends by itself
        // once playback stops.
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void playTrack(int index)
    {
        // Makes index current locally, then has the service play it; the item is read through the
        // adapter, and with no adapter, item or service nothing is sent.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
            adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // As in the other paths that hand the service this list, autostart is switched off
            // before the play request.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi set the title from the service
            // again.
            this.trackTitleView = null;

            // When not bound yet, the same intent is used to bind, and the connection callback
            // refreshes the screen.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup, so it is kept even when the view is not
        // found.
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a list that isSameAs ours, whether or not audio is running
        // right now.
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     *  Shows either the play or the pause button of the player controls
     */
    private void updatePlayButtons(boolean playing)
    {
        // The pause button shows only when playing and when the service holds this list; otherwise
        // the play button shows.
        playing = playing && this.isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    ///////////////////////////////////////////////////////////////////////////

    /**
     * Binds to the audio service and syncs its playlist with ours.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
           // Keeps the service, marks the binding live and refreshes the controls before the lists
           // are compared.
           ServiceBinder binder = (ServiceBinder)service;
           Radio75602.this.audioService =
               (AudioService)binder.serviceReference.get();
           Radio75602.this.serviceBound = true;
           Radio75602.this.updatePlaybackUi();

            // Paused on this list starts the elapsed time blinking at once.
            if (Radio75602.this.audioService != null &&
                Radio75602.this.isPlaylistPlaying() &&
                Radio75602.this.audioService.getState() ==
                    PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlistCopy = audioService.getPlaylist();

                // A non-empty service list that isSameAs ours replaces our object, so its current
                // index and state are used and the adapter is pointed at it. An empty or missing
                // service list receives ours instead, and a non-empty different list is left
                // alone.
                if (playlistCopy != null && playlistCopy.size() != 0)
                {
                    if (playlist.isSameAs(playlistCopy))
                    {
                        playlist = playlistCopy;
                        Radio75602.this.audioService.playerType = 3;
                        Radio75602.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistCopy);
                    }
                }
                else
                {
                    Radio75602.this.audioService.setPlaylist(playlist);
                    Radio75602.this.audioService.playerType = 3;
                    Radio75602.this.audioService.setAutoStart(false);
                }

                // A waiting autoplay runs here, once the service exists: the launch track first,
                // otherwise track 0 when autoPlayPending is set.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService and serviceBinding keep their values.
            Radio75602.this.serviceBound = false;
        }
    };


    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects audio_cache.dat, merges this activity's Radio75602_cache.dat into it, then
            // starts a sync of the list rows.
            ServiceBinder binder = (ServiceBinder)service;
            Radio75602.this.audioCacheService =
                (AudioCacheService)binder.serviceReference.get();
            Radio75602.this.cacheBound = true;
            Radio75602.this.audioCacheService.selectCacheFile("audio_cache.dat");
            // merge our activity-specific cache file
            Radio75602.this.audioCacheService.mergeCacheFile("Radio75602" + "_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            Radio75602.this.cacheSyncTask = new CacheSyncTask();
            Radio75602.this.cacheSyncTask.activity = Radio75602.this;
            Radio75602.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the cache listener; audioCacheService keeps its value
            // until onStop.
            Radio75602.this.cacheBound = false;
            Radio75602.this.cacheListener = null;
        }
    };

    /**
     * Each run swaps the elapsed time between visible and invisible. It is started on Paused and
     * stopped on Preparing, Stopped and Playing, each time followed by making the text visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles broadcasts from the audio service and returns at once unless the service holds
         * this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Radio75602.this.isPlaylistPlaying())
                return;

            String message;

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
            {
                message =
                    intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant. Each case sets title, buttons,
                // blinking and progress to match, and every state change ends with the rows
                // redrawn when an adapter exists.
                switch (PlaybackState.valueOf(message))
                {
                    case Preparing:
                    {
                        if (Radio75602.this.audioService != null)
                            Radio75602.this.setTrackTitle(Radio75602.this.audioService.getNowPlayingText());
                        Radio75602.this.updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Radio75602.this.updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already reads no_track.
                        if (Radio75602.this.statusText != null &&
                            !Radio75602.this.statusText.equals(getString(R.string.no_track)))
                        {
                            Radio75602.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        Radio75602.this.updatePlaybackUi();
                        Radio75602.this.updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        Radio75602.this.updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Radio75602.this.seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing; the seek bar moves
                    // only when it was found earlier.
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                message =
                    intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the title is something other than no_track blanks it: with Song
                // shown, the service Stopped and new text Next, the title becomes empty.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (Radio75602.this.audioService != null &&
                    Radio75602.this.audioService.getState() == PlaybackState.Stopped &&
                    Radio75602.this.statusText != null &&
                    !Radio75602.this.statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                Radio75602.this.setTrackTitle(message);
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
            {
                message =
                    intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                // Error text replaces the title; a missing message leaves the title as it is.
                if (message != null)
                    Radio75602.this.setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to Radio75602_PlaylistManager broadcasts; a finished load or expand takes its
            // list from getSharedPlaylist.
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before our playlist is replaced, so it asks whether the service had no
                // list or held the one this screen showed until now.
                boolean copyAudioPlaylist = Radio75602.this.audioService != null &&
                    (Radio75602.this.audioService.getPlaylist() == null ||
                    Radio75602.this.audioService.getPlaylist().isSameAs(Radio75602.this.playlist));
                // New lists always get repeat OFF and the shuffle mode stored in the preferences.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio75602.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio75602_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null)
                {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs while the playlist field still holds the old list;
                    // after that the new list is adopted, shown and saved.
                    syncServicePlaylist(loadedPlaylist);
                    Radio75602.this.playlist = loadedPlaylist;

                    refreshList();
                    savePlaylist();

                    if (copyAudioPlaylist)
                    {
                        Radio75602.this.audioService.setPlaylist(
                            Radio75602.this.playlist);
                        Radio75602.this.audioService.playerType = 3;
                    }

                    Radio75602.this.updatePlaybackUi();

                    if (Radio75602.this.audioService != null &&
                        Radio75602.this.isPlaylistPlaying() &&
                        Radio75602.this.audioService.getState() ==
                            PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // With no usable saved list, the list is expanded from resources instead.
                loadPlaylistFromResources();
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                boolean copyAudioPlaylist = Radio75602.this.audioService != null &&
                    (Radio75602.this.audioService.getPlaylist() == null ||
                    Radio75602.this.audioService.getPlaylist().isSameAs(Radio75602.this.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio75602.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio75602_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null)
                {
                    // Here the field is set first, so syncServicePlaylist compares against the
                    // expanded list.
                    Radio75602.this.playlist = expandedPlaylist;
                    Radio75602.this.playlist.repeatMode = repeatMode;
                    Radio75602.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio75602.this.playlist);

                    refreshList();

                    if (copyAudioPlaylist)
                    {
                        Radio75602.this.audioService.setPlaylist(Radio75602.this.playlist);
                        Radio75602.this.audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // Only an expanding error stops the refresh animation; load and save errors
                    // change nothing.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist, cache service and player through
     * its activity field. For each row with a cache entry, it checks the entry against the file on
     * disk and against what the player is doing, and it returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio75602 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;
            // Each field is read once into a local, so the loop works on one set of objects even
            // if the activity swaps a field meanwhile.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;

            if (playlist != null && cache != null)
            {
                // Network state is sampled once for the whole pass.
                boolean hasNetwork = NetworkState.isConnected();
                CacheItem.CacheState cacheState;

                if (player != null)
                {
                    // The player's current item only counts when the player is playing this list;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean currentlyPlaying = playlist.isSameAs(
                        player.getPlaylist());
                    AudioItem playingItem = currentlyPlaying ?
                        player.getCurrentItem() : AudioItem.empty();
                    int listCount = playlist.size();

                    for (int index = 0; index < listCount; index++)
                    {
                        // Checked at every row, so the cancel in onStop ends the pass early; rows
                        // already handled keep their updates.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playingItem);

                            if (cache.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                    cache.getItem(uri);

                                // Flagged entries lose their flag when the file is gone.
                                // Downloaded entries are flagged when the file exists and
                                // otherwise reset to NONE.
                                if (cacheItem.cached)
                                {
                                    boolean exists = cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(cache.getItemPath(cacheItem.fileName))).exists();
                                    if (!exists)
                                    {
                                        cache.setItemFlag(
                                            uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(cache.getItemPath(cacheItem.fileName))).exists();
                                    if (exists)
                                        cache.setItemFlag(uri, true);
                                    else
                                        cache.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued entries start downloading again when the network is up
                                // and the item can be cached.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cache.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentlyPlaying || !isCurrentItem))
                                {
                                    cache.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while audio runs, or
                            // PAUSED while paused; this runs even when the row had no cache entry
                            // yet.
                            if (currentlyPlaying && isCurrentItem)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                        cache.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    else
                                        cache.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the file checks run.
                    int listCount = playlist.size();

                    for (int index = 0; index < listCount; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cache.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                    cache.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean exists = cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(cache.getItemPath(cacheItem.fileName))).exists();
                                    if (!exists)
                                    {
                                        cache.setItemFlag(
                                            uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(cache.getItemPath(cacheItem.fileName))).exists();
                                    if (exists)
                                        cache.setItemFlag(uri, true);
                                    else
                                        cache.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = ((Boolean) result).booleanValue();

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
            // nothing to do
        }
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the list itself is handed over through
        // setSharedPlaylist before the service starts, and the answer arrives as PLAYLIST_SAVED or
        // ERROR.
        Intent i = new Intent("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.action.SAVE", null,
            this, Radio75602_PlaylistManager.class);
        String filename = "Radio75602" + "_playlist.json";
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        Radio75602_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load Radio75602_playlist.json, passing maxAgeMillis as
        // MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.action.LOAD", null,
            this, Radio75602_PlaylistManager.class);
        String filename = "Radio75602" + "_playlist.json";
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(i);
    }

    private void loadPlaylistFromResources()
    {
        // Shares an expander-built list with the manager, sends the four track array ids and asks
        // for a save after expanding. The result comes back as PLAYLIST_EXPANDED. It also starts
        // the refresh animation, which the expanded broadcast or an expanding error stops.
        Intent i = new Intent("com.zaldedex.Classic.Country.Music.Radio75602.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio75602_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio75602/radio_playlist_401260_432666_75602";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75602_PlaylistManager.setSharedPlaylist(expander.build());
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio75602_track_files);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio75602_track_titles);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio75602_track_descriptions);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio75602_track_types);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
            "Radio75602_playlist.json");
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    // hands a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist load)
    {
        // Nothing happens without a service or without a list.
        if (audioService == null || load == null)
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
        {
            Playlist.ensureInitialized();

            // When the service's list does not match the list this screen holds, the new list goes
            // to the service only if it isSameAs the service's list, and it then takes over the
            // service's current track.
            if (!audioServicePlaylist.matches(playlist))
            {
                if (!audioServicePlaylist.isSameAs(load))
                    return;

                int playingIndex = audioServicePlaylist.getCurrentIndex();

                // The service's index is trusted only if its item there is still the one being
                // played; otherwise the played item is looked up in the new list, first by item
                // and then by uri. Example: index 4 no longer holds the played item, which sits at
                // 6 in the new list, so the new list's current index becomes 6.
                if (playingIndex == -1 ||
                    !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    playingIndex = -1;

                    if (currentItem != null)
                    {
                        playingIndex = load.indexOf(currentItem);
                        if (playingIndex == -1)
                        {
                            playingIndex = load.indexOfUri(currentItem.uri);
                        }
                    }
                }

                // An index that was not found stays -1, fails isValidIndex and leaves the new
                // list's own index in place.
                if (load.isValidIndex(playingIndex))
                {
                    load.setCurrentIndex(playingIndex);
                }
            }

            // The service's playback state is copied onto the new list whenever the service had a
            // list.
            load.playerState = audioService.getState();
        }

        audioService.setPlaylist(load);
        audioService.playerType = 3;
    }

    // true if the URL is not the last one whose HTML could not be parsed
    private boolean isNewBadHtml(String url)
    {
        // A null URL counts as not new.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Clears the fetch state at once, then on the handler closes the progress dialog, fills
        // the track info fields from the item and the stream result, and opens dialog 2.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio75602.this.removeDialog(3);
                    String shoutcastInfo;

                    // With a real result, the stream title goes below a blank line: item title
                    // Station and stream title Song give Station, two line separators, then Song.
                    // The shoutcast text lists status, current and unique listeners, peak, maximum
                    // and bitrate on separate lines.
                    if (result != null && result != LoadResult.empty())
                    {
                        String newline =
                            System.getProperty("line.separator");

                        String description;
                        String resultDescription = result.getStreamTitle();

                        if (resultDescription.length() > 0)
                            description = item.title + newline + newline +
                                result.getStreamTitle();
                        else
                            description = item.title;

                        Radio75602.this.trackInfoTitle = description;

                        String statusString = Radio75602.this.getString(
                            result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo =
                            statusString + newline +
                            Radio75602.this.getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline +
                            Radio75602.this.getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners) + newline +
                            Radio75602.this.getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners) + newline +
                            Radio75602.this.getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else
                    {
                        Radio75602.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    Radio75602.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream results carry no artist, album or year, so those sections are hidden
                    // in the dialog.
                    Radio75602.this.trackInfoArtist = "";
                    Radio75602.this.trackInfoAlbum = "";
                    Radio75602.this.trackInfoYear = "";
                    Radio75602.this.trackInfoDescription = item.description;

                    // The scroll position starts at the top for each new result.
                    Radio75602.this.trackInfoScrollY = 0;
                    Radio75602.this.showingTrackInfo = true;
                    Radio75602.this.showDialog(2);
                    Radio75602.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void refreshList()
    {
        // Creates the adapter once and afterwards only swaps its playlist, scrolls back to the
        // saved listIndex, then runs any waiting autoplay.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75602));
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist == null || audioService == null)
            return;

        // Example: with autoPlayTrack 2 and the service paused on another list, track 2 plays;
        // paused on this same list, nothing plays. Either way the request is dropped.
        if (autoPlayTrack >= 0)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameSaved = playlist.isSameAs(servicePlaylist);

            // Autoplay happens only while the service is stopped, or paused on a different
            // playlist, so ongoing playback of this list is not restarted.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameSaved))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else
        {
            if (!autoPlayPending)
                return;

            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameSaved = playlist.isSameAs(servicePlaylist);

            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameSaved))
            {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone-capable device; only PHONE_TYPE_NONE means
        // no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyToolbarColors(int textColor)
    {
        // textColor -1 asks for the toolbar theme's text color, and with no toolbar theme the
        // current color stays as it was. The accent is the theme's tint of that color, and the
        // color is applied to the play, pause and stop icons and to the title and time texts.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);

            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.currentColor = textColor;
            }
        }
        else
            this.currentColor = textColor;

        this.accentColor = this.currentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId),
                this.currentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.currentColor,
                PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.currentColor,
                PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(this.currentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.currentColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(this.currentColor,
                PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color, which leaves the controls background untouched; the text color
        // is applied either way.
        if (swatchColor != -1)
        {
            this.baseColor = swatchColor;
            LinearLayout controls = (LinearLayout)
                findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.baseColor);
        }

        applyToolbarColors(textColor);
    }

    private SharedPreferences getAppPreferences()
    {
        // A shared file under a fixed name, separate from the per-activity preferences that
        // savePlaybackState writes.
        return getSharedPreferences(
            "com.zaldedex.Classic.Country.Music.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps in the app preferences, SEQUENTIAL until one is
     * set.
     */
    private ShuffleMode getPlaylistMode()
    {
        // Reads PLAYLIST_MODE back as an enum constant name.
        ShuffleMode mode = ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
            ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Sets the mode on our list and on the service's list, which may be the same object, then
        // stores it; a null message, as the menu passes, shows no toast.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Sets the service through setRepeatMode and our list through its field, then stores
        // REPEAT_MODE; newly loaded lists in this class still start with RepeatMode.OFF.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private String describeTrack(AudioItem audioItem)
    {
        // Builds the listening_to text for one item. Title T with album A and year Y gives T (A,
        // Y); with only artist R it gives T (R); with no title the uri alone is used. A shareable
        // uri is added after a space.
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() <= 0)
            {
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                    description = audioItem.uri;
            }
            else
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                            description += ", " + artist;

                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                    description = title;

                if (audioItem.hasShareableUri())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    private void setAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string mounted, so this runs only while external
        // storage is mounted with read and write access.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live streams cannot become sounds, and a ringtone needs telephony; either
                    // case only shows a toast.
                    if (item.type.isLiveStream())
                    {
                        String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent ringIntent = new Intent
                            (this, SetRingtoneService.class);
                        ringIntent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                        ringIntent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringIntent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(ringIntent);
                    }
                }
                else
                {
                    int messageId =
                        R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int stringId = 0;

        // Any type other than ringtone, notification or alarm throws IllegalArgumentException; the
        // callers here pass only those three.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    private boolean canWriteSettings()
    {
        // Writing system settings needs a user grant from Android 6.0 (API 23) on; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Stores the sound type and position, then asks in a dialog. OK opens the system screen
        // for this package with request code 50, and onActivityResult resumes from the stored
        // pair; the negative button or a cancel clears it.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void setSoundWithPermission(int requestCode, int position)
    {
        // Stores the pair, then checks the storage permission. When it is missing, a rationale
        // dialog asks first or the system request goes out directly, with the sound type as
        // request code so onRequestPermissionsResult knows which sound to set. When it is already
        // granted, the sound is set now and the pair cleared.
        boolean permissionCheck = true;

        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission
            (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            permissionCheck = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored code, which equals the requestCode argument.
                                ActivityCompat.requestPermissions(Radio75602.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }

        if (permissionCheck)
        {
            switch (pendingRequestCode)
            {
                case 1:
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused with its text replaced, so quick successive messages replace each
        // other instead of queueing.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    static CacheListener clearCacheListener(Radio75602 radio)
    {
        // Clears the cache listener and returns null, the value assigned.
        radio.cacheListener = null;
        return null;
    }

    static void setTrackInfo(Radio75602 radio, AudioItem item, LoadResult result)
    {
        // Fills the track info fields exactly as showTrackInfo does, but opens no dialog and
        // leaves scroll and flags untouched.
        String shoutcastInfo;

        if (result != null && result != LoadResult.empty())
        {
            String newline = System.getProperty("line.separator");
            radio.trackInfoTitle = result.getStreamTitle().length() > 0 ?
                item.title + newline + newline + result.getStreamTitle() : item.title;
            shoutcastInfo =
                radio.getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                radio.getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newline +
                radio.getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + newline +
                radio.getString(R.string.metadata_max_listeners,
                    result.maxListeners) + newline +
                radio.getString(R.string.metadata_bitrate,
                    result.bitrate);
        }
        else
        {
            radio.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        radio.trackInfoShoutcast = shoutcastInfo;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    static boolean access$2600()
    {
        // Returns the constant false and reads no state.
        return false;
    }

    static boolean isCachedFilePresent(Radio75602 radio, String path)
    {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for it.
        return radio.audioCacheService != null && path != null && path.length() > 0 &&
            new File(radio.audioCacheService.getItemPath(path)).exists();
    }

    static String formatTime(int position)
    {
        // Forwards to TimeFormatter.format.
        return TimeFormatter.format(position);
    }

    static void showTrackInfo(Radio75602 radio, AudioItem item, LoadResult result)
    {
        // Static entry point that forwards to the private instance method.
        radio.showTrackInfo(item, result);
    }

    static void setPlaylistOnService(Radio75602 radio, Playlist playlist)
    {
        // Static entry point for syncServicePlaylist.
        radio.syncServicePlaylist(playlist);
    }

    static boolean access$3400()
    {
        // Returns the constant true.
        return true;
    }

    static boolean access$3800()
    {
        // Returns the constant true.
        return true;
    }

    static boolean access$4200()
    {
        // Returns the constant false.
        return false;
    }

    static int clearPendingPermissionType(Radio75602 radio)
    {
        // Clears the pending sound type and returns -1, the value assigned;
        // clearPendingPermissionTrack does the same for the position.
        radio.pendingRequestCode = -1;
        return -1;
    }

    static RepeatMode access$4500()
    {
        // Returns RepeatMode.OFF.
        return RepeatMode.OFF;
    }

    static int clearPendingPermissionTrack(Radio75602 radio)
    {
        radio.pendingPermissionTrack = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Radio75602 radio)
    {
        // Puts the track info scroll back to 0 and returns it.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75602 radio)
    {
        // Drops the pending track info item and returns null.
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75602 radio)
    {
        // Drops the track info task reference without cancelling it, and returns null.
        radio.trackInfoTask = null;
        return null;
    }

    static void stopBlinking(Radio75602 radio)
    {
        // Stops the blinker and makes the elapsed time visible again, as the Preparing, Stopped
        // and Playing handlers do.
        if (radio.blinker != null && radio.currentTimeView != null)
        {
            radio.blinker.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetProgress(Radio75602 radio)
    {
        // Sets the seek bar, looked up if needed, to 0 and the time text to 0:00, as the Stopped
        // handler does.
        if (radio.seekBar == null)
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        if (radio.seekBar != null)
            radio.seekBar.setProgress(0);
        radio.setCurrentTimeText("0:00");
    }

    static void startBlinking(Radio75602 radio)
    {
        // Starts blinking, as the Paused handler does.
        if (radio.blinker != null)
            radio.blinker.start();
    }

    static int clearAutoPlayTrack(Radio75602 radio)
    {
        // Clears the autoplay track and returns -1, the value assigned.
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio75602 radio)
    {
        // Clears the pending autoplay flag and returns false.
        radio.autoPlayPending = false;
        return false;
    }
}
