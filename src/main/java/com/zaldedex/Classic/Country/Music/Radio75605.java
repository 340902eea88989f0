/*
 * Runs a radio-style audio screen. It gets a playlist of stations, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, while a bound AudioCacheService keeps per-item download
 * records. onCreate either builds the playlist directly from resource arrays or, for an expandable
 * list, starts Radio75605_PlaylistManager to load, expand or save it; the results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them. Player broadcasts update the play/pause
 * buttons, title and elapsed time, but only while the service holds this screen's list. A per-row
 * context menu offers track info (fetched by background tasks and shown in numbered managed
 * dialogs), ringtone, notification and alarm sounds behind a write-settings and storage permission
 * flow, and sharing.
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

public class Radio75605 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it
     * whether the parent screen under the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * The one file name passed to the playlist manager for load, save and expand requests, so all
     * three act on the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio75605_playlist.json";
    /**
     * Merged into the cache service's selected cache file each time the cache connection comes up.
     */
    private final static String CACHE_FILENAME = "Radio75605_cache.dat";

	/**
	 * Handed to setVolumeControlStream in onCreate, so the hardware volume keys change the music
	 * stream while this screen has focus.
	 */
	private static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_MUSIC;

    /**
     * Request codes for the storage permission request and values for the pending request type;
     * onRequestPermissionsResult maps each back to the matching RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and
     * resumes the pending sound request when the grant is now present.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils once, and it is passed along when
     * building the app-name fallback for share text.
     */
    int accentColor = -1;
    /**
     * Text for the rows of track-info dialog 2. They are filled by updateTrackInfo for streams or
     * by the file-info callback, saved in onSaveInstanceState and read back in onCreate so the
     * dialog content survives recreation. A null or empty value hides its whole row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null while a fetch is outstanding, is saved
     * across recreation (which then forces a fresh playlist load), and is cleared when results
     * arrive, when the asset cannot be opened, or when the progress dialog is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Last response text the stream info task reported with error code -1 or -3; isNewBadHtml
     * compares a stream URI against it. Being volatile, a write from the task callback is visible
     * to later reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * Refresh action item, non-null only when the options menu was built with refreshNeeded true;
     * the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows. It may be replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
     * and reset to -1 by refreshList or by the player connection, whichever finds both a list and
     * a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once both the list and the service are available; onCreate resets
     * it to false.
     */
    private boolean autoPlayOnConnect;
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist the manager must expand; such playlists
     * are loaded, saved and refreshed through the manager service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True while the info dialog is up. It survives recreation, and on restore it makes onCreate
     * load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied by
     * onPrepareDialog after layout; new info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The sound request held while permissions are asked for: the type is one of the PERMISSION_
     * codes and the value a playlist index. Both are -1 when nothing is pending, and every dialog
     * outcome or permission result resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;

    /**
     * Set from the binder when the player connection comes up and cleared only in onDestroy, so
     * the reference outlives the binding between onStop and the next onStart.
     */
    private AudioService audioService;
    /**
     * Set on cache connection and cleared in onStop; code paths that find it null fall back to
     * starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True while the cache binding is accepted; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Default tint for the control bar until applyToolbarTheme sets one from the theme or a
     * swatch.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarIconTint = 0xdfffffff;
    /**
     * Last text shown in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * audioBound is true while the player connection is up; bindRequested stops onStart from
     * binding again while a bind is still connecting. onStop resets both.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private CacheListener cacheListener;
    /**
     * The running cache sync, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Feature switches for the row context menu: the three sound options start off and sharing
     * starts on, and no code in this class assigns them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Decides whether the options menu keeps the share action, shown always on the bar with its
     * icon.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Current phase of the paused-time blink, flipped by each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Looked up lazily when the player reports Stopped and cleared in onStop; the progress loop
     * and position broadcasts update it only when it is set.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * move dialog work and toasts onto that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		// The same string resource as the toolbar title, reported as the screen name to analytics.
		return getString(R.string.Radio75605_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Brings the control bar up to date, but only when the service is bound and holds this
     * screen's list. With a track it shows the elapsed time and, if the title view hasn't been
     * looked up yet, the now-playing text; with no track it shows 0:00. While playing it schedules
     * progressUpdater one second out, then sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isOurPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // trackTitleView is null before the first setTrackTitle and after playTrack or onStop
            // clear it, so the title is rewritten only then.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int rawPosition = audioService.getPosition();
            // A position of -1 means the player has none, shown as 0:00.
            String positionString = rawPosition != -1 ? TimeFormatter.format(rawPosition) : "0:00";
            setCurrentTimeText(positionString);

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing any queued update first keeps repeated calls from running several
                // one-second loops at once.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Builds share text for an item. Without a title it uses the URI alone; with one it appends
     * whichever of album, artist and year are non-empty, comma-separated in parentheses, then the
     * URI when hasShareableUri is true. The result is always wrapped in the listening_to format
     * string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;

            // An empty title falls back to the URI; an item with neither leaves the result empty,
            // and a null item does too.
            if (title == null || title.length() <= 0) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For title "Song", no album, artist "Band" and year "1990" the branches below
                // produce "Song (Band, 1990)"; with only a year it would be "Song (1990)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URI goes after the parenthesised details, separated by one space.
                if (item.hasShareableUri()) {
                    // if we have a title, append a space, otherwise
                    // just add the station name
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                result = title;
            }
        }

        // The format string receives result even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the sound request, then checks WRITE_EXTERNAL_STORAGE. If granted it applies the
     * sound at once and clears the pending pair. If not, it asks for the permission, first through
     * a rationale dialog when the platform says one should be shown; the answer arrives in
     * onRequestPermissionsResult with the request type as the request code.
     */
    private void setRingtoneWithPermission(int requestType, int value) {
        // Stored before anything else because the dialog listeners and the permission result read
        // these fields, not the method's arguments.
        pendingRequestType = requestType;
        pendingRequestValue = value;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: OK requests the permission with the stored type, while Cancel, any
            // other button or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio75605.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                });
            }
            else {
                // No rationale needed: the system dialog is shown straight away with requestType
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // requestType is one of the three PERMISSION_ codes; any other value applies nothing
            // but still clears the pending pair.
            switch (requestType) {
                case PERMISSION_RINGTONE:
                    setRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Sets up views and restores saved state, then gets a playlist one of three ways. If the
     * manager is busy loading or expanding, it waits for the manager's broadcast. If the arrays
     * describe an expandable list, it asks the manager to load the stored copy. Otherwise it
     * builds the playlist directly from resources and shows it. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio75605.this);

        setToolbarTitle(R.string.Radio75605_activity_title);
        // Inflates the radio control layout into the music_controls stub; with View.NO_ID the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and kept, and this activity handles its clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio75605.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio75605.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio75605.this);
        }

        listView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring on updates.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio75605.this);
        listView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(Radio75605.this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must stay identical to the ones used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was under way, which later shortens the
            // playlist load age to zero.
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title at once so the control bar isn't blank before the player reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play index, so rotating the screen does not restart
        // playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;
        // The manager is idle, so this screen decides how to get its playlist.
        if (!Radio75605_PlaylistManager.isLoadingOrExpanding(Radio75605.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75605_track_types, R.array.Radio75605_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A stored playlist up to one day old is acceptable; when track info was showing
                // or being fetched the limit passed is 0 ms instead.
                long cacheFileMaxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    cacheFileMaxAge = 0L;
                }

                loadPlaylist(cacheFileMaxAge);
            }
            else {
                // Non-expandable lists are built in place from the four resource arrays, with
                // automatic expansion, the stored shuffle mode and repeat off, then bound to the
                // list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio75605.this);
                builder.path = "Radio75605/radio_playlist_401260_432666_75605";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio75605_track_files, R.array.Radio75605_track_titles, R.array.Radio75605_track_descriptions, R.array.Radio75605_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode mode = currentPlaylistMode();
                expander.shuffleMode = mode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is already busy, the flags are computed here
            // because no saved state supplies them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75605_track_types, R.array.Radio75605_track_files);
            }

            // An expand already running shows the refresh spinner; a load does not.
            if (Radio75605_PlaylistManager.isExpanding(Radio75605.this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(VOLUME_CONTROL_STREAM);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the tint from the toolbar theme instead of a swatch
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Hands the item at position to SetRingtoneService, together with the playlist folder and the
     * RingtoneManager type. Each precondition that fails ends with a long toast instead: external
     * storage must be mounted, the playlist and the item must exist, the item must not be a live
     * stream, and a phone ringtone needs telephony.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and reaches the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();

                    // A live stream has no file to copy, so every sound type is refused for it
                    // with the type's display name in the message.
                    if (isLiveStream) {
                        String typeString = ringtoneTypeName(type);

                        Toast
                            .makeText(
                                Radio75605.this,
                                getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        boolean telephony = hasTelephony();

                        // Notification and alarm sounds skip the telephony check; only the phone
                        // ringtone needs a phone radio.
                        if (telephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio75605.this, SetRingtoneService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(Radio75605.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio75605.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio75605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The unmounted-storage message names the requested sound type through
            // ringtoneTypeName.
            String typeString = ringtoneTypeName(type);
            String promptText = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(Radio75605.this, promptText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Radio75605.this);
        dialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist file if it is younger than
     * maxAgeMilliSecs; the outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.LOAD", null, Radio75605.this, Radio75605_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    // The shuffle mode that setPlaylistMode keeps in the preferences, SEQUENTIAL until one is set.
    private Playlist.ShuffleMode currentPlaylistMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlaylistPreferences().getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shuffle and repeat modes both live in this named preferences file, separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called with fetched stream info. It clears the fetch state, then on the handler's thread
     * removes the progress dialog, fills the dialog fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    updateTrackInfo(item, info);
                    showingTrackInfo = true;
                    trackInfoScrollY = 0;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With real info the title gets the current stream title
     * two line breaks below the item title, and the statistics row lists status, listeners, peak,
     * maximum and bitrate, one per line. Without info only the item title is set and the
     * statistics row is emptied, which hides it.
     */
    private void updateTrackInfo(AudioItem item, LoadResult info) {
        String separator = System.getProperty("line.separator");
        // The inequality compares identity, so only the exact object LoadResult.empty() returns is
        // taken as no info.
        if (info != null && info != LoadResult.empty()) {
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status counts as online.
            String onlineString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // The current and unique listener counts fill one format string together.
            String listenersString = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakString = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxString = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateString = getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = onlineString + separator + listenersString + separator + peakString + separator + maxString + separator + bitrateString;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Emptied on both paths, so the artist, album and year rows stay hidden for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives the service playlistArg while keeping the service's place in it. When the service's
     * list doesn't match this screen's but is the same list as playlistArg, the service's current
     * track index is carried over. When it is a different list altogether, nothing changes.
     * Otherwise playlistArg takes the service's player state and replaces the service's list; with
     * no service list it is set without that state.
     */
    private void applyPlaylistToService(Playlist playlistArg) {
        if (audioService != null && playlistArg != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist)) {
                    if (serviceList.isSameAs(playlistArg)) {
                        int serviceTrack = serviceList.getCurrentIndex();
                        // The service's stored index is trusted only if it is set and still points
                        // at the item the service has loaded.
                        if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
                            AudioItem itemOnService = audioService.getCurrentItem();
                            if (itemOnService != null) {
                                // Otherwise the loaded item is located in the new list, first by
                                // item comparison and then by URI.
                                serviceTrack = playlistArg.indexOf(itemOnService);
                                if (serviceTrack == -1) {
                                    serviceTrack = playlistArg.indexOfUri(itemOnService.uri);
                                }
                            } else {
                                serviceTrack = -1;
                            }
                        }

                        // An index not valid in the new list, including -1, leaves playlistArg's
                        // current index as it was.
                        if (playlistArg.isValidIndex(serviceTrack)) {
                            playlistArg.setCurrentIndex(serviceTrack);
                        }
                    } else {
                        return;
                    }
                }

                playlistArg.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlistArg);
            // The same player type value this class sets on every hand-off to the service.
            audioService.playerType = 3;
        }
    }

    /**
     * Shows playlist in the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row savePlaybackState stored. With a bound service it also
     * serves a pending auto-play: it starts the requested track, or track 0 for autoPlayOnConnect,
     * only when the player is stopped, or paused on a different list, so audio already running on
     * this list isn't restarted. The pending request is consumed either way.
     */
    private void refreshList() {
        if (listView != null) {
            if (listView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(Radio75605.this, Radio75605.this, Radio75605.this, playlist, R.layout.audio_list_row_radio75605);
                listView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Defaults to the top row when no position was saved.
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }

                    autoPlayOnConnect = false;
                }
            }
        }
    }

    /**
     * Coming back to a stopped screen with an expandable list: refreshes the ad, then follows the
     * manager's last status, re-expanding on EXPANDED and reloading with a one-day age limit on
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75605_PlaylistManager.getStatus(Radio75605.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Makes which the current index, then, if the adapter has an item there and the service is
     * bound, gives the service this playlist and sends it a play intent for that index. Without a
     * bound service only the index changes.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        // listView is set in onCreate before any click or connection can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(which);
        }
        else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio75605.this, audioService.getClass());
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", which);

                // Starting the service as well as binding keeps playback going after onStop
                // unbinds.
                startService(intent);

                // Clearing the cached view makes the next refreshPlaybackUi rewrite the title from
                // the service.
                trackTitleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    // Binds with the play intent when no binding is live; the connection callback
                    // then refreshes the bar.
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Reads the player type, binds the player and cache services, and registers the three local
     * receivers; each step is guarded so repeated starts don't bind or register twice. onStop
     * undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still connecting, for example
        // after playTrack has already asked.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, Radio75605.this, AudioService.class);

            // The start intent carries the same player type value the rest of the class uses.
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so onStop unbinds only a binding
            // that exists.
            cacheBound = bindService(new Intent(Radio75605.this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates at once in case the service is still referenced from an earlier start.
        refreshPlaybackUi();
    }

    /**
     * Looks the time view up on first use and keeps it; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services and unregisters every receiver. Cached view references
     * are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio75605_PlaylistManager.isSavingOrExpanding(Radio75605.this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the sync's background thread, whose loop checks isCancelled
        // per item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset together with audioBound so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Only the cache reference is dropped here; audioService stays set until onDestroy.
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
        // The manager's EXPANDED broadcast can no longer arrive once its receiver is gone, so the
        // spinner is stopped here.
        stopRefreshAnimation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to
     * shareVisible and refreshNeeded, and starts a refresh animation that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can reach the item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's list, stores it under
     * PLAYLIST_MODE so currentPlaylistMode and later builds pick it up, and shows toastText if
     * non-empty. commit writes synchronously, so a read right after sees the new mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Handles the toolbar actions; anything it doesn't fully handle goes on to the superclass. The
     * two shuffle items set the mode and still report unconsumed, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.ShuffleMode mode;
        boolean consumed;

        consumed = true;
        switch (id) {
            case R.id.refresh: {
                // Stores the scroll position, then re-expands the playlist through the manager,
                // which also starts the spinner.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.stop: {
                // Stop is sent as a started-service intent using the service's own stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio75605.this, audioService.getClass()));
                }
                break;
            }
            // Share text comes from the service when it has a track: the now-playing text unless
            // it is empty or equals no_track, plus the current item's URI when shareable. Without
            // a service track, the playlist's current item is described instead, and an empty
            // message falls back to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean shareUri = currentItem != null ? currentItem.hasShareableUri() : false;
                    if (shareUri) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }

                if (message.length() == 0) {
                    String appTitle = AppUtils.getAppName(Radio75605.this, accentColor);
                    message = getString(R.string.listening_to, appTitle);
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Radio75605.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }
            // Maps each repeat item to its mode; with no playlist the item is passed on to the
            // superclass.
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode;

                if(id == R.id.repeat_mode_off) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                else if(id == R.id.repeat_mode_single) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }

                if(playlist != null) {
                    setRepeatMode(repeatMode, null);
                }
                else {
                    consumed = false;
                }

                break;
            }
            default: {
                consumed = false;
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service first, then this playlist,
     * then the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a stop also cancels a start still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * this activity's private preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top is
            // stored.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info and refresh state that onCreate restores. The scroll offset is read
     * from the live dialog only while it is showing; otherwise TrackInfoScrollY is not written and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager service to write the playlist to PLAYLIST_FILENAME. The intent carries only
     * the file name; the playlist itself is handed over by setCurrentPlaylist before the service
     * is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.SAVE", null, Radio75605.this, Radio75605_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio75605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from an expander configured as in onCreate, then starts
     * the manager with the four resource array ids and the file name; SAVE_AFTER_EXPANDING asks it
     * to store the result. The spinner starts here and stops on PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75605_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio75605.this);
        expander.path = "Radio75605/radio_playlist_401260_432666_75605";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode mode = currentPlaylistMode();
        expander.shuffleMode = mode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75605_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75605_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75605_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75605_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75605_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Cancels any outstanding info fetch and drops the service reference before the activity is
     * torn down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * rgb -1 means no swatch color, so the control bar keeps its background; filteredRgb is passed
     * on, where -1 likewise falls back to the theme's tint.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int filteredRgb) {
        if(rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

        }

        applyToolbarTheme(filteredRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the row menu for index. The group id marks the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A valid index with no item still gets a generic header, but no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the playlist
     * index. Sound options pass the write-settings check, then the storage permission. Groups 11
     * to 13 and 16 to 19 drive downloads, pause, stop, position reset and cache deletion, groups
     * 14 and 15 play the row, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        Intent intent = null;
        int groupId;
        AudioItem audioItem = null;

        // An item id of -1 carries no row index, so it is the superclass's.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            groupId = item.getGroupId();
            if(groupId == 6) {
                if(playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if(contextItem != null) {
                        contextItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog for dialog 3, which reads this
                        // field.
                        pendingInfoItem = contextItem;
                        showDialog(3);
                    }
                }
            }
            else {
                switch(groupId) {
                    case 1: {
                        if(ringtoneAllowed) {
                            // From Android 6.0 writing system settings needs its own grant;
                            // without it the user is sent to the settings screen and the request
                            // resumes in onActivityResult.
                            if(canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_RINGTONE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
                            }

                            break;
                        }

                        break;
                    }

                    case 2: {
                        if(notificationAllowed) {
                            if(canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_NOTIFICATION, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
                            }

                            break;
                        }

                        break;
                    }

                    case 3: {
                        if(alarmAllowed) {
                            if(canWriteSettings()) {
                                setRingtoneWithPermission(PERMISSION_ALARM, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(PERMISSION_ALARM, itemId);
                            }

                            break;
                        }

                        break;
                    }

                    case 4: {
                        if(shareAllowed) {
                            if(playlist != null) {
                                // getItem receives the row index from the item id.
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    String message = describeTrack(selectedItem);
                                    if(message.length() == 0) {
                                        String appTitle = AppUtils.getAppName(Radio75605.this, accentColor);
                                        message = getString(R.string.listening_to, appTitle);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(Radio75605.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(Radio75605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                startActivity(intent);
                                break;
                            }
                        }

                        break;
                    }

                    default: {
                        // Download-then-play for a downloadable, non-live item. It builds a play
                        // intent for this row and playlist, adds a PendingIntent that reloads the
                        // stored playlist, wraps the play intent as a PendingIntent, and hands it
                        // with the download to the cache service, bound or through a started
                        // download intent.
                        if(groupId == 11) {
                            if(playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Separate fresh request codes keep the two PendingIntents
                                    // distinct, since the system reuses a PendingIntent whose
                                    // intent and request code match an existing one.
                                    int alarmRequestId = RequestCodes.next();
                                    Playlist refPlaylist = playlist;
                                    AudioItem refItem = audioItem;
                                    String refTitle = refItem.title;
                                    Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, Radio75605.this, AudioService.class);
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                    if(refPlaylist != null) {
                                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", refPlaylist.id);
                                    }

                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75605_PlaylistManager.getPackagePrefix());
                                    if(refTitle != null && !refTitle.isEmpty()) {
                                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", refTitle);
                                    }

                                    intent = Radio75605_PlaylistManager.createLoadIntent(Radio75605.this, PLAYLIST_FILENAME);
                                    int loadRequestId = RequestCodes.next();
                                    PendingIntent loadIntent = PendingIntent.getService(this, loadRequestId, intent, 0);
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, alarmRequestId, playIntent, 0);
                                    if(autoPlayIntent != null) {
                                        if(audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(intent);
                                        }

                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else {
                                        Toast.makeText(Radio75605.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }

                                break;
                            }

                            break;
                        }
                        else if(groupId == 12) {
                            if(playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                    else {
                                        intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }

                                break;
                            }

                            break;
                        }
                        else if(groupId == 13) {
                            if(playlist != null && audioCacheService != null) {
                                audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                    break;
                                }
                            }

                            break;
                        }
                        else if(groupId != 14 && groupId != 15) {
                            // Pause and stop act only when the row is the service's current track
                            // in this same list; other rows are ignored.
                            if(groupId == 16) {
                                if(audioService != null && playlist != null) {
                                    Playlist audioServicePlaylist = audioService.getPlaylist();
                                    boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                                    if(samePlaylist && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getPauseAction(), null, Radio75605.this, audioService.getClass());
                                        startService(intent);
                                        break;
                                    }

                                    break;
                                }

                                break;
                            }
                            else if(groupId == 17) {
                                if(audioService != null && playlist != null) {
                                    Playlist audioServicePlaylist = audioService.getPlaylist();
                                    boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                                    if(samePlaylist && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        intent = new Intent(audioService.getStopAction(), null, Radio75605.this, audioService.getClass());
                                        startService(intent);
                                        break;
                                    }

                                    break;
                                }

                                break;
                            }
                            else if(groupId == 18) {
                                if(audioService == null || playlist == null) {
                                    break;
                                }

                                Playlist audioServicePlaylist = audioService.getPlaylist();
                                boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                                boolean progress = false;
                                if(samePlaylist && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.resetPosition();
                                    if(audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    }
                                    progress = true;
                                }
                                else if(audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    progress = true;
                                }

                                if(progress) {
                                    RecyclerView.Adapter adapter = listView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }

                                    break;
                                }

                                break;
                            }
                            else if(groupId == 19) {
                                if(playlist != null) {
                                    audioItem = playlist.getItem(itemId);
                                    if(audioItem != null) {
                                        if(audioCacheService != null) {
                                            audioCacheService.deleteItem(audioItem.uri);
                                        }
                                        else {
                                            intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                            startService(intent);
                                        }

                                        break;
                                    }
                                }

                                break;
                            }
                            else {
                                return super.onContextItemSelected(item);
                            }
                        }
                        else {
                            // Groups 14 and 15 play the row and report the event.
                            playTrack(itemId);
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            }
        }

        // Every path that gets here reports the item as handled.
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(Radio75605.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the control bar and indicator taps. Play hands this playlist to the service and
     * starts its current index, or 0 without a playlist; pause and stop send the matching action.
     * Prev and next go through the service only when it holds this list; otherwise they just move
     * the local current index and redraw. The shuffle and repeat indicators cycle their modes and
     * show a toast.
     */
    @Override
    public void onClick(View button) {
		if(button != null) {
            int id = button.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio75605.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio75605.this, audioService.getClass()));
                    return;
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio75605.this, audioService.getClass()));
                    return;
                }
            } else {
                if(id == R.id.prev) {
                    // isOurPlaylistPlaying is true only with a bound service, so audioService is
                    // non-null here.
                    if(isOurPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Radio75605.this, audioService.getClass()));
                        return;
                    } else if(playlist != null) {
                        // Moves only the local index and redraws the list; nothing is sent to the
                        // player.
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = listView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio75605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if(id == R.id.next) {
                    if(isOurPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, Radio75605.this, audioService.getClass()));
                        return;
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    } else {
                        Toast.makeText(Radio75605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Playlist.ShuffleMode mode;
                    if(id == R.id.indicator_shuffle) {
                        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on
                        // the stored mode, not the playlist field.
                        Playlist.ShuffleMode currentMode = currentPlaylistMode();
                        if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            mode = Playlist.ShuffleMode.SHUFFLE;
                            setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                            return;
                        }

                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                        return;
                    } else if(id == R.id.indicator_repeat) {
                        // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                        Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch(currentMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                return;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                return;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A row tap plays that track and reports the event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int selectedTrack) {
        if (selectedTrack >= 0) {
            playTrack(selectedTrack);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * holds this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && isOurPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the elapsed-time blink, used while this list is paused.
     */
    private void updatePlaybackBlinker() {
        if (playbackBlinker != null) {
            playbackBlinker.start();
        }
    }

    /**
     * Stops the blink and makes the time visible, because the blink may have stopped on its hidden
     * phase.
     */
    private void resetBlinker() {
        if (playbackBlinker != null && currentTimeView != null) {
            playbackBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * Stores the pending request and explains the need. OK opens the system's
     * manage-write-settings screen for this app with request code MANAGE_WRITE_SETTINGS; Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int value) {
        pendingRequestType = type;
        pendingRequestValue = value;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Remembers the text in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "radio_event": the lowercased prefix "radio" plus "_event".
     */
    private static String buildEventName() {
        String prefix = "Radio";
        prefix = prefix.toLowerCase();
        String eventName = prefix + "_event";

        return eventName;
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio75605.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (API 23); earlier versions need no
     * runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Radio75605.this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * True when the bound service holds the same list as this screen, whether or not audio is
     * actually playing; callers combine it with isPlaying where that matters.
     */
    private boolean isOurPlaylistPlaying() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean matches = playlist.isSameAs(servicePlaylist);
            isPlaying = matches;
        }

        return isPlaying;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Coming back from the write-settings screen: if the grant is now present and a request is
     * pending, it continues into the storage-permission step; if not, the request is dropped. The
     * grant is checked directly, so resultCode is not consulted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestValue);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the PERMISSION_ type; a grant applies the stored index with the matching
     * sound type. An empty result array counts as a denial, and the pending pair is cleared on
     * every result, including denials and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Two managed dialogs: 2 shows track info, and both its OK button and cancel clear
     * showingTrackInfo; 3 is an indeterminate progress dialog whose cancel stops the fetch. Their
     * content is filled in onPrepareDialog, which runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio75605.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no fetch recorded leaves the pending item and the
                        // managed dialog in place.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // creates it again through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills each row from the trackInfo fields, hiding heading, divider and text
     * when a value is empty. For dialog 3 it starts the fetch for pendingInfoItem: live streams
     * use a stream info task, other items read tags from an asset or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if(id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    String resolvedTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(resolvedTitle);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                int visibility;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    visibility = View.GONE;
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                // Album, year, statistics and description rows follow the same show-or-hide rule
                // as the artist row.
                visibility = View.VISIBLE;
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                visibility = View.VISIBLE;
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                visibility = View.VISIBLE;
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }

                visibility = View.VISIBLE;
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its content; scrolling before layout has no height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility = View.GONE;
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visibility);
                    }
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            }
        }
        else if(id == 3) {
            // Without a pending item there is nothing to fetch, so only the error toast is posted.
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                StreamInfoTask.ResultListener listener;
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last recorded error response is shown at once
                    // without statistics instead of being fetched again.
                    boolean isNewHtml = isNewBadHtml(item.uri);
                    if (isNewHtml) {
                        pendingInfoItem = item;
                        listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(LoadResult info) {
                                showTrackInfo(item, info);
                            }

                            // Only these error codes are remembered.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // Kept in infoTask so the progress dialog can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoCallback fileListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill the artist, album and year rows; without tags they stay empty.
                            removeDialog(3);
                            infoTask = null;
                            pendingInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened by relative path: folder/filename, or the file name alone
                    // when the playlist has no folder or an empty one.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                        infoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String source;
                            if (folder == null || "".equals(folder)) {
                                source = filename;
                            } else {
                                source = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(source);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException ie) {
                            ie.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.track_has_no_description, item.title));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read from their URI by a remote task that reports to
                        // the same callback.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.error_no_podcast_selected));
                    }
                });
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; null always counts as not
     * new.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        else {
            isNew = false;
        }

        return  isNew;
    }

    /**
     * Checks the disk for a cached file at the path the cache service gives for it; returns false
     * when the service isn't bound or the name is null or empty. CacheSyncTask calls it from its
     * background thread.
     */
    boolean hasCachedFile(String filename) {
        boolean exists = false;
        // Reads the field once, so a concurrent onStop clearing it cannot null it between the
        // check and the call.
        AudioCacheService service = audioCacheService;
        if (service != null && filename != null && filename.length() > 0) {
            String path = service.getItemPath(filename);
            File file = new File(path);
            if (file.exists()) {
                exists = true;
            }
        }

        return exists;
    }

    /**
     * Picks the control bar tint: the given color, or for -1 the text color of the toolbar theme,
     * keeping the previous tint when the theme attribute is missing. It then derives
     * toolbarIconTint from the theme and tints play, pause, stop, title and time with toolbarTint.
     */
    private void applyToolbarTheme(int rgb) {
        int toolbarTheme;

        if (rgb == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarTint = rgb;
        }

        toolbarIconTint = toolbarTint;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state. The radio field must be set before execute, and onPostExecute
     * redraws the list only if some record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio75605 radio;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            // The activity's fields are read once at the start, and the pass works on these
            // references.
            Playlist currentPlaylist = radio.playlist;
            AudioCacheService cache = radio.audioCacheService;
            AudioService player = radio.audioService;
            boolean changed = false;

            if (currentPlaylist != null && cache != null) {
                // Queued items are downloaded only while the network state allows downloads.
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (player != null) {
                    boolean servicePlaylistLoaded = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service holds another list, the empty item is compared instead, so
                    // no row counts as the service's current item.
                    AudioItem serviceCurrentItem = servicePlaylistLoaded ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    boolean itemStatusSet = false;
                    int i = 0;

                    // isCancelled is checked per item, so cancel(true) from onStop ends the loop
                    // at the next item.
                    while (i < count && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceCurrentItem);
                            // Only items the cache already has a record for are checked; records
                            // with the cached flag lose it when the file is gone, and DOWNLOADED
                            // records gain it or drop to NONE.
                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    // The cached flag is cleared if the file no longer exists.
                                    if (!radio.hasCachedFile(cacheItem.fileName)) {
                                        // this file is no longer available, so clear the flag.
                                        cache.setItemFlag(url, false);
                                        itemStatusSet = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.hasCachedFile(cacheItem.fileName)) {
                                        // set the cached flag so the activity knows it's ready
                                        cache.setItemFlag(url, true);
                                    }
                                    else {
                                        // mark the file as not available
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemStatusSet = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when it is a downloadable
                                // file and not a live stream.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylistLoaded || !isServiceItem)) {
                                    // only the service's current track may stay marked as playing
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemStatusSet = true;
                                }
                            }

                            // The service's current item is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused; any other player state leaves
                            // its record as it is.
                            if (servicePlaylistLoaded && isServiceItem) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState streaming = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    cache.setItemStatus(url, streaming);
                                    itemStatusSet = true;
                                }
                                else if (player.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemStatusSet = true;
                                }
                            }
                        }

                        i++;
                    }

                    // Reported to onPostExecute, which redraws the list only when a record was
                    // touched.
                    changed = itemStatusSet;
                }
                else {
                    int count = currentPlaylist.size();
                    boolean itemStatusSet = false;
                    int i = 0;

                    while (i < count && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    if (!radio.hasCachedFile(cacheItem.fileName)) {
                                        // this file is no longer available, so clear the flag.
                                        cache.setItemFlag(url, false);
                                        itemStatusSet = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.hasCachedFile(cacheItem.fileName)) {
                                        // set the cached flag so the activity knows it's ready
                                        cache.setItemFlag(url, true);
                                    }
                                    else {
                                        // mark the file as not available
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemStatusSet = true;
                                }
                            }
                        }

                        i++;
                    }

                    changed = itemStatusSet;
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // Boxed, because this AsyncTask's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw after cancellation or when no record changed.
            if (!isCancelled() && ((Boolean) result).booleanValue() && radio.listView != null) {
                RecyclerView.Adapter adapter = radio.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the player's local broadcasts into control bar updates; each broadcast is ignored
     * unless the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isOurPlaylistPlaying()) {
                return;
            }

            // BroadcastReceiver is on the UI thread, so we are safe to change progress, playlists and/or selected position if we want.
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        updatePlaybackBlinker();

                        break;
                    // Stopped resets the seek bar and time to zero and, unless the title already
                    // shows no_track, clears it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the new track's title and the pause button from the start,
                    // with the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // refreshPlaybackUi also starts the one-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();

                        break;
                }

                // Rows are redrawn after every state change so the list can show the current
                // track's state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text both take the broadcast position, formatted
                    // by TimeFormatter.
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped and the title isn't
                // already no_track, the new text is replaced by an empty one, so a stopped bar
                // stays blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState serviceState = audioService.getState();

                    if (serviceState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // A player error message takes over the title line.
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's playlist, apply
     * the stored shuffle mode and repeat off, sync it into the service and show it, and LOADED
     * also saves it again. NOT_LOADED falls back to expanding, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service may take the new list when it
                // has none or still holds the same list as the old one.
                boolean canActivate = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null) {
                        canActivate = true;
                    } else {
                        boolean playlistsMatch = servicePlaylist.isSameAs(playlist);
                        canActivate = playlistsMatch;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist loadedPlaylist = Radio75605_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;

                    // Syncing before the field changes lets applyPlaylistToService compare the
                    // service's list with the old playlist.
                    applyPlaylistToService(loadedPlaylist);
                    playlist = loadedPlaylist;

                    refreshList();
                    savePlaylist();

                    // canActivate can be true only when audioService was non-null at the check
                    // above.
                    if (canActivate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isOurPlaylistPlaying()) {
                        AudioService.PlaybackState serviceState = audioService.getState();

                        if (serviceState == AudioService.PlaybackState.Paused) {
                            updatePlaybackBlinker();
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canActivate = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null) {
                        canActivate = true;
                    } else {
                        boolean playlistsMatch = servicePlaylist.isSameAs(playlist);
                        canActivate = playlistsMatch;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist loadedPlaylist = Radio75605_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    if (canActivate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.Radio75605.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local that shadows the activity's statusText field; it holds the manager's
                // status name, and valueOf throws on an unknown one.
                String statusText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect it keeps the service, selects the shared cache file, merges this screen's cache
     * file into it and starts a CacheSyncTask. On disconnect only the flags are cleared; the
     * service reference stays until onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio75605.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the service, refreshes the bar and resumes blinking if this list is paused. It
            // then reconciles lists: a non-empty service list that is the same as this screen's
            // replaces it, so both share one object, and an empty or missing one receives this
            // screen's list. Finally a pending auto-play runs.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isOurPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused) {
                        updatePlaybackBlinker();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    if (sameList) {
                        // Sharing the service's instance lets index changes made by the player
                        // show in the list without a copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Here auto-play runs without checking the player state, unlike refreshList, which
                // starts only a stopped player or one paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; the Blinker controls the
     * timing.
     */
    private Blinker playbackBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time, and the seek bar when it has been found, from the service, then
     * re-posts itself one second later while playing, so the loop ends on its own after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop is posted on the time view, which is
                        // non-null here because refreshPlaybackUi starts the loop only when it is.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
