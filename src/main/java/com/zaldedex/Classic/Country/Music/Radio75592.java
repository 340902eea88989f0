/*
 * Shows a radio playlist with play, pause and stop controls, a current-time readout and a per-row
 * context menu for track info, downloads, sharing and setting sounds. Playback runs in
 * AudioService and file caching in AudioCacheService: onStart binds both and registers three local
 * broadcast receivers, onStop unbinds and unregisters them, and broadcasts from the services and
 * the playlist manager drive the screen between those calls. The playlist is either built from
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Radio75592_PlaylistManager, which passes it back through its static current playlist plus a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Most playback commands reach the service as
 * startService intents built from its action strings, after playerType is set to 3. The track-info
 * dialogs, the sound-setting permission flow and instance-state saving each keep their progress in
 * pending fields so they survive callbacks and recreation.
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
 *  Activity to display Radio streams with an audio progress bar
 */
public class Radio75592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * key "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor on first use.
     */
    int accentColor = -1;
    /**
     * Sound type chosen in the context menu (1 ringtone, 2 notification, 3 alarm) while the
     * write-settings screen or the storage permission request is outstanding; -1 means nothing is
     * pending. It is also the request code handed to requestPermissions, so
     * onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to become a sound; -1 means none. onActivityResult
     * continues only when both this and pendingRingtoneType are set, and every exit from the flow
     * resets both to -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB value: white with alpha 0xDF (223 of 255). applyToolbarColors overwrites it from the
     * toolbar theme or the swatch colour before the controls are tinted.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlHighlightColor = 0xDFFFFFFF;
    /**
     * Set from the bindService return value in onStart and again on connection, so onStop unbinds
     * the cache service only when a bind was actually made.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the moment a bind to the audio service is requested until onStop; it keeps onStart
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean audioServiceBinding = false;
    private AudioCacheService audioCacheService;
    private CacheListener playlistLoadTask;
    /**
     * These four flags gate the sound and share entries of the context menu and the matching
     * handlers in onContextItemSelected. With the values set here the menu offers only track info
     * and share.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Applies the current flag and then flips it, so consecutive runs alternate
                // visible and invisible; nothing happens before the time view has been looked up.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink after a pause hides the time.
     */
    private boolean blinkVisible = false;
    // controls
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Created on the thread that constructs the activity, so every runnable posted through it,
     * including the track-info results, runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Progress loop: each run reads the service position, shows it, and schedules itself one
     * second later only while the service is playing, so the loop ends on its own after a pause or
     * stop. updateNowPlayingUi removes any queued copy before starting a new one so two loops
     * never run together.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is only looked up when a Stopped broadcast arrives and is dropped
                // in onStop; without it the loop updates just the time text and reschedules itself
                // on the time view instead.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True when the resource arrays need expanding through the playlist manager. It decides in
     * onCreate whether to load or build the list, makes onRestart reload it and onStop save it,
     * and is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Item whose info is being fetched. The info menu entry sets it, the progress dialog's
     * preparation consumes it, and it is cleared once info is shown, the fetch is cancelled or the
     * asset cannot be opened. Its presence in a restored bundle forces an immediate playlist load
     * in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching track info; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI before fetching its info: when they are equal, the fetch
     * is skipped and empty info is shown.
     */
    volatile String lastBadHtml;
    /**
     * The info fields shown by the track-info dialog; a null or empty field hides its heading,
     * divider and text. All are saved in the bundle so a recreated activity can redraw the same
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it while the dialog is
     * showing, onPrepareDialog restores it, and newly loaded info resets it to 0.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel both clear
     * it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 for none. Whichever comes
     * first, the service connection or refreshAdapter, plays it and resets it to -1 so it plays
     * once.
     */
    private int autoPlayTrack = -1;
    private boolean returnedFromRetain;
    /**
     * Null until the options menu is created, or when the refresh entry has been removed;
     * showRefreshItem then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action view was requested before the menu existed;
     * onCreateOptionsMenu expands it once the item is found. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists, removed from the
     * menu otherwise.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the Stopped and now-playing handlers compare it against the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result is null-checked below
            // before any playlist work, while audioServiceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            // A service paused on this screen's playlist gets the blinking time here, as it would
            // have from a Paused broadcast received while unbound.
            if (audioService != null && isServiceActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs ours, its instance replaces ours and goes to the adapter, keeping the
            // service's current track and state. If it holds nothing or an empty list, ours is
            // handed over. A different non-empty list is left with the service.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay runs once: an explicit index takes priority over track 0, and
                // both markers are reset after use.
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
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };
    /**
     * The cache service connection records the service that onStart binds. Until it is connected
     * audioCacheService stays null and callers fall back to startService intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file is merged
            // second, before the sync task reads any item records.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75592_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads its fields from this activity, so the reference must be set before
            // execute.
            cacheSyncTask.activity = Radio75592.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Static bridges used by the listener classes to reach the private showTrackInfo and to clear
     * the track-info state.
     */
    static void showTrackInfo(Radio75592 radio, AudioItem audioItem, LoadResult loadResult) {
        radio.showTrackInfo(audioItem, loadResult);
    }

    /**
     * Returns 0, the value it stores.
     */
    static int resetTrackInfoScroll(Radio75592 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Returns null, the value it stores.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75592 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    /**
     * Returns null, the value it stores.
     */
    static TrackInfoTask clearTrackInfoTask(Radio75592 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
        // decodes. An invalid position yields an empty menu; a null item gets a generic header and
        // no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony device; hasTelephony treats a missing
            // TelephonyManager as present.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the activity title for Analytics
     * @return
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75592_activity_title);
    }

    /**
     * Returns the activity type for Analytics
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns whether the class handles custom window colors
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of parent class names for back stack navigation
     * @return  A String array containing the names of parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether the activity is a Detail Activity
     * @return  Whether the activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not consulted; the permission is checked again directly. On grant the
        // flow continues to the storage permission step, and on refusal the pending sound is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // now set the ringtone
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service, then sends the play action
                // with the playlist's current index, or 0 with no playlist, and player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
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
            // When the service is playing this playlist, previous and next go through it;
            // otherwise only the local playlist cursor moves and the list is redrawn so the
            // highlighted row follows.
            if (isServiceActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // not playing - calling this function directly
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // not playing - calling this function directly
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode and toasts the
            // new state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // current mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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

    /**
     * Perform context menu item selection
     * @param item - the MenuItem selected
     * @return     Boolean indicating if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 goes to the default
        // handling. Handled groups return true even when their checks stop them from doing
        // anything.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // The item is remembered and the progress dialog shown; preparing that dialog is
                // what starts the info fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return  true;
            case 1:
                if (ringtoneEnabled) {
                    // With settings writable the flow goes straight to the storage permission
                    // step; otherwise the user is first asked to allow writing settings, with the
                    // type and position kept pending.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return  true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return  true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return  true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText already wraps the text in the listening_to
                            // string and appends the URI when it can be shared.
                            String displayText = buildNowPlayingText(audioItem);
                            if (displayText.length() == 0) {
                                displayText = getString(
                                        R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                        } else {
                            int promptCode = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, promptCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int promptCode = R.string.error_no_playlist;
                        Toast.makeText(this, promptCode, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams. A PendingIntent to start AudioService playing this position is
                    // handed to the cache download as its autoplay intent, together with the
                    // playlist id, the manager prefix, the title and a nested PendingIntent that
                    // reloads the saved playlist file.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code: with flags 0 an existing
                        // PendingIntent for an equal intent and code would be returned with its
                        // old extras, so distinct codes keep this track's index and title.
                        int playIntentCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75592_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio75592_PlaylistManager.createLoadIntent(this,
                                "Radio75592_playlist.json");
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playIntentCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carries the URI, AUTOPLAY true and the same
                            // PendingIntent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-only uses the same eligibility check and the same bound or intent
                    // fallback, with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return  true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Play or replay the song
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return  true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return  true;
                    }
                }
                return true;
            case 18:
                // Clear the playback progress
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    boolean cleared = false;
                    if (active && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Remove the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75592_activity_title);

        // The controls layout is inflated into the stub; with the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout. If inflation returns nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet known, and this activity handles their clicks
        // through onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(this.playlistLayoutManager);

        // The accent colour is resolved once; it is used as the fallback share text's app-name
        // argument.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean updatePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was under way, which makes the playlist
            // load below ask for a maximum age of 0.
            if (pendingTrackItem != null) {
                updatePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once so the title does not flash empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager not loading or expanding, the resource arrays decide whether the list must
        // be expanded through the playlist manager or can be built right here.
        if (Radio75592_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Use resources to determine type of playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75592_track_types, R.array.Radio75592_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The value goes out as the manager's maximum age: 0 when track info was being
                // fetched or shown, and DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
                startPlaylistLoad((updatePlaylist || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expanding playlist so create it now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75592/radio_playlist_401260_432666_75592";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio75592_track_files,
                        R.array.Radio75592_track_titles, R.array.Radio75592_track_descriptions,
                        R.array.Radio75592_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is at work on the list. Expandability is only recomputed on a fresh start,
            // because a restart restores it from the bundle above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75592_track_types, R.array.Radio75592_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The refresh progress is requested while expansion runs; before the menu exists this
            // only sets startProgressWhenReady.
            if (Radio75592_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the control colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialogs shown asynchronously
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // Dialog 2 is the track-info dialog; it is built once around the inflated view and
                // filled each time by onPrepareDialog. Its OK button and cancel both mark it as no
                // longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it
                // cancels the running task, drops the pending item and removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (this.shareMenuEnabled) {
            // Make the share menu item always visible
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

        // The refresh entry is kept only when a refresh action is needed, and a progress request
        // made before the menu existed is applied now. Otherwise the field is cleared so
        // showRefreshItem falls back to the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped as the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position and playlist state, then re-expands the playlist
                // through the manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String displayText = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, followed by the current item's URI when shareable. Without a
                // service track it falls back to the local current item, and finally to the
                // listening_to string with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        displayText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    displayText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        // Entries this screen did not handle go to the default handling.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist's state and current track whenever
        // the screen leaves the foreground.
        savePlaybackState();
        returnedFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five info sections shows heading, divider and text only when its
                // field is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog content has
                                // been laid out; scrolling earlier would have no content height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                // Preparing the progress dialog starts the fetch for the pending item. Live
                // streams use the stream-info task unless their URI equals lastBadHtml, in which
                // case empty info is shown. Other items use the asset task for assets and the
                // remote task otherwise.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        boolean isNewBadHtml = isNewBadHtml(audioItem.uri);
                        if (isNewBadHtml) {
                            pendingTrackItem = audioItem;
                            Radio75592TrackInfoResultListener audioInfoListener = new Radio75592TrackInfoResultListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(audioInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        Radio75592ShowTrackInfoCallback audioInfoListener = new Radio75592ShowTrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uriString = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "music" and URI "a.mp3" give "music/a.mp3", and a null or
                                // empty folder leaves "a.mp3".
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + uriString : uriString;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a blank info dialog is posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio75592ShowBlankTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(audioInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Radio75592TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed to requestPermissions (1, 2 or 3), mapped to
        // the RingtoneManager type. An empty result array means the request was cancelled. The
        // pending fields are cleared afterwards in every case, including unknown codes.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's stored status decides the work on return:
        // EXPANDED re-expands the list, SAVED reloads it with a one-day maximum age, and other
        // statuses leave it alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio75592_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        this.returnedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present; a missing key reads back as null in
        // onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
        // restore it after recreation.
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
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to Audio Service
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the bindService return value, so a failed bind is retried on the next
        // start and never unbound.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered on the local broadcast manager only when not already
        // present, mirroring onStop, which unregisters and clears it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls straight away when the service is still bound from before.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved only when the manager is not saving or expanding, so the
        // save does not race that work.
        if (this.playlistExpandable && Radio75592_PlaylistManager.isSavingOrExpanding(this) == false) {
            // The playlist is expandable and the playlist manager is not busy, so save the playlist
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop stops at the
        // next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from service
        if (audioServiceBound) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the title view makes the next updateNowPlayingUi fetch the now-playing text
        // again, because it sets the title only while this field is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int controlColor) {
        // -1 means no swatch colour, so the controls background keeps its colour and only the tint
        // is recomputed.
        if (rgbSwatch != -1) {
            this.toolbarColor = rgbSwatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int pendingTrackIndex) {
        // The type and position stay pending across the system settings screen so onActivityResult
        // can continue the flow.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult handles.
                        permIntent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(permIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio75592.this.pendingRingtoneType = -1;
                        Radio75592.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio75592.this.pendingRingtoneType = -1;
                Radio75592.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a confirmation dialog
     * @param message               The dialog message text
     * @param clickListener         Dialog.OnClickListener for both buttons
     * @param cancelListener        Dialog.OnCancelListener for dialog cancel
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 writing system settings needs no runtime grant, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void setAsSoundWithPermission(final int ringtoneType, final int trackIndex) {
        // The WRITE_EXTERNAL_STORAGE permission is required to download ringtones
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // Setting a sound needs external storage write access. When it is missing, a rationale
        // dialog or a direct permission request follows, with the sound type as request code; when
        // granted, setAsRingtone runs at once and the pending fields are cleared.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio75592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                // The callback method (onRequestPermissionsResult) will call setAsRingtone
            }
        } else {
            // Permission is granted
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid position with an item, not
        // a live stream, and telephony for a ringtone. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its broadcasts arrive at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE has no voice calls; a missing
        // TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String displayText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With a title the text is title plus the non-empty parts of artist, album and year in
            // parentheses. For example, title "Song", artist "A", no album and year "1999" give
            // "Song (A, 1999)". A shareable URI is appended after a space. Without a title only
            // the URI is used, a null item leaves it empty, and the result is always wrapped in
            // listening_to.
            if (title != null && title.length() > 0) {
                displayText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    displayText += " (";
                    if (haveArtist) {
                        displayText += artist;
                        if (haveAlbum) {
                            displayText += ", " + album;
                        }
                        if (haveYear) {
                            displayText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        displayText += album;
                        if (haveYear) {
                            displayText += ", " + year;
                        }
                    } else if (haveYear) {
                        displayText += year;
                    }
                    displayText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (displayText.length() > 0) {
                        displayText += " ";
                    }
                    displayText += audioItem.uri;
                }

            } else {
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    displayText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayText);
    }

    private void applyToolbarColors(int controlColor) {
        // -1 takes the text colour of the toolbar theme, keeping the previous colour when no theme
        // is set; any other value is used as given.
        if (controlColor == -1) {
            int baseThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (baseThemeId != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseThemeId));
            }
        } else {
            this.controlColor = controlColor;
        }

        // Change the button colors
        this.controlHighlightColor = this.controlColor;
        // The highlight colour is the theme's tint for the control colour, or the control colour
        // itself without a theme.
        int baseThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (baseThemeId != 0) {
            this.controlHighlightColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, baseThemeId), this.controlColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so their icon shapes take the control
        // colour while transparent areas stay clear.
        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        controlButton = (ImageView) findViewById(R.id.stop);
        if (controlButton != null) {
            controlButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types map to names; callers pass exactly these,
                // and any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        String activityName = "Radio";
        // Returns "radio_event".
        return activityName.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expansion stages a playlist built with the same path and modes as onCreate as the
        // manager's current playlist, then asks the manager to expand it from the resource arrays
        // and save it afterwards. The progress shown here is hidden by the PLAYLIST_EXPANDED
        // broadcast or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75592_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75592/radio_playlist_401260_432666_75592";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75592_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75592_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75592_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75592_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75592_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75592_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshAdapter() {
        if (playlistRecycler == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75592));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row that savePlaybackState stored, or to the top when none was
            // stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // since && binds tighter than ||. A service paused on this same list keeps its track.
            // The marker is cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlaybackPreferences() {
        // A named preference file holds the shuffle and repeat modes, separate from the activity's
        // own preferences that keep the list position.
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // setShuffleMode stores the enum name under PLAYLIST_MODE, which valueOf reads back; with
        // nothing stored the mode is SEQUENTIAL.
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.valueOf(getPlaybackPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    private void savePlaybackState() {
        if (playlistLayoutManager == null) {
            return;
        }
        // Save the position of the first fully visible item
        int firstVisibleItemPosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    preferencesEditor.putString("playerState", playlist.playerState.name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // continues pausing.
                preferencesEditor.commit();
            }
        }
    }

    private boolean isServiceActive() {
        // True only when the service holds a playlist that isSameAs this screen's; the receivers,
        // controls and blinker use it to ignore playback of other playlists.
        boolean isActive = this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
        return isActive;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // change local playlist
        if (playlist != null) {
            // The mode is set on both the local and the service playlist and then persisted, so
            // the next build or load picks it up through getPlaylistMode.
            playlist.shuffleMode = shuffleMode;
        }
        // change service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // update shared preferences
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (this.audioService != null) {
            // Repeat mode goes to the service through its setter, to the local playlist field and
            // into the preferences.
            this.audioService.setRepeatMode(repeatMode);
        }
        // change local playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // update shared preferences
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.action.SAVE", null,
                this, Radio75592_PlaylistManager.class);
        saveIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75592_playlist.json");
        // The manager saves the playlist staged in its static field, so it must be set before the
        // SAVE intent is sent.
        Radio75592_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this screen's playlist; in every other
        // case play shows, so exactly one of the two buttons is visible.
        boolean playIsSet = isPlaying && isServiceActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playIsSet) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playIsSet) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateNowPlayingUi() {
        // update now-playing variables
        if (audioService != null && isServiceActive()) {
            boolean isTrackReady = audioService.hasTrack();
            if (isTrackReady) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int currentPosition = audioService.getPosition();
                String timeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(timeText);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeCurrentView != null) {
                        // Starts the once-per-second progress loop, dropping any loop already
                        // posted.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void startPlaylistLoad(long minimumElapsedTime) {
        // LOAD asks the manager to read the saved playlist file; its answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.action.LOAD", null,
                this, Radio75592_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75592_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minimumElapsedTime);
        startService(intent);
    }

    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows it as busy; hideRefreshItem collapses
            // it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // flag that we want progress bar
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml(String audioItemUri) {
        // True for a non-null URI that differs from lastBadHtml; a null URI returns false.
        boolean isNewBadHtml = audioItemUri != null && ! audioItemUri.equals(lastBadHtml);
        return isNewBadHtml;
    }

    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        // Requires the bound cache service and a non-empty file name; the cache service resolves
        // the name to a path, which is then checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparison state is prepared before matches, which depends on it.
                Playlist.ensureInitialized();
                // When the service's list does not match the current local one, the handover
                // happens only if it is the same playlist as the new one, and the service's track
                // is located in it. The service's current index is used unless it is -1 or points
                // at a different item, in which case the current item is searched by identity,
                // then by URI. For example, index -1 with the item found at 6 sets the new list's
                // index to 6.
                if ( ! servicePlaylist.matches(playlist)) {
                    if ( ! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    boolean isTrackChanged = position == -1
                            || AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()) == false;
                    if (isTrackChanged) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            position = newPlaylist.indexOf(currentAudioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String infoText;
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (loadResult.getStreamTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator + loadResult.getStreamTitle();
                        } else {
                            title = audioItem.title;
                        }
                        infoText = getString(loadResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        infoText += getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        title = audioItem.title;
                        infoText = "";
                    }
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = infoText;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The local index is set first so the adapter and the service see the chosen track. Nothing is
     * sent when the adapter has no item at that index or no service is known. A missing binding is
     * made with the play intent itself; otherwise the UI updates at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Forces the title to be fetched again for the new track.
        this.trackTitleView = null;

        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Radio75592 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isCacheUpdated = false;
            // Read once, because onStop and onDestroy may clear the fields, and a playlist
            // broadcast may replace the playlist, while this loop runs.
            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            final Playlist playlist = activity.playlist;
            if (playlist != null && cacheService != null) {
                // Queued downloads are started only when NetworkState allows downloads.
                boolean isNetworkWifi = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = playlist.size();
                    for (int i = 0; i < numberOfTracks && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (cacheService.hasItem(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            // A record marked available is cleared when the file is missing.
                            if (cacheItem.cached) {
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uriString, false);
                                    isCacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uriString, true);
                                } else {
                                    cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                isCacheUpdated = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (isNetworkWifi && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                isCacheUpdated = true;
                            }
                        }
                        // The current track of the service's playlist gets STREAMING or PLAYING
                        // while the service plays, or PAUSED while it is paused.
                        if (isServicePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uriString,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uriString,
                                            CacheItem.CacheState.PLAYING);
                                }
                                isCacheUpdated = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.PAUSED);
                                isCacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // audioService is not active
                    int numberOfTracks = playlist.size();
                    for (int i = 0; i < numberOfTracks && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        if (cacheService.hasItem(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            if (cacheItem.cached) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemFlag(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uriString, true);
                                } else {
                                    cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            isCacheUpdated = true;
                        }
                    }
                }
            }
            return new Boolean(isCacheUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isCacheUpdated = (Boolean) result;
            // Runs on the UI thread; the list is redrawn only when a record changed and the task
            // was not cancelled.
            if (!isCancelled() && isCacheUpdated) {
                if (activity.playlistRecycler != null) {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: playback follows the new list only
                // if the service has no playlist or holds the old local one.
                boolean isPlaybackEnabled = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio75592_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    // The loaded list gets this screen's repeat and shuffle modes, goes to the
                    // service and then replaces the local one.
                    thisPlaylist.repeatMode = repeatMode;
                    thisPlaylist.shuffleMode = shuffleMode;
                    // The local field is replaced only after the sync, so syncServicePlaylist
                    // compares the service's list with the previous local playlist. The loaded
                    // list is then saved again with these modes.
                    syncServicePlaylist(thisPlaylist);
                    playlist = thisPlaylist;
                    refreshAdapter();
                    savePlaylist();
                    if (isPlaybackEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service paused on this playlist gets the blinking time, as after a Paused
                    // broadcast.
                    if (audioService != null && isServiceActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Activity must expand playlist
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaybackEnabled = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio75592_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    // Here the local field is replaced before the sync, so the comparison inside
                    // syncServicePlaylist uses the expanded list. No save is requested, since the
                    // EXPAND intent asked the manager to save after expanding.
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaybackEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.zaldedex.Classic.Country.Music.Radio75592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by hiding the refresh progress.
                String statusText = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // Update the UI
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (isServiceActive() == false) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {

                // change state and update views
                String playerStateName = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows the service's now-playing text, shows pause, stops the blink
                    // with the time visible and resets progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up, zeroes progress and time, shows play,
                        // stops the blink and blanks the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing refreshes the now-playing UI, which restarts the one-second progress
                    // loop, shows pause and ends the blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The reported position updates the seek bar when one was found, and the time
                    // text in both cases.
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while the service is stopped, any
                // other text is blanked unless the title already reads no_track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                final String messageText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                // The error message replaces the track title when present.
                if (messageText != null) {
                    setTrackTitle(messageText);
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
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
