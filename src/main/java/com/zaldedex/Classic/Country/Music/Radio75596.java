/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService with intents for play,
 * pause, stop, previous and next. A bound AudioCacheService handles per-track downloads, and a
 * background CacheSyncTask brings the cache flags in line with the files on disk and the player
 * state. The playlist is built straight from resource arrays, or, when it is expandable, loaded,
 * expanded and saved by Radio75596_PlaylistManager, which answers through local broadcasts caught
 * by PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop releases them, so service calls are guarded by null checks on audioService and
 * audioCacheService. Context menu entries can hand a track to SetRingtoneService after
 * write-settings and storage permission round trips, or fetch track info in a background task
 * shown in dialog 3 and then dialog 2.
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
 * The activity is the click listener for the play, pause and stop buttons. It is passed three
 * times to the PlaylistAdapter, as context, item-click listener and context-menu listener, so row
 * taps and long presses come back to onItemClick and onCreateContextMenu here.
 */
public class Radio75596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 marks the accent colour as not yet resolved. onCreate fills it from
     * AppUtils.getAccentColor only while it is still -1, and it is then passed to
     * AppUtils.getAppName when a share text needs a fallback.
     */
    int appAccentColor = -1;

    /**
     * Holds a sound request across permission dialogs and the system settings screen. The values
     * 1, 2 and 3 (ringtone, notification, alarm) double as the storage-permission request codes,
     * and -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Last text put in the track title view. It is written to the saved state and restored in
     * onCreate, so the title survives recreation even before the service reconnects.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the AudioCacheService binding holds. onStart binds only when false, and onStop
     * unbinds only when true, so the connection is never bound twice or unbound unbound.
     */
    private boolean cacheBound;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text of the
     * visible toast instead of queueing new ones.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private int toolbarSwatch;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Default colours used until applyToolbarTheme replaces them with the toolbar theme colour or
     * the colour taken from the header image.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * audioServiceStarted is set as soon as bindService is issued and audioServiceBound only when
     * the connection arrives. onStart tests both, so a bind still in flight is not issued a second
     * time; onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private AudioService audioService;
    private boolean audioServiceStarted = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on. Here only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private ImageButton stopButton;
    private AudioCacheService audioCacheService;

    /**
     * True while dialog 2 is on screen; its OK button and cancel listener clear it. It is saved
     * across recreation so onPrepareDialog refills the dialog, and it also sets the playlist load
     * max age in onCreate to 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text shown in dialog 2. setTrackInfo fills these, onPrepareDialog reads them, and they are
     * saved and restored with the instance state so the dialog keeps its content across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as a parcelable so a fetch under way is started again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it
     * and clears this field.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream uri in isDifferentFromLastBad; an equal value makes the live-stream
     * branch show empty info instead of starting a fetch. Being volatile, each read sees the
     * latest write from any thread.
     */
    volatile String lastBadHtml;

    private static boolean ready = true;
    /**
     * Chooses between building the playlist from resources and routing it through the
     * PlaylistManager. When true, onStop saves the playlist, onRestart reloads or re-expands it,
     * and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep each registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private boolean showShareAction = true;
    /**
     * A request to play track 0 once both the playlist view and the service are ready;
     * setupPlaylistView and the service connection consume it.
     */
    private boolean resumePending;
    private CacheListener cacheServiceHolder;

    /**
     * Toggled by progressTicker on each tick, so the current-time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, and used to move track info results onto
     * that thread before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs the blink step; startBlinking starts it on Paused, and stopBlinking stops it and forces
     * the time view back to visible so it is never left hidden.
     */
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Row tap from the adapter: starts the tapped track through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes do not name a row, so they are dropped before playTrack moves the
        // playlist cursor.
        if (index < 0) return;

        playTrack(index);

        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(android.view.ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
                        // Without an item there is no title for the header and no info entry, so
                        // only the generic title and the permitted sound and share entries appear.
                        if(item!=null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                            menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }
            // A ringtone needs both the flag and a phone radio; hasTelephony reports a device
            // whose phone type is NONE as lacking one.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
                }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no colour could be taken from the image, so the controls keep their background; the
     * title colour then goes to applyToolbarTheme, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorFromImage, int titleColor) {
        // Only a real extracted colour is stored and painted onto the music controls bar.
        if (primaryColorFromImage != -1) {
            toolbarSwatch = primaryColorFromImage;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarTheme(titleColor);
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // With the permission now granted, the stored request continues into the
            // storage-permission step; a refusal drops it.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // Clearing both fields keeps a later permission result from acting on the
                // abandoned request.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage-permission request made by requestSetAsSound; the request code carries
     * the sound type and pendingItemIndex carries the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // Pending fields are cleared after every result, including codes handed to the superclass,
        // so one answer never serves two requests.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a bound service; previous and next work on the local playlist when the service is playing
     * something else.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts from its current index,
            // or 0 without a playlist, so the service plays what the list shows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, Radio75596.this,
                        audioService.getClass());
                i.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                startService(i);

                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, Radio75596.this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Radio75596.this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, previous only moves the local cursor
            // and repaints the rows; no sound starts.
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio75596.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                }

                return;
            }
            // Reaching here means isPlayingCurrentPlaylist was true, which already proved
            // audioService is not null.
            Intent i = new Intent(audioService.getPreviousAction(), null, Radio75596.this,
                    audioService.getClass());
            startService(i);
        } else if (id == R.id.next) {
            if (!isPlayingCurrentPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio75596.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                }

                return;
            }
            Intent i = new Intent(audioService.getNextAction(), null, Radio75596.this,
                    audioService.getClass());
            startService(i);
        } else if (id == R.id.indicator_shuffle) {
            // Flips between the two shuffle modes; setPlaylistMode applies the new one to both
            // playlists, stores it and shows the toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: with repeatMode ONE_TRACK, a press calls setRepeatMode with ALL_TRACKS and
            // the "repeating all songs" text.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the row index set in onCreateContextMenu and the group id selects the
     * action. Every group that does not return earlier falls out of the switch and reports the
     * item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no row index, so the superclass handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2 and 3 use request codes 1, 2 and 3 for ringtone, notification and alarm.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // Writing system settings is checked first; without it the user is asked and
                    // the request resumes in onActivityResult, so requestSetAsSound is not reached
                    // yet.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);

                        return true;
                    }

                    requestSetAsSound(1, index);
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);

                        return true;
                    }

                    requestSetAsSound(2, index);
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);

                        return true;
                    }

                    requestSetAsSound(3, index);
                }

                break;
            }
            case 4: {
                if (shareAllowed) {
                    // The share intent is built only when a playlist and the selected item both
                    // exist; otherwise a toast explains which one was missing and nothing is
                    // started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = describeTrack(audioItem);
                            // An empty description falls back to a "listening to" text naming the
                            // app.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(Radio75596.this, appAccentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
            // the matching background fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;

                        showDialog(3);
                    }
                }

                return true;
            }
            // Download then play. A PendingIntent for the PLAY action carries the row index,
            // playlist id, manager action prefix, title and a nested PendingIntent that reloads
            // the playlist file, and the cache service fires it once the download is done.
            case 11: {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                // Fresh request codes from RequestCodes.next keep each PendingIntent separate,
                // because with flags 0 a matching existing PendingIntent would be returned with
                // its old extras.
                int playRequestId = RequestCodes.next();
                final Playlist currentPlaylist = playlist;
                String itemTitle = audioItem.title;

                Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                        null, Radio75596.this, AudioService.class);
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio75596_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", itemTitle);
                }
                // The nested load intent lets the playback request reload the saved playlist file
                // through the playlist manager when it runs.
                Intent loadIntent = Radio75596_PlaylistManager.buildLoadIntent(this,
                        "Radio75596_playlist.json");
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // A null PendingIntent means playback could not be scheduled, so the user gets an
                // error and no download starts.
                PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestId,
                        playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(Radio75596.this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same uri, autoplay flag
                // and autoplay intent travel in a DOWNLOAD intent that starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                    i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                    i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(i);
                }

                getBroadcastEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Download only: live streams and items that are not downloadable are skipped, and the
            // unbound path sends a DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                    return true;
                }

                Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                startService(i);
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing is sent and the item
            // still counts as handled.
            case 13: {
                if (playlist == null || audioCacheService == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }

                break;
            }
            // Both groups play the chosen row through playTrack, which also moves the playlist
            // cursor to it.
            case 14:
            case 15: {
                playTrack(index);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when this row is the service's current track in this same
            // playlist; any other row is ignored.
            case 16: {
                if (audioService == null || playlist == null) break;

                // isSameAs compares this playlist with the service's one, and isCurrentIndex then
                // confirms the selected row is the service's current index.
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                if (!playingThisTrack) break;

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Radio75596.this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            case 17: {
                if (audioService == null || playlist == null) break;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                if (!playingThisTrack) break;

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Radio75596.this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            // Restart from the beginning. For the playing track the service position is reset
            // along with the cached progress; for any other row only the cached progress goes to
            // 0, which needs the cache service.
            case 18: {
                if (audioService == null || playlist == null) break;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                boolean doRefresh = false;
                // Auto start is turned off before resetting, so the reset does not start playback
                // by itself.
                if (playingThisTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index),
                                0);
                    }
                    doRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(index),
                            0);
                    doRefresh = true;
                }

                if (doRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                        return true;
                    }
                }

                break;
            }
            // Deletes the cached copy: a bound cache service is called directly; otherwise a
            // DELETE intent carrying the uri starts the service.
            case 19: {
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(audioItem.uri);

                    return true;
                }

                Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                startService(i);
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Groups that break out of the switch, including those that did nothing, report the item
        // as handled so the superclass does not see it.
        return true;
    }

    /**
     * Builds the screen, restores track-info and menu state, then either builds the playlist from
     * resources or asks the PlaylistManager for it. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75596_activity_title);

        // The stub is inflated first because the play, pause and stop buttons found below live in
        // the inflated radio controls layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The null checks let a button found earlier be reused; each button found gets this
        // activity as its click listener.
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

        // The layout must provide the recycler; it is used without a null check here and in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent colour has not been resolved yet.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // True when the info dialog was showing or a fetch was pending; onCreate passes a max age
        // of 0 instead of one day to loadPlaylist in that case.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item counts as restoring track info even if the dialog itself was
            // not showing.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle both shows it and keeps statusText for the
            // next save.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh menu flags come back before onCreateOptionsMenu runs, so a progress
            // indicator that was showing is shown again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity keeps its saved state
        // instead. AutoPlayTrack -1 means nothing to play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        // When the playlist manager is not loading or expanding, an expandable playlist is loaded
        // from its saved file. Otherwise the playlist is built straight from the resource arrays.
        if (!Radio75596_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75596_track_types,
                    R.array.Radio75596_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start with no info dialog the saved file may be up to
                // DateUtils.DAY_IN_MILLIS old; while restoring track info the max age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built on the spot from the four resource arrays,
                // with the stored shuffle mode and repeat off, and attached to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75596/radio_playlist_401260_432666_75596";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio75596_track_files,
                        R.array.Radio75596_track_titles, R.array.Radio75596_track_descriptions,
                        R.array.Radio75596_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                setupPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // flag restored from its saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio75596_track_types,
                                R.array.Radio75596_track_files);
            }

            // While an expansion runs, the refresh progress is shown, or deferred until the menu
            // exists.
            boolean loading = Radio75596_PlaylistManager.isExpanding(this);
            if (loading) {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);

        // The display rotation at creation time is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 3 is the cancellable progress dialog shown while info loads; dialog 2 shows the
     * loaded info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info, dialog 3 the progress while it is being fetched.
        switch (id) {
            // Indeterminate because the fetch reports no progress until its result arrives.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling stops the task and clears pendingTrack so a recreated
                        // activity does not restart the fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrack = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one.
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh entries, and stores the
     * refresh item for the progress indicator.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When kept, the share entry is shown as a toolbar action with the share icon.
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

        // The refresh entry exists only when needRefreshAction is true. A progress request made
        // before the menu existed is carried out here through updateRefreshMenu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the banner into the content ad layout after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        // Cleared so nothing in this finishing activity keeps calling the service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the menu entries; repeat entries are handled only with a playlist, and anything not
     * marked handled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }

                break;
            }
            // Share text comes from the service's now-playing text plus a shareable uri, else from
            // the playlist's current item through describeTrack, else from the app name.
            case R.id.share: {
                String title = "";
                // Example: with now-playing text "Song A" and no shareable uri, the shared text is
                // the listening_to string filled with "Song A".
                if (audioService != null && audioService.hasTrack()) {
                    String now_playing_text = audioService.getNowPlayingText();
                    if (now_playing_text != null && now_playing_text.length() > 0 &&
                            !now_playing_text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, now_playing_text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                      
                        }

                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the text describes whatever item the playlist
                    // cursor points at.
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = describeTrack(audioItem);
                }

                // An empty result falls back to a "listening to" text naming the app, so the share
                // intent is never sent with empty text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(Radio75596.this,
                            appAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }
            // Saves the scroll position and state first, then asks the PlaylistManager to expand
            // again; progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                handled = true;
                // Saved before the reload so the list position can be restored when the new
                // playlist is attached.
                savePlaybackState();

                loadAndExpandPlaylist();

                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and player state on every pause so a recreated or restarted activity can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Set in onRetainCustomNonConfigurationInstance and cleared here.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or, for dialog 3, starts the background fetch
     * matching the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);

                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);

                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);

                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);

                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after layout, when the
                        // ScrollView knows its content height; a scrollTo before that would be
                        // clamped.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the fetch for pendingTrack; the chosen task's result is shown later through
            // showTrackInfo.
            case 3: {
                final AudioItem item = pendingTrack;
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Radio75596TrackInfoErrorRunnable(this));
                    }

                    return;
                }

                // Live streams use a stream info task unless the uri equals lastBadHtml; a null
                // uri also skips the fetch, and empty info is shown.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrack = item;
                        Radio75596TrackInfoResultListener listener = new Radio75596TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Shows the dialog with empty stream data, so only the title and description
                    // are filled.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingTrack = item;

                Radio75596ShowTrackInfoCallback listener = new Radio75596ShowTrackInfoCallback(this, item);
                // Bundled assets are read through an AssetFileDescriptor instead of being fetched
                // by uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        // Asset paths are relative to the playlist's base directory, if any.
                        String path = item.uri;
                        String basePath = playlist != null ? playlist.folder : null;
                        // Example: with basePath "music" and uri "a.mp3", the asset path is
                        // "music/a.mp3". A null or empty base uses the uri unchanged.
                        String assetPath = basePath != null && !"".equals(basePath) ? basePath + "/" + path : path;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingTrack = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Radio75596ShowBlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item has its info read from its uri by the remote task.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion and SAVED a load with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status read here is the manager's own record of its last step.
            PlaylistStatus state = Radio75596_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                loadAndExpandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, menu flags, expandability and track title; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while the dialog is showing; otherwise no value
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor started avoids a second bind while the first is
        // still pending.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;

            Intent i = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player-type extra travel with the binding intent.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the service cannot be found, which leaves cacheBound
        // false so the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
        // within this app's process.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null and this returns at once; the service
        // connection calls it again once bound.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save or expansion is running. It then stops the cache
     * sync, unbinds and unregisters everything that onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The isSavingOrExpanding check keeps a save from overlapping a running save or expansion.
        if (playlistExpandable && !Radio75596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task makes its loop stop at the next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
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

        // Nulling the views makes them be found again after restart; a null trackTitleView also
        // makes updateNowPlayingUi set the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred flag, since the broadcast that
        // would end it is no longer received.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75596_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Static bridges that give other classes in the package access to this activity's private
     * members; each clears or shows through the given instance and returns a constant.
     */
    static void showTrackInfo(Radio75596 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Returns 0, the value just stored.
     */
    static int resetTrackInfoScroll(Radio75596 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75596 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75596 radio) {
        radio.currentTask = null;
        return null;
    }

    private static String getBroadcastEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the path, modes and owner of this screen and places it in the
     * manager, then sends EXPAND with the four resource array ids and the file name. The result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void loadAndExpandPlaylist() {
        Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75596_PlaylistManager.class);
        // The path and owner class name match those used by the non-expandable build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75596/radio_playlist_401260_432666_75596";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist is set before the service starts, so the manager has it when the EXPAND
        // intent arrives.
        Radio75596_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75596_track_files);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75596_track_titles);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75596_track_descriptions);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75596_track_types);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75596_playlist.json");
        // Asks the manager to save the expanded playlist, so PLAYLIST_EXPANDED needs no extra save
        // here.
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Shows the refresh progress, or defers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the list position saved
     * by savePlaybackState, then honours a pending autoplay or resume request.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // "listIndex" is the first fully visible row written by savePlaybackState; 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay and resume both need the playlist and a bound service; otherwise they stay
        // pending for the service connection.
        if (playlist == null || audioService == null) return;

        // Example: with AutoPlayTrack 2 and the service stopped, playTrack(2) runs; with the
        // service playing, nothing plays. Either way autoPlayTrack goes back to -1 and
        // resumePending to false.
        if (autoPlayTrack >= 0) {
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !thisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            resumePending = false;
        } else if (resumePending) {
            boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !thisPlaylist)) {
                playTrack(0);
            }
            resumePending = false;
        }
    }

    /**
     * Builds the share description: title, then a bracket with album, artist and year when any
     * exist, then a shareable uri. An untitled item uses its uri. The result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album "LP" and artist "Band" with no year give "Song (LP,
                // Band)"; only artist "Band" gives "Song (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = audioItemTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = audioItemTitle;
                }

                // A shareable uri is added after a space, so the shared text also carries the
                // link.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }
            } else {
                // Untitled items fall back to their uri; with no uri either, the title stays empty
                // inside the format string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }


        // The text is passed through the listening_to format even when empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then makes sure storage permission is granted before setting the sound.
     * When it is granted already, the request code maps to a RingtoneManager type and the pending
     * fields are cleared.
     */
    private void requestSetAsSound(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;

        // Without storage permission the request continues in onRequestPermissionsResult, with the
        // request code 1, 2 or 3 matching its cases.
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The rationale path uses pendingRingtoneType as the
                                        // request code; it equals requestCode because both were
                                        // stored at the top of this method.
                                        ActivityCompat.requestPermissions(Radio75596.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;

                                        break;
                                    }

                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other code sets
            // nothing.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case 2: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case 3: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            // Cleared after the direct path so a later permission result does not repeat the
            // request.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing expireMs as the maximum age. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a full expansion.
     */
    private void loadPlaylist(long expireMs) {
        Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.action.LOAD", null,
                Radio75596.this, Radio75596_PlaylistManager.class);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75596_playlist.json");
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMs);
        startService(serviceIntent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to onCancel.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows a toast and stops. Passing checks send the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ?
                playlist.getItem(index) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone radio; notification and alarm sounds pass this check.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist folder goes along with the item.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(serviceIntent);
    }

    /**
     * Can be reached from a background callback, so the task fields are cleared at once and all
     * dialog work is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        currentTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            // On the UI thread the progress dialog is removed, fields are filled, the scroll
            // offset reset to 0 and dialog 2 shown.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio75596.this.removeDialog(3);

                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields for dialog 2 from the item and an optional stream result. Artist, album and
     * year are always set empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, LoadResult result) {
        String shoutcast;
        // A null result or the shared empty result gives only the item title and no shoutcast
        // block.
        if (result != null && result != LoadResult.empty()) {
            String nl = System.getProperty("line.separator");

            // Example: item title "Radio" and stream title "Now" give "Radio", a blank line, then
            // "Now", using the system line separator.
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? audioItem.title + nl + nl + result.getStreamTitle() : audioItem.title;

            // Five lines: online or offline (status 0 is offline), current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null uri, and for one equal to lastBadHtml; both lead the live-stream branch to
     * show empty info.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name to a path through the service; false when the service is
     * unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Picks the text colour from the toolbar theme (-1) or from the image, derives the accent from
     * the theme tint, then tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarTheme(int textColorFromImage) {
        // A theme resource id of 0 leaves textColor at its previous value.
        if (textColorFromImage == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = textColorFromImage;
        }

        // The accent starts as the text colour and is replaced by the theme tint when a toolbar
        // theme exists.
        accentColor = textColor;
        int resId = ThemeUtils.getThemeResId(Radio75596.this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(textColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gate used throughout: true only when the service is bound and holds the same playlist as
     * this screen, per isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M write-settings permission needs no runtime grant, so true; from M onward
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks the user; OK opens the system write-settings page for this
     * package, and the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package uri makes the system page show the setting for this
                                // app only.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;

                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service holds a different playlist by isSameAs, the service is left
     * alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The carry-over runs only when the service's playlist does not match the
                // activity's current one; a matching one skips straight to copying the player
                // state.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept if it still points at the service's current item;
                    // otherwise the item is searched in the new playlist, first as an item and
                    // then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the current item moved from index 4 to 6 after expansion, so the
                    // new cursor becomes 6; a search result of -1 fails isValidIndex and leaves
                    // the cursor as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets the new playlist show the same play, pause or stop
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE, and shows the toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;

        // commit writes synchronously, so the stored mode is in place before this returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (mgr == null) return true;

        // A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE
        // means no phone radio.
        return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the shuffle mode on the local and the service playlist, which may be the same object,
     * and stores it under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The mode that setPlaylistMode stores under PLAYLIST_MODE, SEQUENTIAL until one is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // An unset preference yields SEQUENTIAL's name.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Moves the playlist cursor, then asks the service to play the index; the item is looked up
     * through the adapter, and nothing is sent without one or without a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The recycler is used without a null check, so the layout must provide it before any
        // track is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent i = new Intent(audioService.getPlayAction(), null,
                Radio75596.this, audioService.getClass());
        i.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
        startService(i);

        // Nulling the title view makes updateNowPlayingUi take the new now-playing text from the
        // service.
        trackTitleView = null;

        // When the service is not bound yet, binding with the same play intent makes its
        // connection callback finish the UI update.
        if (!audioServiceBound) {
            audioServiceStarted = true;

            bindService(i, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences
     * which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the list position, player state name and current track index in this activity's
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Example: when no row is fully visible this returns -1, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state still
     * carries it.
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
     * Places the current playlist in the manager and then asks it to save to the JSON file; the
     * PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.action.SAVE", null,
                Radio75596.this, Radio75596_PlaylistManager.class);
        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75596_playlist.json");
        // Set before startService so the manager has the playlist when the SAVE intent arrives.
        Radio75596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Refresh menu entry kept by onCreateOptionsMenu; null when the menu has no refresh entry or
     * has not been built.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu then
     * starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh item's action view as a progress indicator; without the item the request
     * is deferred through startProgressWhenReady.
     */
    private void updateRefreshMenu() {
        boolean menuActive;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            menuActive = false;
        } else {
            menuActive = true;
        }

        startProgressWhenReady = menuActive;
    }

    /**
     * Collapses the progress indicator and drops any deferred request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then only its text changes.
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
     * Names the sound type for toast messages; only the ringtone, notification and alarm types are
     * accepted.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;

                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;

                break;
            }

            // Any other type is a programming error, so it throws instead of returning a name.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    private void setCurrentTime(String time_s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time_s);
        }
    }

    /**
     * Stops the blink only when the time view is known, and leaves it visible even if the blink
     * stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at "0:00" after playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it holds this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                // The title is set only when the view reference was cleared (after onStop or
                // playTrack), so a newer broadcast title is not overwritten.
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentTime = audioService.getPosition();
            // A position of -1 means none is known yet, shown as "0:00".
            setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing pending callbacks first keeps repeated calls from running two update
                // loops at once.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates position once per second and posts itself again while the service is playing, so the
     * loop ends when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            // With a seek bar both bar and time text are updated, and the bar carries the next
            // tick; otherwise the time view carries it.
            if (seekBar != null) {
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

                return;
            }

            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * On connection the activity takes the service reference, refreshes the UI, and either adopts
     * the service's playlist or gives the service its own, then honours pending autoplay or
     * resume.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceReference.get();
            audioServiceBound = true;

            updateNowPlayingUi();

            // A paused session of this playlist starts the blinking time view right away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist that is null or empty is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only a playlist that isSameAs reports as the same one is adopted. From
                    // then on, the list view and the service share one Playlist object, so index
                    // changes made by either are seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use service playlist if available
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service receives this screen's playlist with auto start off, so handing
                    // it over does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay index wins over a resume request, and both are consumed after
                // one playTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                    return;
                }
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service is bound it selects the shared cache file, merges this screen's cache
     * file, and starts a CacheSyncTask to bring list states in line.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            // The cache file is selected before the merge so the merged entries land in that file.
            audioCacheService.selectCacheFile("audio_cache.dat");

            audioCacheService.mergeCacheFile("Radio75596_cache.dat");

            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio75596.this;
            cacheTask.execute();
        }

        // Clears the bound flag so the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Receives player broadcasts and updates the controls; broadcasts are ignored while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first, so state, position and title changes from another playlist never
            // reach these controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String state_s = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; Stopped resets progress, Preparing shows the
                // new title at 0:00, Playing restarts the position loop, Paused shows play and
                // starts blinking.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_s);
                switch (state) {
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }
                }

                // Rows are repainted after any state change so each row can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text; while stopped, any other new text is
                // blanked unless the title already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // Display the error message.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Receives PlaylistManager results: a loaded or expanded playlist replaces the current one, a
     * missing file starts an expansion, and expansion errors end the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds this screen's old one, so it should get the new one.
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The loaded playlist gets repeat off and the stored shuffle mode, keeps the
                // service's track through syncServicePlaylist, and is saved back to the file.
                Playlist newPlaylist = Radio75596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = playlistMode;

                    syncServicePlaylist(newPlaylist);
                    playlist = newPlaylist;

                    setupPlaylistView();

                    // Saving right after loading writes the playlist with its new modes back to
                    // the file.
                    savePlaylist();

                    // The service is handed the new playlist only when it was playing this
                    // screen's playlist or none.
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved file the playlist is rebuilt from the resource arrays through
                // expansion.
                loadAndExpandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same pre-check as for a loaded playlist; no save follows because the expand
                // request asked the manager to save.
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio75596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Keeps the service's current track on the expanded playlist before the list
                    // is rebuilt.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is done, so the refresh progress ends whether or not a playlist came
                // back.
                hideRefreshMenu();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.zaldedex.Classic.Country.Music.Radio75596.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by ending the refresh progress; load
                // and save errors are ignored.
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread, reads the playlist and both services from the activity once,
     * updates cache entries item by item, and reports whether anything changed so the list is
     * repainted on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75596 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once, so a later playlist swap does not change the items this run
            // checks.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService service = activity.audioService;
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (currentPlaylist != null && cache != null) {
                // Read once per run to decide whether queued downloads may start.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (service != null) {
                    boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(service.getPlaylist());
                    // The current item matters only while the service plays this playlist;
                    // otherwise the empty item is compared.
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            service.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) continue;

                        String fromUri = item.uri;

                        boolean foundCurrentItem = item.isSameAs(currentItem);

                        if (cache.hasItem(fromUri)) {
                            CacheItem cacheItem = cache.getItem(fromUri);

                            // A cached flag is dropped when its file is gone; a DOWNLOADED state
                            // becomes cached when its file exists and falls back to NONE when it
                            // does not.
                            if (cacheItem.cached) {
                                // Drop the downloaded flag if the cached file is gone.
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(fromUri, true);
                                } else {
                                    cache.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items resume downloading only when the network allows it and
                            // the item is downloadable and not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !foundCurrentItem)) {
                                // Marking rows as PLAYING or STREAMING that are not the service's
                                // current item of this playlist as STOPPED clears old play
                                // indicators.
                                cache.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item takes STREAMING or PLAYING from the service, or PAUSED;
                        // when neither playing nor paused its status is left unchanged.
                        if (isPlayingCurrentPlaylist && foundCurrentItem) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState status;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cacheService = cache;
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = cache;
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A stopped player leaves the current item's cache state as it is.
                                if (!service.isPaused()) {
                                    continue;
                                }
                                cacheService = cache;
                                status = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemStatus(fromUri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since play states
                    // cannot be known.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) continue;

                        String fromUri = item.uri;

                        if (!cache.hasItem(fromUri)) {
                            continue;
                        }

                        CacheItem cacheItem = cache.getItem(fromUri);

                        // A cached entry whose file still exists needs no change.
                        if (cacheItem.cached) {
                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            cache.setItemFlag(fromUri, false);
                        } else {
                            // Only entries marked DOWNLOADED are rechecked; other states are left
                            // as they are.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                cache.setItemFlag(fromUri, true);
                            } else {
                                cache.setItemStatus(fromUri,
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and repaints the rows only if the run was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The recycler may be gone by the time this runs, so it is checked before use.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
