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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio100592 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static ParentChecker helper = new ParentChecker();
    int accentColorIndex = -1;
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private Toast toast;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarSwatchColor;
    private int toolbarColor;
    private int toolbarTextColor;
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retained;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    private String statusText;
    private boolean progressWhenReady;
    private boolean needRefresh;
    private boolean titleBlinkOn;
    private final Handler handler;
    private View trackInfoView;
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private CacheListener pendingLoader;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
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
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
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
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder; the service is read through its
                // service reference, which can yield null, so later steps check audioService again
                // before use.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // The UI is refreshed first so the title, time and play or pause buttons match the
                // service before any autoplay below changes its state.
                refreshPlaybackUi();
                if (audioService != null) {
                    // A paused track of this playlist makes the time view blink, the same cue the
                    // Paused broadcast gives, so a rebind after the activity returns shows it too.
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced with ours so that play
                    // requests have something to index into.
                    if (service == null || service.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(service)) {
                        playlist = service;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pAdapter != null) {
                            pAdapter.setPlaylist(service);
                        }
                    }
                    // A track index from the launching intent wins over the plain autoplay flag;
                    // both are cleared after one use so a later rebind does not start playback
                    // again.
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

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache service selects its shared cache file, then merges this screen's own
                // cache file into it; the order is kept as written.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio100592_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio100592.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // A loader waiting on the cache service is dropped once the connection is lost,
                // since it could no longer be served.
                pendingLoader = null;
            }
        };
    }

    // Called by the track info callbacks.
    static void showTrackInfo(Radio100592 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio100592 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio100592 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio100592 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Builds the share text for one item as "title (artist, album, year)" followed by the web
     * address when the item has one. Empty parts are skipped along with their comma: title "A",
     * artist "B", year "1999", no album gives "A (B, 1999)". With no title the text is just the
     * address, and with neither it is empty. The result is always wrapped in the listening_to
     * string resource, so the caller never gets a truly empty string back.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String s1 = audioitem.title;
            if (s1 != null && s1.length() > 0) {
                String s4 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s4 != null && s4.length() > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (s2 != null && s2.length() > 0) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                if (s3 != null && s3.length() > 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                s = s1;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title never ends in "()".
                if (flag || flag1 || flag2) {
                    s = (new StringBuilder()).append(s1).append(" (").toString();
                    if (flag) {
                        s = (new StringBuilder()).append(s).append(s4).toString();
                        if (flag1) {
                            s = (new StringBuilder()).append(s).append(", ").append(s2).toString();
                        }
                        if (flag2) {
                            s = (new StringBuilder()).append(s).append(", ").append(s3).toString();
                        }
                    } else if (flag1) {
                        s = (new StringBuilder()).append(s).append(s2).toString();
                        if (flag2) {
                            s = (new StringBuilder()).append(s).append(", ").append(s3).toString();
                        }
                    } else if (flag2) {
                        s = (new StringBuilder()).append(s).append(s3).toString();
                    }
                    s = (new StringBuilder()).append(s).append(")").toString();
                }
                // The address is appended after a separating space; s is never empty here because
                // this branch requires a title.
                if (audioitem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    }
                    s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                }
            } else {
                s1 = audioitem.uri;
                if (s1 != null && s1.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Entry point for setting a track as a ringtone, notification or alarm sound. i is the request
     * code (1 ringtone, 2 notification, 3 alarm) and j is the playlist index. Both are stored so
     * the permission callbacks can finish the job, and reset to -1 once the attempt ends in any
     * way.
     */
    private void startSetSound(int i, int j) {
        permissionRequestCode = i;
        permissionTrackType = j;
        // A result other than 0 means write storage access is not granted; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j) {
                        // -1 is the dialog's positive button and -2 its negative one; any answer
                        // other than positive abandons the request and clears the stored codes.
                        switch (j) {
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                return;

                            case -1:
                                // The stored request code is passed on so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio100592.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;

                            case -2:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            }
        } else {
            // Request codes map to the RingtoneManager sound types: 1 ringtone, 2 notification, 3
            // alarm which becomes type 4.
            switch (i) {
                case 1:
                    setAsSound(j, 1);
                    break;

                case 2:
                    setAsSound(j, 2);
                    break;

                case 3:
                    setAsSound(j, 4);
                    break;
            }
            // The pending codes are cleared after a direct run so a later settings or permission
            // callback cannot repeat the action.
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. l is the maximum age in
     * milliseconds that the saved copy may have; 0 is passed when track info is being shown or
     * restored, and 0x5265c00 (86,400,000 ms, 24 hours) otherwise.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.LOAD", null, this, Radio100592_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100592_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called from the track info task callbacks, possibly off the main thread, so all view and
     * dialog work is posted to the handler. The pending task and item are cleared first so a
     * cancel from the progress dialog no longer refers to this finished task.
     */
    private void showTrackInfo(final AudioItem urlItem, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String s1;
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is shown
                    // so both are never on screen together.
                    removeDialog(3);
                    String s2 = System.getProperty("line.separator");
                    // A missing or empty load result leaves only the item's own title and an empty
                    // stream section, which onPrepareDialog then hides.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = urlItem.title;
                        s1 = "";
                    } else {
                        if (result.getStreamTitle().length() > 0) {
                            // A stream title is appended below the item title after a blank line,
                            // using the platform line separator.
                            trackInfoTitle = (new StringBuilder()).append(urlItem.title).append(s2).append(s2).append(result.getStreamTitle()).toString();
                        } else {
                            trackInfoTitle = urlItem.title;
                        }
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line; the last line has no trailing
                        // separator.
                        s1 = (new StringBuilder()).append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s2).toString();
                        s1 = (new StringBuilder()).append(s1).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(s2).toString();
                        s1 = (new StringBuilder()).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(s2).toString();
                        s1 = (new StringBuilder()).append(s1).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(s2).toString();
                        s1 = (new StringBuilder()).append(s1).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    }
                    trackInfoShoutcast = s1;
                    // Album, artist and year are cleared so values from a previous info dialog are
                    // not shown for this item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = urlItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog so onSaveInstanceState keeps it if
                    // the activity is recreated while it is open.
                    showDialog(2);
                    isDifferentFromLastBad(urlItem.uri);
                }
            });
        }
    }

    /**
     * The same listener is attached to both dialog buttons; it tells them apart by the button code
     * it receives.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause instead of play only when flag is true and the service is playing this screen's
     * own playlist; playback of another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = flag;
        if (flag1) {
            flag1 = isPlayingThisPlaylist();
        } else {
            flag1 = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null address; otherwise true unless the address equals the last one recorded as
     * bad.
     */
    private boolean isDifferentFromLastBad(String s) {
        boolean flag = false;
        if (s != null) {
            flag = !s.equals(lastBadHtml);
        }
        return flag;
    }

    /**
     * True only with a bound cache service, a non-empty path and a file that exists at the path
     * the service resolves.
     */
    private boolean isCachedFilePresent(String s) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getItemPath(s)).exists();
    }

    /**
     * Same contract as startSetSound for i and j, but first sends the user to the system screen
     * that grants permission to change settings; the answer arrives in onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        permissionRequestCode = i;
        permissionTrackType = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i) {
                Intent intent;
                switch (i) {
                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        return;

                    case -1:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this application's own package through
                        // a "package:" URI.
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.zaldedex.Classic.Country.Music").toString()));
                        startActivityForResult(intent, 50);
                        return;

                    case -2:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }

        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service plays a different playlist (not the same as the new one) nothing is changed.
     * Otherwise the current index is carried over, found by item and then by address when the
     * stored index no longer points at the service's current item.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index is only remapped when the service's playlist is not already matched to
                // this screen's playlist object.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist (-1) leaves its own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the same playing or
                // paused status as the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so quick repeated messages replace each other instead of queueing; null or
     * empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i is a color, with 0xffffffff meaning none given; then the primary color of the toolbar
     * theme is used, if that theme attribute is set. The text color defaults to the toolbar color
     * and is replaced by a readable color from the theme when one exists. The controls are then
     * tinted with the toolbar color.
     */
    private void applyToolbarTheme(int i) {
        if (i == 0xffffffff) {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
                toolbarColor = i;
            }
        } else {
            toolbarColor = i;
        }
        toolbarTextColor = toolbarColor;
        i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (i != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, i), toolbarColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(toolbarColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(toolbarColor);
        }
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null) {
            imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that copies the track and sets it as the system sound. i is the playlist
     * index and j the RingtoneManager type (1, 2 or 4). External storage must be mounted; live
     * streams are refused since there is no file to copy, and type 1 is refused on devices without
     * telephony.
     */
    private void setAsSound(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioitem;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(j)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone type of 0 (none) means the device cannot ring, so a ringtone would
                    // have no effect there.
                    if (!isPhoneCapable() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(j)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist to index i and asks the service to play it. Nothing is sent when the
     * adapter has no item at i or the service is not bound yet.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null) {
            audioitem = (AudioItem) playlistadapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            // The service is given this playlist first, so the index in the intent refers to this
            // screen's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch and set the new
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound, binding is started and the UI refresh happens later in
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is kept in statusText as well, so it survives recreation through the saved state
     * and can be compared against the no_track text.
     */
    private void setTrackTitle(String _s) {
        statusText = _s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(_s);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; only 1, 2 and 4 are accepted and any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i) {
        int j;
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            case 4:
                j = R.string.alarm_sound;
                break;
        }
        return getString(j);
    }

    private static String getAnalyticsEventName() {
        String s = "Radio".toLowerCase();
        return (new StringBuilder()).append(s).append("_event").toString();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The builder is handed over through a static pending field before the service
     * starts, so it must be set before startService. The refresh action then shows progress until
     * the expanded broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio100592_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio100592/radio_playlist_401260_432666_100592";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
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
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the list scroll position saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter playlistadapter;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio100592));
            } else {
                playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // Autoplay only starts playback when the service is stopped, or paused on a different
            // playlist; a track already playing or paused in this playlist is left alone.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean flag;
                    if (!playlist.isSameAs(audioService.getPlaylist())) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (audioService.isStopped() || audioService.isPaused() && flag) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean flag1;
                    if (!playlist.isSameAs(audioService.getPlaylist())) {
                        flag1 = true;
                    } else {
                        flag1 = false;
                    }
                    if (audioService.isStopped() || audioService.isPaused() && flag1) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences under a fixed name, so shuffle and repeat choices are shared across
     * screens that use the same name, unlike getPreferences which is per activity.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies shuffle to both this screen's playlist and the service's, since they may be separate
     * objects, then stores the choice; s is an optional message shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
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
        SharedPreferences sharedpreferences = getPreferences2();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and the stored preference
     * are all updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedpreferences = getPreferences2();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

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
     * Stores the first fully visible row (0 when none is) plus the playlist's state and current
     * track. It writes nothing when the layout manager is not set up.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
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
     * True only when the service is bound and holds the same playlist as this screen; most UI
     * updates and broadcasts are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = false;
        if (audioService != null) {
            if (playlist != null) {
                flag = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return flag;
    }

    /**
     * Before API 23 apps could change system settings without a runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean flag;
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.System.canWrite(this);
        } else {
            flag = true;
        }
        return flag;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager != null && telephonymanager.getPhoneType() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * If the refresh item is not created yet, progressWhenReady records the request so
     * onCreateOptionsMenu can start the progress once the menu exists.
     */
    private void updateRefreshAction() {
        boolean flag = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            flag = true;
        }
        progressWhenReady = flag;
    }

    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates title, elapsed time and buttons from the service, but only while it plays this
     * playlist. The title is only set when the cached view is null, which playTrack and onStop
     * arrange. The progress updater is posted while playing; it then reposts itself once a second.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1) {
                    setCurrentTime(TimeFormatter.format(i));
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
     * The playlist is handed over through the manager's static pending field, which must be set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.action.SAVE", null, this, Radio100592_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100592_playlist.json");
        Radio100592_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, as they can come from rows no longer attached to the list.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the row index and the group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes them by the same numbers.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    contextmenu.setHeaderTitle(audioitem.title);
                    contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneCapable()) {
                    contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen. When the grant was given and a request is
     * still pending, the sound setting resumes at the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackType != -1) {
                    startSetSound(permissionRequestCode, permissionTrackType);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            // The play button resumes at the playlist's current index, or 0 without a playlist.
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    } else {
                        j = 0;
                    }
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", j);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (i == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service;
                // otherwise only the local playlist's selection moves and the list is redrawn.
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
            } else if (i == R.id.next) {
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
            } else if (i == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (i == R.id.indicator_repeat) {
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
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the playlist index, set when the context menu was built; -1 means no
        // row.
        int i = menuitem.getItemId();
        if (i != -1) {
            int j = menuitem.getGroupId();
            if (j != 6) {
                switch (j) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(1, i);
                                return true;
                            }
                            // Without permission to write settings the user is asked first; the
                            // action continues from onActivityResult.
                            requestWriteSettingsPermission(1, i);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(2, i);
                                return true;
                            }
                            requestWriteSettingsPermission(2, i);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startSetSound(3, i);
                                return true;
                            }
                            requestWriteSettingsPermission(3, i);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            Intent intent7 = null;
                            if (playlist != null) {
                                AudioItem audioitem5 = playlist.getItem(i);
                                if (audioitem5 != null) {
                                    String s2 = buildNowPlayingText(audioitem5);
                                    String s3 = s2;
                                    // buildNowPlayingText wraps its text in listening_to, so this
                                    // fallback to the app name applies only if that resource
                                    // formats to empty.
                                    if (s2.length() == 0) {
                                        s3 = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, accentColorIndex)});
                                    }
                                    intent7 = new Intent("android.intent.action.SEND");
                                    intent7.setType("text/plain");
                                    intent7.putExtra("android.intent.extra.TEXT", s3);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent7 != null) {
                                startActivity(intent7);
                                return true;
                            }
                        }
                        break;

                    case 11:
                        if (playlist != null) {
                            AudioItem audioitem2 = playlist.getItem(i);
                            // Download and play is offered only for cacheable items that are not
                            // live streams.
                            if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
                                // Separate request codes keep the play and playlist load
                                // PendingIntents from replacing each other.
                                int k = RequestCodes.next();
                                Playlist playlist1 = playlist;
                                String s = audioitem2.title;
                                Intent intent1 = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                                intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", i);
                                intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                if (playlist1 != null) {
                                    intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist1.id);
                                }
                                intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio100592_PlaylistManager.getActionPrefix());
                                if (s != null && !s.isEmpty()) {
                                    intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", s);
                                }
                                Intent intent2 = Radio100592_PlaylistManager.createLoadIntent(this, "Radio100592_playlist.json");
                                // The play intent carries a PendingIntent to reload the playlist,
                                // so the service can play the track even if this screen's playlist
                                // is gone by then.
                                intent1.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                                PendingIntent pendingintent = PendingIntent.getService(this, k, intent1, 0);
                                // Without a PendingIntent the download could not start playback
                                // when done, so it is not started.
                                if (pendingintent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise the same
                                // download is sent as an intent, which starts the service if
                                // needed.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioitem2.uri, false, true, pendingintent);
                                } else {
                                    Intent intent3 = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioitem2.uri);
                                    intent3.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(intent3);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(i);
                            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioitem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioitem.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioitem1 = playlist.getItem(i);
                            if (audioitem1 != null) {
                                audioCacheService.cancelDownload(audioitem1.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(i);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    case 16:
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent4);
                            return true;
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent5);
                            return true;
                        }
                        break;

                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean flag4 = false;
                            // Resetting the cache entry of the playing track takes playback back
                            // to its start first, so the service does not keep the old position.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
                                }
                                flag4 = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
                                flag4 = true;
                            }
                            if (flag4) {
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
                            AudioItem audioitem3 = playlist.getItem(i);
                            if (audioitem3 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioitem3.uri);
                                    return true;
                                }
                                Intent intent6 = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent6.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioitem3.uri);
                                startService(intent6);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(menuitem);
                }
            } else if (playlist != null) {
                AudioItem audioitem4 = playlist.getItem(i);
                if (audioitem4 != null) {
                    audioitem4.type.isLiveStream();
                    // Group 6 shows the track info: the item is kept in pendingItem and
                    // onPrepareDialog for dialog 3 starts the lookup.
                    pendingItem = audioitem4;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Builds the screen, restores track info and status from the saved state, then either asks the
     * playlist manager to load or expand the playlist or builds it directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100592_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated layout's own id, which the later findViewById calls rely on.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColorIndex == -1) {
            accentColorIndex = AppUtils.getAccentColor(this);
        }
        boolean flag = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Restored track info work (open dialog or pending lookup) forces a fresh playlist
            // load, max age 0.
            flag = showingTrackInfo;
            if (pendingItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // A track index from the launching intent is played once the service and playlist are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the playlist manager is not loading or expanding, the list is either loaded or
        // expanded by the manager or, when not expandable, built here at once.
        if (!Radio100592_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100592_track_types, R.array.Radio100592_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !flag ? 0x5265c00L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio100592/radio_playlist_401260_432666_100592";
                Playlist.PlaylistExpander builder2 = builder.fromResources(this, R.array.Radio100592_track_files, R.array.Radio100592_track_titles, R.array.Radio100592_track_descriptions, R.array.Radio100592_track_types);
                builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag is recomputed; after recreation the saved
                // values from the bundle are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio100592_track_types, R.array.Radio100592_track_files);
            }
            if (Radio100592_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is recorded for later comparison.
            lastRotation = display.getRotation();
        }
        // 0xffffffff tells applyToolbarTheme to take the color from the theme.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            default:
                return super.onCreateDialog(i);

            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i1) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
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
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog also cancels the running info task, so
                        // its result does not open the info dialog afterwards.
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
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so it does not post results to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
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
                String s = "";
                // While the service has a track, the share text comes from its now-playing text
                // plus the item's web address; otherwise from this playlist's current item;
                // otherwise from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String s1 = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, new Object[]{s1});
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        }
                        s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    s = buildNowPlayingText(audioitem1);
                }
                String s2 = s;
                if (s.length() == 0) {
                    s2 = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, accentColorIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items return false so the base class still sees them after the mode is
            // applied.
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
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Fills the info dialog. Each of artist, album, year, stream and description hides its
        // heading, divider and text when empty and shows them otherwise.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textview.setText(trackInfoTitle);
                    } else {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoAlbum);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoYear);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoShoutcast);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textview1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoDescription);
                        textview1.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is restored after layout through post, since scrolling
                            // before the text is measured has no effect.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            AudioItem audioitem = pendingItem;
            if (audioitem != null) {
                // Live streams are queried for stream data unless their address was recorded as
                // bad; then the dialog opens with the item's own data only.
                if (audioitem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioitem.uri)) {
                        pendingItem = audioitem;
                        Radio100592TrackInfoResultListener streamListener = new Radio100592TrackInfoResultListener(this, audioitem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, LoadResult.empty());
                    return;
                }
                pendingItem = audioitem;
                Radio100592ShowTrackInfoCallback listener = new Radio100592ShowTrackInfoCallback(this, audioitem);
                if (audioitem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String s = audioitem.uri;
                        String s1 = playlist != null ? playlist.folder : null;
                        // Asset items are read relative to the playlist folder when one is set,
                        // e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
                        if (s1 != null && !"".equals(s1)) {
                            s = (new StringBuilder()).append(s1).append('/').append(s).toString();
                        }
                        AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s);
                        assetTask.execute(new AssetFileDescriptor[]{
                            assetfiledescriptor
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio100592ShowBlankTrackInfoRunnable(this, audioitem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{
                    audioitem.uri
                });
                return;
            }
            // Without a pending item the request is handed to the handler for follow-up.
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
     * first result of 0 (granted) proceeds; the stored codes are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] as, int[] ai) {
        boolean flag = false;
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(permissionTrackType, 1);
                }
                break;

            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(permissionTrackType, 2);
                }
                break;

            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    flag = true;
                }
                if (flag) {
                    setAsSound(permissionTrackType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * When returning to an expandable playlist, an expanded but unsaved list is expanded again and
     * a saved one is reloaded if under 24 hours old (0x5265c00 ms).
     */
    @Override
    protected void onRestart() {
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change so later lifecycle steps can tell it from a real exit.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read now, while its view still exists.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already in place or pending, then registers the
     * three local receivers once each. onStop undoes all of them, so these steps must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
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
        // Cached views are dropped so they are looked up again when the screen starts.
        trackTitleView = null;
        seekBar = null;
        clearRefreshAction();
    }

    /**
     * i is the swatch color for the control bar, with 0xffffffff meaning none; j is passed to
     * applyToolbarTheme with the same meaning.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != 0xffffffff) {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(j);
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
     * Updates the controls from the audio service's broadcasts. All broadcasts are ignored while
     * the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s3 = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(s3)) {
                String s1 = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the service must always send
                // a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(s1)) {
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
                        // On stop the title is cleared, but a no_track placeholder is left in
                        // place.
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

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(s3)) {
                if (seekBar != null) {
                    int j = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setCurrentTime(TimeFormatter.format(j));
                } else {
                    int k = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(k));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s3)) {
                String s1 = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                if (s1 != null && s1.length() != 0) {
                    // A non-empty text arriving after playback stopped is blanked, so a stopped
                    // player shows no old title; an empty text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s1 = "";
                    }
                } else {
                    s1 = getString(R.string.no_track);
                }
                setTrackTitle(s1);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(s3)) {
                return;
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(s3)) {
                String s4 = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (s4 != null) {
                    setTrackTitle(s4);
                }
            }
        }
    }

    /**
     * Applies playlists loaded or expanded by the playlist manager. A manager playlist is taken
     * once; null means another receiver already took it or none was ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s1 = intent.getAction();
            PlaylistStatus playliststatus;
            boolean flag = false;
            if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s1)) {
                // The service gets the new playlist only if it had none or was playing the same
                // one, so playback of another screen's list is not replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    flag = true;
                }
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist1 = Radio100592_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    // Repeat is reset to off and shuffle taken from this screen, not from the
                    // loaded file.
                    playlist1.repeatMode = repeatmode;
                    playlist1.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist1);
                    playlist = playlist1;
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager right after it is
                    // applied.
                    savePlaylist();
                    if (flag) {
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
            } else if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s1)) {
                // A failed load falls back to rebuilding the playlist from the resources.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s1)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    flag = true;
                }
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist1 = Radio100592_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                clearRefreshAction();
            } else if (!"com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s1)
                    && "com.zaldedex.Classic.Country.Music.Radio100592.PlaylistManager.broadcast.ERROR".equals(s1)) {
                String s2 = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (s2 != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
                    // refresh progress.
                    playliststatus = PlaylistStatus.valueOf(s2);
                    switch (playliststatus) {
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
     * Background check of the cache entries for every track of the playlist. Downloaded flags are
     * matched to the files on disk, queued downloads are restarted when allowed, and playing or
     * streaming states are moved to the track that is really current. It returns true when any
     * entry changed, so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio100592 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean canQueue;
            boolean changed;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService playerService = activity.audioService;
            if (activity.playlist == null || cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            } else {
                canQueue = NetworkState.isDownloadAllowed();
                changed = false;
                if (playerService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(playerService.getPlaylist());
                    // With the service on another playlist, an empty item is compared instead, so
                    // no row counts as current.
                    AudioItem currentAudioItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop can end it early.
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
                                if (canQueue && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // Stale playing or streaming states on rows that are not the
                                    // current track are set to stopped.
                                    if (!isCurrent || !samePlaylist) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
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
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The list is redrawn only for a finished, uncancelled run that changed at least one
            // entry.
            if (!isCancelled() && bool.booleanValue()) {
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
