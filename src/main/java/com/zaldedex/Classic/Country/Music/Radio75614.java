/*
 * Shows a radio playlist in a RecyclerView and drives a separately bound AudioService, mostly by
 * sending it start-service intents. It keeps the screen's controls and rows in step with that
 * service through local broadcasts. The playlist comes from the per-activity playlist manager
 * service: it loads a saved JSON list, expands the resource arrays when nothing is saved, and
 * saves the result; when the list is not expandable it is built from resources at once. onStart
 * binds the player and cache services and registers three receivers, and onStop saves the list,
 * unbinds and unregisters. Binding the cache service starts CacheSyncTask, which lines up cache
 * records with files on disk and with the player. Setting a track as a system sound passes through
 * the write-settings and storage permission steps, carrying the pending request in
 * permissionRequestCode and pendingPermissionTrack.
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
 * Listens for its own control-button clicks and for row clicks and row context menus coming from
 * PlaylistAdapter. Each row's context menu item carries the row position as its item id and the
 * action as its group id.
 */
public class Radio75614 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not read yet. onCreate fills it from AppUtils.getAccentColor only while it is still
     * -1, and it is passed to AppUtils.getAppName when a share message has to fall back to the app
     * name.
     */
    int accentColor = -1;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used both to save the first completely visible row in savePlaybackState and to scroll back
     * to it in updateList, so the list reopens where it was left.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only while onCreateOptionsMenu keeps it, which happens when
     * needRefreshAction is set. While it is null, startRefreshAnimation cannot expand it and
     * stashes the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    // Other user interface objects
    private Toast toast = null;
    /**
     * Foreground color for the control icons and the title and time text. It keeps this starting
     * value until applyToolbarColors receives a color or finds a toolbar theme.
     */
    private int toolbarColorValue = 0xdfffffff;
    /**
     * Tint derived from the toolbar theme and toolbarColorValue in applyToolbarColors; it starts
     * equal to toolbarColorValue.
     */
    private int toolbarAltColor = 0xdfffffff;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    // Values used by the permission requests and the track info dialogs
    private int permissionRequestCode = -1;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context menu groups and the runtime permission request codes; -1 means nothing is pending.
     * onActivityResult resumes only when this and pendingPermissionTrack are both not -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * True while track info dialog 2 is up. The OK button and cancel clear it. It is saved across
     * recreation, and when restored it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info request produced null or LoadResult.empty().
     * isNewHtml compares against it so that the info dialog shows empty info for that stream
     * without a new request. It is volatile so a write made in the info callback is seen by other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // Passed from other activities
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    /**
     * onCreate sets this false and nothing in this class sets it true, so the play-first-track
     * branches in updateList and onServiceConnected only run if that changes.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. It selects manager-based
     * loading over building the list directly, and gates the reload in onRestart and the save in
     * onStop. It is saved across recreation.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;

    // Receivers for local broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks in both places keep a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. Cancelling progress dialog 3 or destroying the activity cancels it,
     * and showTrackInfo and the file-info callback drop it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This screen's list. onServiceConnected may replace it with the service's own copy when
     * isSameAs reports the same list, so both then share one object.
     */
    private Playlist playlist;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Services
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it stops onStart and playTrack from binding a second time.
     */
    private boolean bindingPending = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value from onStart, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    private CacheListener cacheListener;

    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu item existed. onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;

    // The context menu actions offered for a track
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the blinker's next tick; each tick flips it so the position text
     * alternates while paused.
     */
    private boolean labelVisible = false;

    /**
     * Created on the thread that constructs the activity, so the runnables it posts run on the UI
     * thread. showTrackInfo relies on this when called from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Only one sync runs per cache bind; onStop cancels it so its onPostExecute skips the adapter
     * refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the "listening to" text for sharing. A non-empty title gets the present details in
     * brackets, in album, artist, year order. Example: title "Song", no album, artist "Ann", year
     * "1999" gives "Song (Ann, 1999)", followed by " " and the URI when hasShareableUri is true. A
     * missing title uses the URI alone, and a null item passes an empty string to the listening_to
     * format.
     */
    private String formatNowPlaying(AudioItem item) {
        // Build some text describing the track
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // See what's present
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Construct an optional list of additional details
                if (haveAlbum || haveArtist || haveYear) {
                    // Which details are joined with commas depends on which are present: album
                    // first, then artist, then year. With only a year the result is "Title
                    // (1999)".
                    nowPlaying = title + " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            nowPlaying += artist;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying += title;
                }

                // The URI is appended only in the titled branch and only when hasShareableUri is
                // true; the untitled branch below adds any non-empty URI without that check.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the message is the URI or nothing at all.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }

        // Create the actual message describing the playlist item
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage step for setting a track as a system sound; callers have already passed the
     * write-settings check. The pending type and track are stored first, because the rationale
     * dialog and onRequestPermissionsResult read them later. The permission request code equals
     * soundType (1, 2 or 3) so onRequestPermissionsResult can pick the sound type. When the
     * permission is already granted the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundType, int track) {
        // Writing the sound file requires the external storage permission
        permissionRequestCode = soundType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Only the positive button goes on to the system permission
                                // prompt. The negative button or any other value drops the pending
                                // request, so a later result cannot act on a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio75614.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // No need to request permission. Set the sound as requested.
            switch (soundType) {
                // Maps the menu sound type to the RingtoneManager type. Any other value sets
                // nothing, but the pending fields are still cleared below.
                case 1: setItemAsSound(track, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setItemAsSound(track, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Writes the first completely visible row (0 when none is), the player state name and the
     * playlist's current index to this activity's private preferences. commit writes
     * synchronously, so the values are on disk before onPause returns or the refresh starts.
     * Nothing is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age as an
     * extra. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.action.LOAD", null,
                this, Radio75614_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75614_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it leaves
     * startProgressWhenReady true so that onCreateOptionsMenu starts the animation once the menu
     * is built.
     */
    private void startRefreshAnimation() {
        // If the action has not become available, then stash the start
        // request
        boolean stashStartRequest = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            stashStartRequest = false;
        }

        startProgressWhenReady = stashStartRequest;
    }

    /**
     * Also clears any stashed start, so a menu built later does not restart an animation that has
     * already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and play/pause buttons, but only while the service is playing this
     * activity's playlist. The title is set only when trackTitleView is null, which playTrack and
     * onStop bring about, so each new track shows its now-playing text once. A position of -1
     * shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Keep the position display updating while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing pending callbacks first keeps exactly one progressUpdater chain
                        // running, however often this method is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Runs whenever the service plays this playlist, including when it has no track, so
            // the buttons are always brought in line.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot, which must
     * be filled before startService so the manager finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.action.SAVE", null,
                this, Radio75614_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75614_playlist.json");
        Radio75614_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the path, automatic expand mode, stored shuffle mode,
     * repeat off and this class's name, and parks it in the manager's static slot. The
     * SAVE_AFTER_EXPANDING intent then names the four resource arrays to expand from. The refresh
     * animation runs until PLAYLIST_EXPANDED arrives or an ERROR arrives with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75614_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75614/radio_playlist_401260_432666_75614";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75614_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75614_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75614_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75614_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75614_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75614_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that, then scrolls
     * to the row saved by savePlaybackState. If an autoplay track is waiting and the service is
     * ready, that track is started; this is also where playback begins when the playlist arrives
     * after the service connected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75614));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // Example: paused on this same playlist gives false || (true && false), which is
                // false, so the paused track is left alone; a playing service is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a later playlist reload never
                // replays the intent's track.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing to autoplay, so the service is not touched.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the service newPlaylist when the service has none yet, or when its list is the same
     * one as newPlaylist, carrying over its current track and player state. When the service's
     * list neither matches this activity's playlist nor isSameAs newPlaylist, the method returns
     * and the service keeps its own list. Playlist.ensureInitialized runs before the comparisons.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually on. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by URI, and -1 is used when nothing
                    // is found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every call in this class that hands the service a playlist also sets playerType to
            // 3, the same value the play intents carry as PLAYER_TYPE.
            audioService.playerType = 3;
        }
    }

    /**
     * One click listener serves both buttons; the listener's switch on `which` tells them apart.
     * Back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Guards most UI updates. Broadcasts and the prev/next buttons act on the service only while
     * it is playing this activity's list.
     */
    private boolean isPlayingPlaylist() {
        // True when the service is using this activity's playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Fills the track info fields for a live stream and opens dialog 2 on the UI thread via
     * handler, after removing progress dialog 3. With real info the title gets the stream title
     * two line breaks below the item title. The shoutcast text then lists online status (status !=
     * 0 counts as online), listeners, peak, max and bitrate, one per line. Artist, album and year
     * are blanked because streams do not carry them here.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        // Remove the now obsolete reference to the task and item
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Show the dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Compares by reference with LoadResult.empty(), the same object the callers
                    // pass when there is no information.
                    if (info != null && info != LoadResult.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status is shown as online and 0 as offline.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;

                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top; only a recreated dialog
                    // restores its scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses a single Toast and only changes its text, so messages share one toast object. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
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
     * toolbarTextColor -1 means deriving the foreground from the toolbar theme's text color; if no
     * theme is found the previous value stays, which is 0xdfffffff on first use. Any other value
     * is used as is. The alternate tint is then derived from the theme and that foreground. The
     * foreground is applied with SRC_IN to the play, pause and stop icons and as the text color of
     * the title and time.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // Derive the foreground color from the toolbar theme
            int primaryToolbarThemeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (primaryToolbarThemeId != 0) {
                // Get the palette color
                Context colorResId = ThemeUtils.getThemedContext(this,
                        primaryToolbarThemeId);

                // Determine which foreground color to use given the background color
                toolbarColorValue = (ThemeUtils.getTextColor(colorResId));
            }
        } else {
            toolbarColorValue = toolbarTextColor;
        }

        // Starts equal to the foreground so it still has a value when no toolbar theme resolves.
        toolbarAltColor = toolbarColorValue;
        int primaryToolbarThemeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (primaryToolbarThemeId != 0) {
            // Get the palette color
            Context colorResId = ThemeUtils.getThemedContext(this,
                    primaryToolbarThemeId);

            toolbarAltColor = ((ThemeUtils.getTintColor(colorResId, toolbarColorValue)));
        }

        // Adjust the control icon colors
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the filter color.
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        // Adjust the title details colors
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorValue);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, and persists it in the shared settings under PLAYLIST_MODE. getShuffleMode and later
     * playlist builds read it from there. The options menu passes a null message, so it shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Save the new setting in the current playlist
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the setting so it will be the default for the next activity
        // or until it is changed.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast if presented with a non-null message to show
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its setter, this playlist's field, and the shared REPEAT_MODE
     * setting, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the setting so it will be the default until it is changed
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the pending sound type and track, then asks whether to open the system
     * write-settings screen for this package. The screen is started with request code 50, and
     * onActivityResult continues with setSoundWithPermission only if canWriteSettings then holds.
     * Declining clears the pending values.
     */
    private void requestSettingsPermission(int soundType, int track) {
        // Ask the user to grant the write settings access before continuing.
        permissionRequestCode = soundType;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Shows the pause button only when `playing` is true and the service is playing this
     * activity's playlist, and the play button otherwise. Exactly one of the two is visible once
     * both views are found. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean servicePlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A preferences file separate from getPreferences, holding the shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps in the settings, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // A missing key gives SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a
        // stored name that is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getSettingsPrefs().getString("PLAYLIST_MODE",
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
     * True only for a non-null value different from lastBadHtml. Example: with lastBadHtml set to
     * stream URI A, A gives false, B gives true, and null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            newHtml = !html.equals(lastBadHtml);
        }

        return newHtml;
    }

    /**
     * Copies the field to a local so the null check and the getItemPath call see the same
     * reference, even if onStop clears the field while CacheSyncTask is running. Null or empty
     * file names count as unavailable.
     */
    private boolean isCacheFileAvailable(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Below Marshmallow there is no separate write-settings grant, so writing is always reported
     * as allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // The permission to write settings was added in Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, including 0 and the 1/2/3 menu codes when those differ from the RingtoneManager
     * values.
     */
    private String getSoundTypeLabel(int type) {
        int resid = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: resid = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resid = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resid = R.string.ringtone; break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Checks storage, the playlist, the item, whether the item is a live stream, and telephony for
     * ringtones, in that order; each failure shows a long toast naming the sound type. When every
     * check passes, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and it reports back with RINGTONE_SET or ERROR broadcasts. An
     * out-of-range id is reported as an item that could not be found.
     */
    private void setItemAsSound(int id, int type) {
        // Make sure there is external storage
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    // A ringtone needs telephony support
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because the controls are inflated from a stub and the field may not
     * have been set yet.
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
     * Sets this playlist's current index, then uses the adapter's item at that position to confirm
     * there is a track. It hands the service this playlist with auto start off and sends the play
     * action carrying the index. Nothing is sent to the service when the item or the service is
     * missing, but the playlist's index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play action and class come from the bound service object, so the intent always
            // addresses that same service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Wait until actual playback of the track starts to display the title
            trackTitleView = null;

            // The play intent doubles as the bind intent. When the bind completes,
            // onServiceConnected calls updatePlaybackUi; if already bound, the UI is refreshed
            // right away.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup so the text is saved in instance state even when no
        // title view exists yet.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the seek bar, if one has been found, and the time text once a second, and reposts
     * itself only while the service reports playing. A position of -1 shows "0:00". seekBar is
     * looked up only by the Stopped broadcast branch and cleared in onStop, so the time-only
     * branch is the usual path.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * player; radio must be set before execute. With the player bound it also queues downloads for
     * QUEUED items while a data connection is up, marks tracks that are no longer playing as
     * STOPPED, and mirrors the current track's playing, streaming or paused state. Without the
     * player only the cached flag and the files are reconciled. It returns whether anything
     * changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75614 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = radio.playlist;
            AudioCacheService cacheService = radio.audioCacheService;
            AudioService audioService = radio.audioService;
            boolean changed = false;

            if (list != null && cacheService != null) {
                boolean dataConnected = NetworkState.isConnected();
                if (audioService != null) {
                    boolean playingList = radio.playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not the one playing, the comparison item is
                    // AudioItem.empty(), so isCurrent reflects no playing item.
                    AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();

                    // Check the cache state of all items
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Two repairs: a record flagged cached whose file is gone loses
                                // the flag, and a record in DOWNLOADED without the flag gains it
                                // when the file exists or drops back to NONE when it does not.
                                if (cacheItem.cached) {
                                    // A record marked cached is cleared when its file is missing.
                                    if (!radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        // The cached file went away
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only while connected, and only when
                                // downloadable and not live; offline they stay QUEUED for a later
                                // pass.
                                if (dataConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent)) {
                                    // The track is no longer playing, so clean up its cache state
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state for the current track
                            if (playingList && isCurrent) {
                                // A current track that is neither playing nor paused keeps
                                // whatever state the record already had.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Same reconciliation as the first branch, but `continue` skips
                                // the changed flag when a record is already consistent or not in
                                // DOWNLOADED.
                                if (cacheItem.cached) {
                                    if (radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.isCacheFileAvailable(cacheItem.fileName)) {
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
            }

            // Boxed so doInBackground can return it as an Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skips the refresh after cancellation (onStop cancels the task) and when the list
            // view is gone.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so other
     * audio sessions never touch this screen. Each action updates the buttons, position, title or
     * error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingList = isPlayingPlaylist();
            if (!playingList) {
                // This is some other audio session, so we don't care.
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Playing stops the paused blink and makes the time visible again, because
                        // the blinker may have left it invisible.
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Blink the position while paused
                        Blinker blinker = progressBlinker;
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up only here, so it stays null until the first
                        // Stopped broadcast after each onStop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blank the status unless it shows the default text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // A preparing track already counts as playing for the buttons, so pause
                        // shows before audio starts.
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Every state change, including states with no case above, redraws the rows so
                // their per-track indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as position 0.
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is Stopped is blanked, unless the title currently shows
                // no_track. Example: after stop, with statusText "Song", a late "Song" update
                // results in "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Text that arrives after the player stopped is blanked
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list becomes this activity's
     * playlist and reaches the service, a missing saved list starts an expansion, and expansion
     * errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the new playlist if it has none or is using ours
                boolean serviceListLoaded = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through the same static slot savePlaylist and
                // expandPlaylist fill.
                Playlist loadedPlaylist = Radio75614_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;

                    // Get the service in sync, in the event we reloaded the
                    // playlist after the activity was restarted
                    syncPlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;

                    updateList();
                    // Saves the freshly loaded list, which now carries the current shuffle setting
                    // and repeat off.
                    savePlaylist();

                    if (serviceListLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        // A paused service at load time starts the position blink straight away,
                        // since no Paused broadcast will come.
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so expand the list
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Give the service the new playlist if it has none or is using ours
                boolean serviceListLoaded = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75614_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Unlike the loaded case, the list is assigned before syncPlaylist, so the
                    // comparison inside runs against the expanded list. No save follows here
                    // because expandPlaylist asked the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateList();

                    if (serviceListLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the animation even when the manager published no playlist.
                stopRefreshAnimation();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                    // animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ServiceConnection for the player
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Start updating the UI with the service's state
            updatePlaybackUi();

            // Blink the position while the service is paused
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Three cases: a service with no list or an empty one gets this playlist; a service
            // already on the same list is adopted, so this activity and the service share one
            // Playlist object; a service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no usable playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the playlist
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // If a track was provided for playback on the intent, play
                // that one. Otherwise, if autoplay is pending, play the first track.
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // ServiceConnection for the audio cache
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, so the per-activity file merged next is
            // folded into it.
            final String defaultCacheName = "audio_cache.dat";
            audioCacheService.selectCacheFile(defaultCacheName);

            final String oldCacheName = "Radio75614_cache.dat";
            audioCacheService.mergeCacheFile(oldCacheName);

            // Bring the list's cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio75614.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flag and the listener are cleared here; onStop clears audioCacheService.
            cacheListener = null;
        }
    };

    // Toggles the visibility of the position text while paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        // Play the actual track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Invalid positions get no menu. Track info (group 6) is
     * offered only for a real item. A ringtone (group 1) also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Get the selected item for its name
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items to let the user make the selection be any of the
        // system sounds
        int groupId;
        int itemText;
        if (ringtoneAllowed && hasTelephony()) {
            groupId = 1; itemText = R.string.audio_context_menu_ringtone;
            menu.add(groupId, position, 0, itemText);
        }
        if (notificationAllowed) {
            groupId = 2; itemText = R.string.audio_context_menu_notification_sound;
            menu.add(groupId, position, 0, itemText);
        }
        if (alarmAllowed) {
            groupId = 3; itemText = R.string.audio_context_menu_alarm_sound;
            menu.add(groupId, position, 0, itemText);
        }
        if (shareAllowed) {
            groupId = 4; itemText = R.string.audio_context_menu_share;
            menu.add(groupId, position, 0, itemText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio75614_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the write-settings screen started by requestSettingsPermission. If
     * writing is now allowed, the pending sound continues into the storage permission step;
     * otherwise the pending request is dropped. Other codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings are now allowed, so continue the pending operation
                if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingPermissionTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts its current index (0 without a playlist).
     * Pause and stop only send the action. Prev and next go to the service while it is playing
     * this list; otherwise they only move this playlist's current index and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored setting and shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Handle button clicks
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    // The play button, unlike playTrack, also sends PLAYER_TYPE 3 in the intent.
                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next reach the service only when it is playing this list, so another
                // session's queue is never skipped.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the persisted setting rather than the playlist's field, so it
                // agrees with what the next list will be built with.
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode curRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (curRepeatMode) {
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

    /**
     * The menu item id carries the playlist position and the group id carries the action; see
     * onCreateContextMenu. Groups 1 to 4 and 6 are added by this class; the other groups are
     * handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Sound groups 1 to 3 continue only when that action is allowed. Without the
                    // write-settings grant they detour through the system settings screen; with it
                    // they go straight to the storage permission step.
                    if (ringtoneAllowed) {
                        // Ask for the settings permission if it isn't granted yet
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }

                        return true;
                    }

                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }

                        return true;
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (shareAllowed) {
                        // The share text is formatNowPlaying for the chosen row, or the app-name
                        // fallback when that text is empty. Failures show the matching error toast
                        // instead of starting an activity.
                        Intent shareIntent = null;
                        int error = 0;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String message = formatNowPlaying(ai);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }

                        // Start the sharing app if there were no problems
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case 6:
                    // Records the item and opens progress dialog 3; onPrepareDialog then starts
                    // the matching info task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Remember the track we're getting information for
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Group 11 downloads a track and plays it afterwards. A PendingIntent wrapping the
                // play intent (index, player type, playlist id, manager prefix, title and a nested
                // load-playlist PendingIntent) is handed to the cache service, so playback can
                // start after the download even if the list is not loaded. Live or
                // non-downloadable items do nothing.
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Download the track and play it when the download is done
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = ai.title;

                                Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio75614_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", trackTitle);
                                }

                                // Lets the player load the playlist if it isn't loaded
                                Intent listIntent = Radio75614_PlaylistManager.createLoadIntent(this,
                                        "Radio75614_playlist.json");
                                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pi != null) {
                                    // When the cache service is bound the PendingIntent is passed
                                    // directly; otherwise a DOWNLOAD intent carries the URI,
                                    // AUTOPLAY true and the PendingIntent to the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(ai.uri, false, true, pi);
                                    } else {
                                        Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ai.uri);
                                        i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                        i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pi);
                                        startService(i);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        Intent i;
                        if (ai != null) {
                            // Download the track without playing it
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri);
                                } else {
                                    i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ai.uri);
                                    i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }

                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens, though
                    // the item still counts as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }

                    return true;
                case 14:
                // Groups 14 and 15 both play the row like a tap.
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                case 16:
                    // Pause the service for the currently selected track
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the list the service is playing; otherwise they break out and still
                        // return true.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);

                            return true;
                        }
                    }

                    break;
                case 17:
                    // Stop the service for the currently selected track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);

                            return true;
                        }
                    }

                    break;
                case 18:
                    // Start playback of the currently selected track
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        // Resets the playback position and the cached progress to 0 for the
                        // current track. For any other row only the cached progress is reset, and
                        // only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }

                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // Remove the track from the cache
                            Intent cacheIntent = null;
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.uri);
                            } else {
                                cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ai.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75614_activity_title);

        // Show the radio control panel
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids from the radio_controls layout, so findViewById can find the
            // play, pause and stop buttons below.
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the player controls only after inflating them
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

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore the saved state, if any
        boolean startedDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored open info dialog, or a restored item still being fetched, counts as a
            // dialog in progress and changes the maximum age used when loading.
            startedDialog = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                startedDialog = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track the activity was asked to play
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation never autoplays the track a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio75614_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75614_track_types,
                    R.array.Radio75614_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when an info dialog was open or being fetched, and
                // one day otherwise.
                loadPlaylist(showingTrackInfo || startedDialog ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75614/radio_playlist_401260_432666_75614";
                // The expander is filled from the four track arrays and then given the same
                // settings expandPlaylist uses, so both paths build lists the same way.
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio75614_track_files,
                        R.array.Radio75614_track_titles, R.array.Radio75614_track_descriptions,
                        R.array.Radio75614_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75614_track_types,
                        R.array.Radio75614_track_files);
                // On recreation playlistExpandable and needRefreshAction come from the saved state
                // instead.
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh animation while the playlist is being expanded
            boolean isExpanding = Radio75614_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Detect the initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the theme's text color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancel leaves the references and the dialog as
                        // they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean retValue = super.onCreateOptionsMenu(inflater, menu, false);

        return retValue;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info task so its callback does not reach this destroyed activity,
        // and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        // Drop the link to the player
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String message = "";
                // The share text comes from the service while it has a track; otherwise from this
                // list's current item; otherwise it falls back to the app name text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the URI of the current track if it can be shared
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The list position and player state are saved before the list is rebuilt.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }

                handled = true;

                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Relies on trackInfoView created in onCreateDialog; without it the dialog keeps
                // its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                this.getString(R.string.track_has_no_title);
                        view.setText(title);
                    }

                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    separatorLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    separatorLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    separatorLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position after layout
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog lays out;
                                // scrolling earlier has nothing to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            // This break leaves the switch once the description is shown.
                            break;
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separatorLine != null) {
                            separatorLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    break;
                }

                break;

            case 3:
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Get the stream information
                            gettingTrackInfoItem = item;

                            final AudioItem streamItem = item;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(LoadResult info) {
                                    // Remember a stream that returned no information
                                    if (info == null || info == LoadResult.empty()) {
                                        // Remembers the stream so reopening its info skips the
                                        // network request; showTrackInfo is called whether or not
                                        // info came back.
                                        lastBadHtml = streamItem.uri;
                                    }
                                    showTrackInfo(streamItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // onResult follows with no information and remembers the stream.
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});

                            break;
                        } else {
                            // The stream returned no information before
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // Get the track information from the file
                        gettingTrackInfoItem = item;

                        final AudioItem fileItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Shows the file's tags; a file that could not be read shows them
                                // blank.
                                removeDialog(3);
                                gettingTrackInfoItem = null;
                                trackInfoTask = null;
                                trackInfoTitle = fileItem.title;
                                // Null info leaves artist, album and year blank but the dialog
                                // still opens with the item's title and description.
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = fileItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                // Open the asset file
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; an empty or null
                                // folder uses the URI as it is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + '/' + fileName;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // On a failed open the references are cleared and the dialog opens
                                // with only the title and description, since LoadResult.empty()
                                // adds no stream details.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(fileItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }

                        break;
                    }
                } else {
                    // Nothing to get information for
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to new permissions that have been granted by the user
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            break;
        }
        }

        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed. The manager's last status decides: EXPANDED builds
        // the list again, and SAVED reloads it with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75614_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's more than a day old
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate restores. The info dialog's scroll position is taken from its
        // ScrollView only while the dialog is showing; otherwise the last stored value is not
        // written.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View temp = trackInfoView.findViewById(R.id.scrollview);

            if (temp != null) {
                trackInfoScrollY = temp.getScrollY();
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

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the services
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = (new SetRingtoneReceiver());
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75614.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = (new PlaylistManagerReceiver());
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio75614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Clear the view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleTextColor) {
        // Account for the possibility that no swatch was available
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
