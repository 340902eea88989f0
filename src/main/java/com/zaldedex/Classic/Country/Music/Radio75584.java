/*
 * Runs a radio playlist screen: it lists the tracks, binds to AudioService for playback and to
 * AudioCacheService for downloads, and keeps the controls in step with the local broadcasts the
 * services send. The playlist is built straight from string-array resources, or, when it can be
 * expanded, comes from Radio75584_PlaylistManager, which loads, expands and saves it and replies
 * with broadcasts handled by PlaylistManagerReceiver. Service bindings and broadcast receivers are
 * set up in onStart and released in onStop, and most service calls are guarded by a null check on
 * audioService. Context-menu actions cover a track-info dialog, sharing, downloads and setting a
 * track as a ringtone, notification or alarm sound; the sound actions pass through storage and
 * write-settings permission steps that park the request in pendingType and pendingIndex. Shuffle
 * and repeat choices are written to shared preferences and pushed to both the local playlist and
 * the service's copy.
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
 * The adapter reports row taps through onItemClick and long-press menus through
 * onCreateContextMenu, and the transport buttons report through onClick, so this activity is the
 * single place where list and button input reaches the services.
 */
public class Radio75584 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the gathered metadata. It is opened by showTrackInfo once a fetch finishes, and its
     * rows are filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * An indeterminate progress dialog. Opening it is what starts the info fetch, because
     * onPrepareDialog launches the task for trackInfoItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;

    private int toolbarColor;
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
     * time before the first connection, so each use checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds. It stops onStart from
     * issuing a second bind while the first connection is still pending.
     */
    private boolean bindingStarted = false;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound request
     * that is waiting for a permission answer; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;

    /**
     * These flags decide which context-menu entries are added and whether the matching actions
     * run. As initialised, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor, and it is passed
     * to AppUtils.getAppName when building the fallback share text.
     */
    int appAccentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index to play as soon as the audio service is connected, read from the "AutoPlayTrack" extra
     * of a fresh launch; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Whether the next blinker tick shows or hides the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; dialog work from finished info tasks is
     * posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is built or when refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the menu exists, so onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist resources describe a list that Radio75584_PlaylistManager must load
     * or expand rather than one built directly.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track-info dialog is meant to be on screen; together with the texts below it
     * is saved so the dialog reappears after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It stays non-null for the length of a fetch and is
     * saved in the bundle, so a recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Compared against a stream URI by isNewBadHtml; volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's rows and scroll view.
     */
    private View trackInfoView;

    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    /**
     * True once bindService for the cache service returned true; cleared on disconnection or in
     * onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null only while it is registered with the LocalBroadcastManager between
     * onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the audio service binding: it adopts or hands over the playlist and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; if that reference yields null,
            // audioService stays null and the blocks below are skipped.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Draws the title, time and play/pause state first, so the controls show the service's
            // current state before any playlist is handed over.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // Calls stopBlinking, which starts the blinker, so the time label flashes
                    // while this playlist is paused.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service that already holds a non-empty playlist keeps it; if that list is
                    // the same as ours, its instance replaces ours so the screen and the service
                    // share one current index and one set of modes.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Player type 3 is the same value this screen puts in every
                            // PLAYER_TYPE extra and sets on every hand-over.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The adapter is switched to the service's instance too, otherwise
                            // rows would mark the current track from the old object.
                            PlaylistAdapter fileAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (fileAdapter != null) {
                                fileAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // A track index from the launch intent wins over a generic auto-start, which
                    // plays from index 0. Both flags are cleared so a reconnection does not
                    // restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it chooses the shared cache file, merges this screen's
     * own cache data into it, and starts a background sync of the list's cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The shared file is selected before the merge, so this screen's entries are merged
            // into audio_cache.dat rather than the other way round.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75584_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio75584.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The listener belongs to the lost binding and is dropped with it.
            cacheListener = null;
        }
    };

    /**
     * Makes trackIndex current and asks the service to play it. Nothing happens without an adapter
     * item at that index or without a connected service.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter fileAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = fileAdapter != null ? (AudioItem) fileAdapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service always gets this screen's playlist before the play command, so the
                // index in the intent refers to the list the user tapped.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                // The play command goes through startService, so the service keeps running after
                // this activity unbinds.
                startService(intent);
                // Dropping the cached view makes the next refreshPlaybackUi reread the now-playing
                // text, because it only sets the title when trackTitleView is null.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent starts the
                // connection, and onServiceConnected will refresh the controls.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int selectedIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(selectedIndex)) {
                final int ITEM_GROUP_RINGTONE = 1;
                final int ITEM_GROUP_NOTIFICATION_SOUND = 2;
                final int ITEM_GROUP_ALARM_SOUND = 3;
                final int ITEM_GROUP_SHARE = 4;
                final int ITEM_GROUP_TRACK_INFO = 6;

                AudioItem item;
                item = this.playlist.getItem(selectedIndex);
                // The info entry is added only when the item exists; without it the header falls
                // back to a generic title.
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(ITEM_GROUP_TRACK_INFO,
                            selectedIndex,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry also needs a device with telephony, as reported by
                    // canSetRingtone.
                    if (canSetRingtone()) {
                        contextMenu.add(ITEM_GROUP_RINGTONE,
                                selectedIndex,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu.add(ITEM_GROUP_NOTIFICATION_SOUND,
                            selectedIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(ITEM_GROUP_ALARM_SOUND,
                            selectedIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(ITEM_GROUP_SHARE,
                            selectedIndex,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio75584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The constant string "Radio" is reported as the screen type.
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
        // Asks the shared parentChecker whether the parent can be reached, passing the string
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = false;
        switch (requestCode) {
            case 50:
                // The result code is not used; what counts is whether the permission is now
                // granted. A granted request is resumed with the parked type and index.
                granted = canWriteSettings();
                if (granted) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSound(pendingType, pendingIndex);
                    }
                }
                else {
                    // Refusal drops the parked request so a later permission answer cannot act on
                    // it.
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        // Every result, including code 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before each play command, so play
                    // always resumes this screen's list at its current index, or at 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    this.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent only as commands; the button state changes later,
                    // when the service's STATE_CHANGED broadcast arrives.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, prev and next are commands to the
                // service. Otherwise only the local cursor moves and the list is redrawn to mark
                // the new current row.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio75584.this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Radio75584.this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        // MANUAL tells the playlist that the move came from the user rather than
                        // from the end of a track.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Reads the stored mode and flips it: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        // The item id is the track index set in onCreateContextMenu, and the group id selects
        // the action. An id of -1 is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            boolean processed = true;
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
                // write-settings permission the request proceeds at once; without it the user is
                // first sent to the system screen.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        // Shares a text line for the chosen track. If the text comes out empty it
                        // falls back to "listening to" with the app name; if the item or playlist
                        // is missing, a toast explains why instead.
                        AudioItem audioItem = null;
                        Intent intent = null;
                        int messageId = 0;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appAccentColor);
                                    text = this.getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    // Records the item and opens the progress dialog; onPrepareDialog then starts
                    // the fetch for that item.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and has it played when the download is done. Only
                // downloadable items that are not live streams qualify.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                // Each PendingIntent takes its own request code from
                                // RequestCodes.next().
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                // The play intent names the playlist by id and carries the
                                // manager's action prefix and the track title, so the service can
                                // find the track later without this activity.
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio75584_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                                }
                                // A load request for this screen's saved playlist file rides along
                                // as a PendingIntent, so the playlist can be loaded first if the
                                // service no longer holds it.
                                Intent loadIntent = Radio75584_PlaylistManager
                                        .createLoadIntent(this, "Radio75584_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent
                                        .getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent playIntent = PendingIntent
                                        .getService(this,
                                                playRequestCode,
                                                intent,
                                                0);
                                // With the cache service bound, the download starts through the
                                // binder; otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent starts the cache service directly.
                                if (playIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(audioItem.uri,
                                                false,
                                                true,
                                                playIntent);
                                    }
                                    else {
                                        intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        this.startService(intent);
                                    }
                                    this.getEventPrefix();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Downloads without playing, through the bound service or, failing that, a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the item is not even looked
                // up.
                case 13:
                    if (this.playlist != null) {
                        AudioItem audioItem = null;
                        if (this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the chosen track.
                case 14:
                    this.playTrack(trackIndex);
                    this.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    this.getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track; for any other row they do nothing.
                    if (this.audioService != null) {
                        if(this.playlist != null) {
                            if(this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null) {
                        if(this.playlist != null) {
                            if(this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Rewinds a track to the start. For the service's current track the player
                    // position is reset as well as the stored cache progress; for any other track
                    // only the cache progress is set to 0. The list is redrawn when either
                    // happened.
                    if (this.audioService != null) {
                        boolean wasPlaying = false;
                        if(this.playlist != null) {
                            if (this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.resetPosition();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                                }
                                wasPlaying = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                                wasPlaying = true;
                            }
                            if(wasPlaying) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, through the binder or with a DELETE intent to the
                    // cache service.
                    if (this.playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups are left to the superclass, which also receives every item whose
                // id is -1.
                default:
                    processed = false;
            }
            if (processed) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status broadcasts are local to the app, so receivers are registered on this manager in
        // onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio75584_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps the id that the inflated root has in radio_controls. If inflation yields
            // nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only while the fields are still null, and each found button
        // reports to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows keep a fixed size, so adapter changes do not relayout the whole RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is resolved once and reused for the share fallback text.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // recreating is true when a track-info dialog was showing or a fetch was running. Such a
        // restart loads the playlist with a maximum age of 0 instead of one day.
        boolean recreating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            recreating = showingTrackInfo;
            // The key spelling "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                recreating = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text into the label right away, before any service connection.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the auto-play index is
        // not applied again.
        if(startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoStartPending = false;

        // If the manager is not already loading or expanding, the playlist is set up here;
        // otherwise this screen waits for the manager's broadcast.
        if (Radio75584_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75584_track_types, R.array.Radio75584_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the manager's
                // MAX_AGE_MILLISECS extra.
                this.requestPlaylistLoad(showingTrackInfo || recreating ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays,
                // with the stored shuffle mode and repeat off, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75584/radio_playlist_401260_432666_75584";
                expander = expander.fromResources(this,
                        R.array.Radio75584_track_files,
                        R.array.Radio75584_track_titles,
                        R.array.Radio75584_track_descriptions,
                        R.array.Radio75584_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The owning class name is stored with the playlist; isSameAs and matches may
                // compare it when telling playlists apart.
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                updatePlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values read
                // above stay.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75584_track_types, R.array.Radio75584_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If expansion is already running, the refresh spinner is requested now, or deferred
            // until the menu exists.
            if(Radio75584_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            // Keeps the display rotation seen at creation in lastRotation.
            lastRotation = rotation;
        }

        // 0xffffffff is the sentinel that makes applyColors take the text colour from the toolbar
        // theme.
        applyColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated with no parent, because the AlertDialog supplies its own container; the
                // view is kept so onPrepareDialog can fill it.
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after rotation.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next request builds a fresh one. If no task is
                                // running, nothing is cleared.
                                if(trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog =  super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem = null;
        // Share is shown as an always-visible action with the share icon when showShareAction is
        // set, and removed otherwise.
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // For expandable playlists the refresh item is kept, and a spinner requested before the
        // menu existed is started now. Otherwise the item is removed and refreshItem cleared.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshIndicator();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and false as extra arguments; its result is
        // what this method returns.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass, the banner in contentAdLayout is loaded again.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled, so its result cannot open a dialog on a dying
        // activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The goto-current-track item only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so updatePlaylistView can return
                // to it when the expanded list arrives.
                saveListState();
                startPlaylistExpand();
                this.getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text comes from the service when it has a track, otherwise from the
                // playlist's current item, and falls back to the app name when both yield nothing.
                String text = "";
                if (this.audioService != null) {
                    if (this.audioService.hasTrack()) {
                        String title = this.audioService.getNowPlayingText();
                        // The now-playing text is used only when it is non-empty and not the "no
                        // track" placeholder; a shareable URI of the current item is appended
                        // after a space.
                        if (title != null && title.length() > 0) {
                            if (!title.equals(this.getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.hasShareableUri()) {
                                if (text.length() > 0) {
                                    text = text + " ";
                                }
                                text = text + currentItem.uri;
                            }
                        }
                    }
                    else {
                        if (this.playlist != null) {
                            // A current index of -1 means nothing is selected, so no text is built
                            // from the playlist.
                            if (this.playlist.getCurrentIndex() != -1) {
                                AudioItem playlistItem = this.playlist.getCurrentItem();
                                text = buildListeningText(playlistItem);
                            }
                        }
                    }
                }
                else {
                    if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            AudioItem playlistItem = this.playlist.getCurrentItem();
                            text = buildListeningText(playlistItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    String appName = AppUtils.getAppName(this, appAccentColor);
                    text = this.getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio75584.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        boolean handled = false;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Filling is skipped unless the dialog should be showing and its view exists.
                if(showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;
                    final ScrollView scrollView;
                    String text;
                    View heading;
                    View line;
                    handled = true;

                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // A missing or empty title is replaced by the "track has no title" string,
                        // so the title row is never blank.
                        text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Artist, album, year, trackInfoShoutcast and description rows each have a
                    // heading, a line and a text view. With a non-empty value all three are shown
                    // and the text set; otherwise all three are hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, because the
                            // scroll view can only scroll once the new text is laid out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // No item means there is nothing to fetch; handled stays false and an error
                // runnable is posted instead.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    handled = true;
                    // A live stream is queried with StreamInfoTask only when its URI differs from
                    // lastBadHtml; an equal URI goes straight to an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.trackInfoItem = item;
                            Radio75584TrackInfoResultListener trackInfoCallback = new Radio75584TrackInfoResultListener(this, item);
                            StreamInfoTask infoTask = new StreamInfoTask(trackInfoCallback);
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            this.showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        Radio75584ShowTrackInfoCallback trackInfoCallback = new Radio75584ShowTrackInfoCallback(this, item);
                        // A bundled asset is opened from the playlist's folder when one is set,
                        // for example folder "audio" and uri "a.mp3" give "audio/a.mp3", and its
                        // descriptor is handed to AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                            this.trackInfoTask = infoTask;
                            try {
                                String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                infoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio75584ShowBlankTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is looked up by URI with RemoteTrackInfoTask.
                            RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(trackInfoCallback);
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                if(!handled) {
                    if (this.handler != null) {
                        this.handler.post(new Radio75584TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Type 3 maps to sound type 4, the value startSetRingtone and getSoundTypeName
                    // use for alarms.
                    startSetRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after any answer, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75584_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The current scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is not saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3. bindingStarted prevents a
        // second bind while the first is still pending.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The null checks after new always pass; each receiver is registered right after it is
            // created.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }

        // Ringtone results arrive as RINGTONE_SET or ERROR broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }

        // The playlist manager reports loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Redraws from the service state in case it changed while the screen was stopped.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            // The playlist is written only when the manager is neither saving nor expanding, so a
            // running job is not overlapped with a second write.
            if (Radio75584_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistToFile();
            }
        }

        if(this.cacheSyncTask != null) {
            // Cancelling the sync task makes its loop stop and its onPostExecute skip the redraw.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbinding resets bindingStarted as well, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // Dropping the cached views makes them be looked up afresh, and the title reread, after
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is collapsed and the pending-spinner flag cleared, so a stale request does
        // not restart it.
        this.stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the shared audio_main layout, and onCreate inflates the radio controls
        // into its stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text from title, album, artist and year. Title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)"; a shareable URI is appended after a
     * space. With no title only the URI is used, and with neither the text stays empty.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // gets no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // The built text is placed into the listening_to string, so the result contains that
        // string's wording even when trackInfo is empty.
        return this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound once storage permission is
     * granted. type is 1, 2 or 3 and is also used as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void setAsSound(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises explaining the request, a confirm dialog comes first; OK asks
            // for the permission, while the other button or cancelling clears the parked request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio75584.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        confirmListener,
                        cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // With permission already granted the work starts at once; type 3 becomes sound type 4
            // and the parked request is cleared.
            switch (type) {
                case 1:
                    startSetRingtone(pendingIndex, 1);
                    break;
                case 2:
                    startSetRingtone(pendingIndex, 2);
                    break;
                case 3:
                    startSetRingtone(pendingIndex, 4);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file; maxAgeMillis is passed
     * as the MAX_AGE_MILLISECS extra, for example 0 after a recreation or one day on a normal
     * start.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.action.LOAD",
                null,
                this,
                Radio75584_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75584_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player, off
     * the UI thread, and redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75584 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean stateChanged = false;
            // The service and playlist references are read once at the start; a change to the
            // activity's fields during the run is not seen.
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            Playlist playlist = activity.playlist;
            if(playlist != null) {
                if(audioCacheService != null) {
                    // isDownloadAllowed decides whether queued downloads are resumed during this
                    // pass.
                    boolean allowCellular = NetworkState.isDownloadAllowed();
                    if (audioService != null) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        // When the service plays another list, the empty item stands in for the
                        // current item, so no row of this list counts as current.
                        AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                        int count = playlist.size();
                        // Each pass of the loop checks isCancelled, so cancelling in onStop ends
                        // the walk early.
                        for (int index = 0; index < count && !isCancelled(); ++index) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        // A file marked downloaded counts as playable only when
                                        // the file still exists. Otherwise the flag is cleared.
                                        boolean canPlay = activity.isCachedFile(cacheItem.fileName);
                                        if (!canPlay) {
                                            audioCacheService.setItemFlag(uri, false);
                                            stateChanged = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPlayable
                                                = activity.isCachedFile(cacheItem.fileName);
                                        if (isPlayable) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A QUEUED item is downloaded again only when downloads are
                                    // allowed and it is downloadable and not a live stream.
                                    if (allowCellular && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                            audioCacheService.download(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark on any row other than the
                                        // service's current item is stale and becomes STOPPED.
                                        if (!playingThis || !isCurrentItem) {
                                            audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            stateChanged = true;
                                        }
                                    }
                                }
                                // The service's current item takes its state from the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused. This
                                // runs even when the cache has no record for it.
                                if (playingThis && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        stateChanged = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int count = playlist.size();
                        for (int index = 0; index < count && !isCancelled(); ++index) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String uri = item.uri;
                                if (audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);
                                    if (cacheItem.cached) {
                                        boolean canPlay = activity.isCachedFile(cacheItem.fileName);
                                        if (!canPlay) {
                                            audioCacheService.setItemFlag(uri, false);
                                            stateChanged = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPlayable
                                                = activity.isCachedFile(cacheItem.fileName);
                                        if (isPlayable) {
                                            audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed for AsyncTask; true means at least one record changed.
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean)result;
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if(!isCancelled() && stateChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Static entry points that reach this instance's private track-info state; the reset and clear
     * helpers return 0 or null after clearing.
     */
    static void showTrackInfo(Radio75584 radio, AudioItem item, LoadResult trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int resetTrackInfoScroll(Radio75584 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75584 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75584 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Ends a fetch: clears the task and item at once, then on the handler's thread removes the
     * progress dialog, stores the texts, resets the scroll and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = false;
        if(uri != null) {
            if (uri.equals(this.lastBadHtml) == false) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be a different
     * object, then stores its name under "PLAYLIST_MODE" in getPrefs.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A private preferences file shared by the audio screens; the list position lives apart from
     * it, in this activity's own getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Passes the repeat mode to the service through setRepeatMode and to our playlist directly,
     * then stores its name under "REPEAT_MODE"; a null or empty toastString shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's preferences.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString(
                                "playerState",
                                this.playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a local playlist exist and the service's playlist is the same
     * as ours; many commands and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    private void applyColors(int fgColor) {
        // The sentinel 0xffffffff means "derive the colour": the text colour of the toolbar
        // theme. If the theme attribute is 0, textColor stays as it was.
        if (fgColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                fgColor = ThemeUtils.getTextColor(toolbarContext);
                this.textColor = fgColor;
            }
        } else {
            this.textColor = fgColor;
        }

        // The accent starts as the text colour and is replaced by the toolbar theme's tint of that
        // colour when a toolbar theme is set.
        this.accentColor = this.textColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.accentColor = ThemeUtils.getTintColor(toolbarContext, this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and time labels get the same text colour.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService after checking that external storage is
     * mounted, the index is valid, the item is not a live stream and, for ringtones (type 1), that
     * the device has telephony. Each failed check shows its own toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification (2) and alarm (4) sounds skip the telephony check.
                        if (canSetRingtone() || (ringtoneType != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time label is looked up lazily and the text is dropped silently if the layout has no
     * such view.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Stops the blinker and makes the time label visible, leaving it shown rather than stuck
     * hidden mid-blink. It does nothing until the label has been looked up.
     */
    private void restartBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }
    }

    /**
     * Records the text in statusText even when the label cannot be found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(String nowPlayingText) {
        this.statusText = nowPlayingText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventPrefix() {
        String prefix = "Radio";
        prefix = prefix.toLowerCase();
        prefix += "_" + "event";
        return prefix;
    }

    /**
     * Accepts only 1, 2 and 4; any other value, such as 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String type = "";
        switch(soundType) {
            case 1:
                type = this.getString(R.string.ringtone);
                break;
            case 2:
                type = this.getString(R.string.notification_sound);
                break;
            case 4:
                type = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return type;
    }

    /**
     * Asks the playlist manager to expand the resource playlist and save the result to the
     * screen's file, then requests the refresh spinner.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio75584_PlaylistManager.class);

        // A skeleton playlist with the stored shuffle mode and repeat off is handed to the manager
        // through setCurrentPlaylist, while the resource ids and the file name travel in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75584/radio_playlist_401260_432666_75584";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedList = expander.build();
        Radio75584_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75584_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75584_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75584_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75584_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75584_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshIndicator();
    }

    /**
     * Shows the current playlist, restores the saved scroll row, then runs any pending auto-play
     * once the service is connected.
     */
    private void updatePlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls keep it and swap in the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio75584));
        } else {
            PlaylistAdapter fileAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (fileAdapter != null) {
                fileAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position 0 is used when no row was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and a service, the auto-play flags stay set for
        // onServiceConnected to use.
        if (this.playlist == null || this.audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isCurrentService = false;

            isCurrentService = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play does not interrupt: it starts only when the service is stopped, or paused
            // on a different playlist. autoPlayTrack is cleared whether or not it played.
            if (audioService.isStopped() == true
                    || (audioService.isPaused() == true && isCurrentService == false)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoStartPending) {
            boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() == true
                    || (audioService.isPaused() == true && isCurrentService == false)) {
                playTrack(0);
            }
        }
        else {
            return;
        }

        // Reached after either auto-play branch; the last else returns early and leaves the flag
        // untouched.
        autoStartPending = false;
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist; the intent carries only the
     * SAVE action and the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.action.SAVE",
                null,
                this,
                Radio75584_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75584_playlist.json");
        Radio75584_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blinker, making the time label flash; it is called when playback is paused.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Maps a cache file name to its path through the cache service and checks that the file
     * exists. It gives false when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFile(String uri) {
        boolean isCached = false;
        AudioCacheService cacheService = this.audioCacheService;
        if(cacheService != null) {
            if(uri != null) {
                if(uri.length() > 0) {
                    String path = cacheService.getItemPath(uri);
                    File file = new File(path);
                    if(file.exists()) {
                        isCached = true;
                    }
                }
            }
        }
        return isCached;
    }

    private void applyTrackInfo(AudioItem item, LoadResult trackInfo) {
        // LoadResult.empty() is compared by identity, so only that exact empty object counts as
        // "no info".
        if(trackInfo != null && trackInfo != LoadResult.empty()) {
            String trackInfoString;
            // With a result, the title is the item title, a blank line, then the stream title. For
            // "Station" and "Live Set" that is "Station", an empty line, "Live Set"; an empty
            // stream title leaves just "Station".
            String eol = System.getProperty("line.separator");
            trackInfoString = item.title;
            if(trackInfo.getStreamTitle().length() > 0) {
                trackInfoString += eol + eol + trackInfo.getStreamTitle();
            }
            this.trackInfoTitle = trackInfoString;
            // A status of 0 reads as offline, any other value as online.
            int statusId = trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            String status = getString(statusId);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            // trackInfoShoutcast becomes five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            this.trackInfoShoutcast = status +
                            eol +
                            currentListeners +
                            eol +
                            peakListeners +
                            eol +
                            maxListeners +
                            eol +
                            bitrate;
            // Artist, album and year are blanked, which hides their rows in the dialog, while the
            // description still comes from the item.
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoDescription = item.description;
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoDescription = item.description;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package; the answer returns to onActivityResult with request code 50. Declining or
     * cancelling clears the parked request.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingType = soundType;
        pendingIndex = trackIndex;
        DialogInterface.OnClickListener confirmListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                confirmListener,
                cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) no runtime check is done and true is returned; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service plays a different list that is not the same as the new one either, the
     * service is left alone.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null) {
            if (newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!currentPlaylist.matches(this.playlist)) {
                        if (!currentPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service playlist's own index is trusted only when the item there is
                        // the service's current item. Otherwise that item is searched for in the
                        // new list, by item first and then by URI: if the service plays item X,
                        // which sits at index 5 of the new list, the new list's current index
                        // becomes 5.
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        if (currentTrack == -1 ||
                                AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                                        this.audioService.getCurrentItem()) == false) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = newPlaylist.indexOf(currentItem);
                                if (currentTrack == -1) {
                                    currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }
                        // An index that is not found (-1) or out of range is not applied, so the
                        // new list keeps its own current index.
                        if (newPlaylist.isValidIndex(currentTrack)) {
                            newPlaylist.setCurrentIndex(currentTrack);
                        }
                    }

                    // The new list takes the service's playback state, so rows show the right play
                    // or pause mark after the swap.
                    newPlaylist.playerState = this.audioService.getState();
                }

                this.audioService.setPlaylist(newPlaylist);
                this.audioService.playerType = 3;
            }
        }
    }

    /**
     * Pause shows and play hides only when playback is active and on this playlist; in every other
     * case play is shown and pause hidden.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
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
     * Sets the seek bar to 0 and the time label to "0:00"; the seek bar is looked up here if it is
     * not held yet.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True when there is no TelephonyManager at all or when the phone type is not PHONE_TYPE_NONE;
     * false only for devices that report no phone radio.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any deferred request.
     */
    private void stopRefreshIndicator() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private int lastRotation = -1;
    private boolean autoStartPending;

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded list, starts expansion when
     * nothing could be loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap: the service counts as following this screen when it has
                // no playlist or holds one the same as the old local list.
                boolean currentPlaylist = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        currentPlaylist = true;
                    } else {
                        currentPlaylist = false;
                    }
                }
                // A loaded list gets repeat off and the stored shuffle mode, and is merged into
                // the service before it replaces the local list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75584_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;

                    mergePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    updatePlaylistView();

                    // The merged list is saved straight back to the file.
                    savePlaylistToFile();

                    if(currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls are redrawn, and a paused service on this list
                    // starts the blinker again.
                    refreshPlaybackUi();
                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                stopBlinking();
                            }
                        }
                    }
                }
            }
            else if("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built by expansion instead; that
                // expansion also saves the result.
                startPlaylistExpand();
            }
            else if("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        currentPlaylist = true;
                    } else {
                        currentPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75584_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Here the expanded list replaces the local one first, then gets the modes and
                    // is merged; it is not saved again because the expansion request asked for
                    // saving.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    updatePlaylistView();

                    if(currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshIndicator();
            }
            else if("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.zaldedex.Classic.Country.Music.Radio75584.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (actionName != null) {
                    // The status name must be a PlaylistStatus constant; only an expansion error
                    // changes anything here, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(actionName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Applies audio service broadcasts to the controls. All of them are ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String actionName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(actionName);
                switch(state) {
                    // Preparing shows the title, switches to the pause button, stops any blinking
                    // and zeroes the time for the new track.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        restartBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        stopBlinking();
                        break;
                    // On stop the progress is reset and a title other than the "no track" text is
                    // cleared.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        restartBlink();
                        if(statusText != null) {
                            if(!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar when it is held and always update the time
                // text.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                } else {
                    int trackPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(trackPosition));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by "no track". A non-empty text arriving while the
                // service is stopped becomes empty, unless the label already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(Radio75584.this.audioService != null) {
                        if(Radio75584.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Radio75584.this.statusText != null) {
                                if (Radio75584.this.statusText.equals(Radio75584.this.getString(R.string.no_track)) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Toggles the current-time label on and off while the blinker runs.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service's position and reposts itself every 1000 ms
     * while the service is playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    // A position of -1 means no position; the time then reads "0:00".
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws title, time and play/pause from the service when it plays this playlist, and starts
     * the one-second progress loop while playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (this.audioService.hasTrack()) {
                    // The title is reread only when trackTitleView is null, which playTrack and
                    // onStop arrange on purpose.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPosition = audioService.getPosition();
                    setCurrentTime(trackPosition != -1 ?
                            TimeFormatter.format(trackPosition) : "0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing earlier callbacks before posting keeps a single progress
                            // loop running, however often this is called.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else {
                    setCurrentTime("0:00");
                }
                setPlayPauseVisible(this.audioService.isPlaying());
            }
        }
    }
}
