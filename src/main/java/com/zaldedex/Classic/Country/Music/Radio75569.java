/*
 * Drives a radio playlist screen: it builds or loads the station playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService by
 * starting it with action intents. Loading, expanding and saving the playlist run in a separate
 * playlist manager service, which answers through local broadcasts; the playlist object itself
 * travels through that manager's static slot, not inside the intent. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes each of these. Track details are
 * fetched by background tasks started from a progress dialog and then shown in a second dialog,
 * whose texts live in the trackInfo fields and survive recreation through the saved state. Context
 * menu items set a row as ringtone, notification or alarm sound after permission checks, share it,
 * or manage its cached download.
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
 * Besides being the screen, it is the adapter's item-click and context-menu listener and the
 * control buttons' click listener, so row taps arrive in onItemClick, row long-presses in
 * onCreateContextMenu and button taps in onClick.
 */
public class Radio75569 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the activity and the "material" string.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls panel, set only when onToolbarSwatchReady receives a
     * title color other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", put back on the title in onCreate, and compared with the no_track string
     * by the audio broadcast handling.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still refer to the service; code here tests it for null rather than relying
     * on serviceBound.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * which keeps to one registration per start and stop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding has been
     * requested; the cache connection sets it again on connect and clears it on disconnect, and
     * onStop clears it after unbinding.
     */
    private boolean cacheServiceBound;

    /**
     * The connected cache service, or null before connection and after onStop; the download and
     * delete menu cases fall back to starting the cache service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the same register-in-onStart, unregister-in-onStop pattern as the audio receiver,
     * for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the playlist manager's loaded, not loaded, saved, expanded and
     * error broadcasts, and unregistered in onStop; results sent while it is unregistered do not
     * reach this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager from onCreate; all three receivers register with it, so they receive
     * only broadcasts sent through the same manager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation started each time the cache service connects and cancelled in onStop.
     */
    private Radio75569.CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created;
     * onPrepareDialog fills its rows and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog: onSaveInstanceState captures it while the
     * dialog shows, onCreate restores it, onPrepareDialog reapplies it after layout, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Title row of the track info dialog; with the fields below it is written by setTrackInfo,
     * read by onPrepareDialog and carried across recreation by the saved instance state.
     */
    String trackInfoTitle;

    /**
     * setTrackInfo sets album, artist and year to empty strings, so after a fresh lookup
     * onPrepareDialog hides those three rows.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line status, listener and bitrate text that setTrackInfo builds from a stream result,
     * or an empty string when there is no result.
     */
    String trackInfoShoutcast;

    /**
     * Description of the item the info was requested for, copied from that item by setTrackInfo.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog(3), and
     * cleared when the info is shown, the lookup fails or the progress dialog is cancelled.
     * onSaveInstanceState stores it under "GettingTrackInfo", and onCreate treats a restored item
     * as a reason to show the dialog again.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup started by onPrepareDialog(3); it is cancelled with interruption when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream URI that isNewTrackInfoHtml compares against; when a live stream's URI equals it,
     * onPrepareDialog shows empty info instead of starting a lookup. Being volatile, a write made
     * on any thread is seen by later reads. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true the playlist is
     * loaded, expanded and saved through the playlist manager service; when false onCreate builds
     * it directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * When true and autoPlayTrackIndex is -1, the service connection and refreshPlaylistView start
     * track 0 and then clear it; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChangePending;

    /**
     * playTrack reads items from this view's adapter, so the adapter's positions must match the
     * playlist's indexes.
     */
    protected RecyclerView playlistView;

    /**
     * Vertical list layout; savePlaybackState reads the first fully visible row from it and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item whose action view serves as the busy indicator; null until onCreateOptionsMenu
     * finds it, and also when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh indicator made while refreshMenuItem was still null,
     * so onCreateOptionsMenu can show it once the item exists; saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from the playlist's
     * expandability, and it is saved across recreation.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and by
     * cancelling it, saved across recreation, and required by onPrepareDialog before it fills the
     * dialog.
     */
    boolean showingTrackInfo;

    /**
     * This activity's playlist object. It can be a different object from the service's playlist
     * even when both describe the same list, which is why comparisons use isSameAs and mode
     * changes are applied to both.
     */
    private Playlist playlist;

    private CacheListener cacheListener;

    /**
     * Looked up by resetProgress and cleared in onStop. Position updates move it only while it is
     * non-null and otherwise change only the time text.
     */
    private SeekBar seekBar;

    /**
     * Looked up on first use by setCurrentTimeText; it is also the view the progress updater posts
     * to when there is no seek bar.
     */
    private TextView currentTimeView;

    /**
     * Looked up on first use by setTrackTitle. updateNowPlayingUi writes the title from the
     * service only while this is null, so playTrack and onStop clear it to make the next refresh
     * rewrite the title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 until onCreate replaces it with the app's accent color; it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;

    /**
     * Sound type of a set-as-sound request that waits for a permission, or -1 when none;
     * requestSetAsSound also uses it as the permission request code, which
     * onRequestPermissionsResult maps back to a sound.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist row of that pending request, or -1; both pending fields are reset together whenever
     * a request ends, is refused or is cancelled.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from the stored preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Color applied to the control icons and texts; applyToolbarTheme replaces it with the color
     * it is given or with the toolbar theme's text color.
     */
    private int textColor = -536870913;

    /**
     * Derived from textColor through the toolbar theme in applyToolbarTheme, and equal to
     * textColor when the theme attribute is missing.
     */
    private int tintColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment a bind is requested; together with serviceBound it keeps onStart from
     * binding a second time while a connection is pending. onStop clears it only when the service
     * had connected.
     */
    private boolean serviceBinding = false;

    /**
     * The ringtone, notification and alarm menu entries are added and acted on only when their
     * flag is true; all three start false.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Controls the share context menu entry and its handling; starts true.
     */
    private boolean shareAllowed = true;

    /**
     * When false onCreateOptionsMenu removes the share action; when true it is pinned to the
     * toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false, then flips.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to play once both the playlist and the service are ready, taken from the "AutoPlayTrack"
     * extra only on a fresh launch; -1 means none. Whichever of the service connection and
     * refreshPlaylistView finds both ready first consumes it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService; its connect callback is where the two playlists are reconciled
     * and any pending auto-play is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the now-playing controls and starts the
        // blink when this playlist is paused. If the service holds a non-empty playlist that
        // isSameAs ours, the activity adopts the service's object so both share one current index
        // and state; if it holds none or an empty one, it is given ours; any other playlist is
        // left alone. Then a pending auto-play index is played, or track 0 when autoPlayPending is
        // set.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get can yield null, in which case the
            // playlist work below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();
            updateNowPlayingUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Keeping the service's object instead of the freshly built one preserves
                        // the place the service reached, for example track 4 of a playlist that
                        // was already playing before the activity was recreated.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // playerType 3 matches the PLAYER_TYPE extra this activity puts in its service
                    // intents.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // The early return skips the track 0 branch, so an explicit index wins: with
                // autoPlayTrackIndex 2 and autoPlayPending true, only track 2 is played and both
                // are cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service, selects "audio_cache.dat" and then merges
        // "Radio75569_cache.dat", and only after both calls starts the background sync of each
        // row's cache state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75569_cache.dat");
            isCacheEnabled();
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services from this activity, so the reference
            // must be set before execute.
            cacheSyncTask.activity = Radio75569.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheListener is cleared together with the bound flag, so nothing keeps using a
            // disconnected cache.
            cacheListener = null;
            isCacheEnabled();
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Worked through: with the time visible and the phase false, the first tick hides
                // it and sets the phase true, and the next tick shows it again, so the text blinks
                // once per two ticks.
                int visibility = (timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the time display from the service and reschedules itself one second later only
     * while the service reports playing, so after pause or stop the chain ends with one last
     * update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no known position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the chain is posted on it; without one it is posted on
                        // the time view below. updateNowPlayingUi removes the time view's pending
                        // copy before posting, so restarting there does not start a second chain.
                        seekBar.postDelayed(Radio75569.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio75569.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. A title gets the non-empty artist, album and year in
     * parentheses, then a space and the item's uri when that uri is shareable; an item without a
     * title uses its uri alone. The text always goes through the listening_to format string, with
     * an empty argument when the item is null or has neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist Ann, empty album, year 1999 gives Song (Ann, 1999);
                // title Song with only album Best gives Song (Best); with no artist, album or year
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, text);
    }

    /**
     * Starts setting row itemIndex as a ringtone, notification or alarm sound (request types 1, 2,
     * 3). It records the request, then checks WRITE_EXTERNAL_STORAGE: if granted it acts at once;
     * otherwise it asks for the permission, after a rationale dialog when the platform wants one,
     * with the type as request code so onRequestPermissionsResult can finish the job.
     */
    private void requestSetAsSound(int soundType, int itemIndex) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                String message = getString(com.zaldedex.Classic.Country.Music.R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogOnRequest = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK asks for the permission and keeps the pending request for the result
                        // callback; Cancel or any other button drops it.
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Radio75569.this,
                                                                  permissions,
                                                                  pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, dialogOnRequest, dialogOnCancel);
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this,
                                                  permissions,
                                                  soundType);
            }
        } else {
            // Request type 3 becomes sound type 4, the alarm value getSoundTypeName accepts; types
            // 1 and 2 pass through unchanged, and any other type does nothing.
            switch (soundType) {
                case 1:
                    setSoundForItem(itemIndex, 1);
                    break;

                case 2:
                    setSoundForItem(itemIndex, 2);
                    break;

                case 3:
                    setSoundForItem(itemIndex, 4);
                    break;

                default:
                    break;
            }
            // The request is complete here, so the pending fields go back to -1.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra; callers pass one day or 0. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i;

        i = new Intent("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.LOAD", null, this, Radio75569_PlaylistManager.class);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75569_playlist.json");
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called when a lookup finishes. It clears the task and pending item at once, then posts the
     * dialog work to the main-thread handler, where it closes the progress dialog, fills the info
     * fields, resets the scroll and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem audioFile, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog rather than only hiding it,
                    // so the next request creates a new one.
                    removeDialog(3);
                    setTrackInfo(audioFile, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(audioFile.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's, which can be a
     * different object, then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it
     * back; commit writes synchronously. A null or empty toast text shows nothing, which is how
     * the menu choices change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service gets it through its setter,
     * the local playlist through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        SharedPreferences pref;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Fills the info dialog fields for one item. With a non-empty result the title gets the stream
     * title below a blank line, and the stats text lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate, one per line. With no result or
     * LoadResult.empty() the stats text is empty, so onPrepareDialog hides that row.
     */
    private void setTrackInfo(AudioItem audioFile, LoadResult result) {
        String info;
        // LoadResult.empty() is compared by reference, so only that shared instance counts as
        // empty here.
        if (result != null &&
            result != LoadResult.empty()) {
            String crlf = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                // Example: item title Morning Show with stream title Song A gives Morning Show, an
                // empty line, then Song A.
                trackInfoTitle = audioFile.title + crlf + crlf + result.getStreamTitle();
            } else {
                trackInfoTitle = audioFile.title;
            }
            // A status of 0 selects the offline text; any other value selects online.
            int resId = (result.status != 0)
                    ? com.zaldedex.Classic.Country.Music.R.string.metadata_status_online
                    : com.zaldedex.Classic.Country.Music.R.string.metadata_status_offline;
            info = getString(resId);
            resId = com.zaldedex.Classic.Country.Music.R.string.metadata_current_listeners;
            info += crlf;
            info += getString(resId,
                              Integer.valueOf(result.currentListeners),
                              Integer.valueOf(result.uniqueListeners));
            resId = com.zaldedex.Classic.Country.Music.R.string.metadata_peak_listeners;
            info += crlf;
            info += getString(resId,
                              Integer.valueOf(result.peakListeners));
            resId = com.zaldedex.Classic.Country.Music.R.string.metadata_max_listeners;
            info += crlf;
            info += getString(resId,
                              Integer.valueOf(result.maxListeners));
            resId = com.zaldedex.Classic.Country.Music.R.string.metadata_bitrate;
            info += crlf;
            info += getString(resId,
                              Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioFile.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioFile.description;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button code it
     * receives; back or touching outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onRequest,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, onRequest)
               .setNegativeButton(android.R.string.cancel, onRequest)
               .setOnCancelListener(onCancel)
               .create()
               .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; when it
     * plays another playlist, or nothing, the play button shows. Both buttons are looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;
        boolean showPauseButton;

        showPauseButton =  isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = (showPauseButton) ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = (showPauseButton) ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    // Always false in this build
    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service gives for that name exists on disk.
     */
    private boolean cacheFileExists(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen that grants
     * it, with request code 50. onActivityResult then resumes the recorded request if access was
     * granted and otherwise drops it.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = itemIndex;
        String message = getString(com.zaldedex.Classic.Country.Music.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogOnRequest = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String action = android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent i = new Intent(action);
                        // The package: URI makes the settings screen open on this app's own entry.
                        Uri uri = Uri.parse("package:com.zaldedex.Classic.Country.Music");
                        i.setData(uri);
                        startActivityForResult(i, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener dialogOnCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, dialogOnRequest, dialogOnCancel);
    }

    /**
     * Static forwarders that take the activity explicitly; each acts on one field and returns the
     * value it set or passed on.
     */
    static void showTrackInfo(Radio75569 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio75569 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75569 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75569 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loaded) {
        // When the service has no playlist yet, the loaded one is simply handed over. When the
        // service's playlist matches this activity's, only the player state is copied. When it is
        // a different playlist from the loaded one, nothing is handed over. Otherwise the
        // service's current track is located in the loaded playlist so playback keeps its place.
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept while the item at that index is the one it
                    // is playing. Example: it reports index 3 but plays an item that sits at index
                    // 5 of the loaded list; the item lookup, or failing that the URI lookup,
                    // yields 5, and the loaded playlist is set to 5.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            currentIndex = loaded.indexOf(svcItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(svcItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the loaded list leaves the loaded playlist's
                    // current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the loaded playlist before it replaces
                // the service's playlist.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows a short toast, creating the shared Toast on first use and afterwards only changing its
     * text; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                int toastLength = Toast.LENGTH_SHORT;
                String emptyText = "";
                if (toast == null) {
                    toast = Toast.makeText(this, emptyText, toastLength);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    // Always true in this build
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A textColor of -1 means take the text color from the toolbar theme; if that theme attribute
     * is missing, the previous color stays. The tint is derived from the result, and the play,
     * pause and stop icons and the title and time texts take the text color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int attrId = ThemeUtils.getThemeResId(this, com.zaldedex.Classic.Country.Music.R.attr.toolbar_theme);
            if (attrId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int attrId = ThemeUtils.getThemeResId(this, com.zaldedex.Classic.Country.Music.R.attr.toolbar_theme);
        if (attrId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrId), this.textColor);
        }
        ImageView iv = (ImageView)findViewById(com.zaldedex.Classic.Country.Music.R.id.play);
        if (iv != null) {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colors with
            // textColor.
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(com.zaldedex.Classic.Country.Music.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(com.zaldedex.Classic.Country.Music.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView)findViewById(com.zaldedex.Classic.Country.Music.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView)findViewById(com.zaldedex.Classic.Country.Music.R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that it is not a live stream and, for ringtones (type 1), that the device has
     * phone service; each failure shows a long toast naming the problem. If all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setSoundForItem(int index, int soundType) {
        String text;

        String state = Environment.getExternalStorageState();
        boolean available = (Environment.MEDIA_MOUNTED.equals(state));
        if (available) {
            if (playlist != null) {
                AudioItem audioFile = null;
                if (playlist.isValidIndex(index)) {
                    audioFile = playlist.getItem(index);
                }
                if (audioFile != null) {
                    if (audioFile.type.isLiveStream()) {
                        int resId = com.zaldedex.Classic.Country.Music.R.string.unable_to_set_live_stream;
                        text = getString(resId, getSoundTypeName(soundType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need phone service; notification and alarm sounds skip
                        // this check.
                        if (!hasPhoneService() && soundType == 1) {
                            int resId = com.zaldedex.Classic.Country.Music.R.string.unable_to_set_ringtone_on_wifi;
                            text = getString(resId);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioFile);
                            i.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                    }
                } else {
                    int resId = com.zaldedex.Classic.Country.Music.R.string.error_could_not_get_selected_item;
                    text = getString(resId);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = com.zaldedex.Classic.Country.Music.R.string.error_no_playlist;
                text = getString(resId);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            int resId = com.zaldedex.Classic.Country.Music.R.string.unable_to_set_no_external_storage;
            text = getSoundTypeName(soundType);
            text = getString(resId, text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; when the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Always true in this build
    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Makes row index current, gives the service this playlist with auto-start off and sends its
     * play action with the index. With no service reference or no item at that adapter position,
     * only the playlist's current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is asked for the item, so its positions must line up with the playlist's
        // indexes.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioFile = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioFile != null &&
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(),
                                  null,
                                  this,
                                  audioService.getClass());
            i.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            // Reached with a service reference but no binding, as after onServiceDisconnected;
            // binding again with the same intent brings the UI refresh through onServiceConnected.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(i, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text as statusText even when the title view cannot be found, so it still reaches
     * the saved state.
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

    // Always false in this build
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * The receivers apply it to each loaded or expanded playlist, and the repeat button starts its
     * cycle from it when there is no playlist.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Anything else, including request type 3, throws IllegalArgumentException, so callers must
     * turn alarm requests into 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = -1;
        String text;

        switch (soundType) {
            case 1:
                stringId = com.zaldedex.Classic.Country.Music.R.string.ringtone;
                break;

            case 2:
                stringId = com.zaldedex.Classic.Country.Music.R.string.notification_sound;
                break;

            case 4:
                stringId = com.zaldedex.Classic.Country.Music.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        text = getString(stringId);
        return text;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist. The freshly built playlist goes through
     * the manager's static slot, while the track resource arrays, the file name and the
     * save-after-expanding flag go as extras. The refresh indicator shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent i = null;

        i = new Intent("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Radio75569_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75569/radio_playlist_401260_432666_75569";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built playlist travels through the manager's static slot rather than the intent, so
        // this call has to come before startService.
        Radio75569_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_files);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_titles);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_descriptions);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_types);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75569_playlist.json");
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaybackState stored. With a service present it then handles a pending
     * auto-play: the chosen track starts only when the service is stopped, or paused on another
     * playlist, so a paused session of this playlist is left as it is.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.zaldedex.Classic.Country.Music.R.layout.audio_list_row_radio75569));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit index is consumed even when it is not played, so it triggers at most
            // once.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!playlistsMatch))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending == false) {
                // Returns early, leaving autoPlayPending as it is when it is already false.
                return;
            } else {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!playlistsMatch))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences pref = getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
        return pref;
    }

    /**
     * Read each time the shuffle button is tapped and whenever a playlist is built, loaded or
     * expanded here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, with a playlist,
     * its player state name and current index, in the activity's own preferences. Nothing is
     * stored before the layout manager exists. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one; it gates the
     * now-playing UI and the audio broadcasts.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null &&
            playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Stopping also forces the time visible, so the text is not left hidden in the off phase.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean settingsCanBeWritten;

        settingsCanBeWritten = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsCanBeWritten = Settings.System.canWrite(this);
        }
        return settingsCanBeWritten;
    }

    /**
     * A missing TelephonyManager counts as phone service; a device reporting PHONE_TYPE_NONE, such
     * as a tablet without telephony, does not.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            hasService = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists the
     * request is remembered in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Moves the seek bar, if present, and the time text back to zero.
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
     * Collapses the indicator and drops any remembered request, so a later onCreateOptionsMenu
     * does not show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. With a track loaded it
     * writes the title when the cached view is absent, shows the position and, while playing,
     * restarts the one-second updater on the time view; without a track it shows 0:00. The play
     * and pause buttons follow the playing state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null &&
            isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeStr = "0:00";
                if (position != -1) {
                    timeStr = TimeFormatter.format(position);
                }
                setCurrentTimeText(timeStr);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    long delayMillis = 1000L;
                    // Removing before posting keeps a single pending updater on this view even
                    // when this runs many times in a row.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, delayMillis);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to save the JSON file;
     * the manager reports PLAYLIST_SAVED or an error by broadcast.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.action.SAVE",
                              null,
                              this,
                              Radio75569_PlaylistManager.class);
        i.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75569_playlist.json");
        Radio75569_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each item's id is the row index and its group id is
     * the action, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. Sound and share entries depend on the allowed flags, and
     * ringtone also on phone service. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            boolean referencesAreValid = playlist.isValidIndex(itemIndex);
            if (referencesAreValid) {
                AudioItem audioFile = playlist.getItem(itemIndex);
                if (audioFile != null) {
                    menu.setHeaderTitle(audioFile.title);
                    menu.add(6,
                             itemIndex,
                             0,
                             com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed &&
                    hasPhoneService()) {
                    menu.add(1,
                             itemIndex,
                             0,
                             com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2,
                             itemIndex,
                             0,
                             com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3,
                             itemIndex,
                             0,
                             com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4,
                             itemIndex,
                             0,
                             com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zaldedex.Classic.Country.Music.R.string.Radio75569_activity_title);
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
        return getResources().getStringArray(com.zaldedex.Classic.Country.Music.R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, requestSetAsSound resumes it, which may still ask for the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean settingsAreEnabled;

        if (requestCode == 50) {
            settingsAreEnabled = canWriteSettings();
            if (settingsAreEnabled) {
                if (pendingPermissionType != -1 &&
                    pendingPermissionIndex != -1) {
                    requestSetAsSound(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as actions. Previous and
     * next go to the service when it plays this playlist; otherwise they only move this playlist's
     * current index and redraw the list. Shuffle toggles between sequential and shuffle.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is told to play index 0.
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(com.zaldedex.Classic.Country.Music.R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(com.zaldedex.Classic.Country.Music.R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getRepeatModeDefault();
                String message;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(com.zaldedex.Classic.Country.Music.R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(com.zaldedex.Classic.Country.Music.R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(com.zaldedex.Classic.Country.Music.R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row and the group id selects the action. Sound requests check
     * write-settings access first and storage afterwards. Groups 11 to 19 handle caching and
     * playback: download and play, download, cancel, play, pause, stop, reset progress and delete.
     * Handled groups return true; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String message;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Setting pendingTrackItem before showDialog(3) matters: onPrepareDialog(3)
                    // reads it to decide which lookup to start.
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(index);
                        if (audioFile != null) {
                            audioFile.type.isLiveStream();
                            pendingTrackItem = audioFile;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Write-settings access comes first; requestSetAsSound then handles the
                    // storage permission and sets the sound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioFile = playlist.getItem(index);
                            if (audioFile != null) {
                                String text = buildNowPlayingText(audioFile);
                                // Falls back to a listening-to line with the app name when the
                                // built text is empty.
                                if (text.length() == 0) {
                                    String siteName = AppUtils.getAppName(this, themeColor);
                                    text = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, siteName);
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int resId = com.zaldedex.Classic.Country.Music.R.string.error_could_not_get_selected_item;
                                message = getString(resId);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int resId = com.zaldedex.Classic.Country.Music.R.string.error_no_playlist;
                            message = getString(resId);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(index);
                        if (audioFile != null &&
                            audioFile.isDownloadable() &&
                            (!audioFile.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code; with flag 0, an equal
                            // intent under a reused code would return the existing PendingIntent
                            // with its old extras.
                            int nextIntentId = RequestCodes.next();
                            Playlist audioPlaylist = playlist;
                            String trackTitle = audioFile.title;
                            // This play intent, carrying the track, player type, playlist id,
                            // manager prefix and title, plus a PendingIntent that reloads the
                            // playlist file, is wrapped in a PendingIntent and handed to the cache
                            // download together with the AUTOPLAY flag.
                            Intent audioServiceIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                                                   null,
                                                                   this,
                                                                   AudioService.class);
                            audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                            audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null) {
                                audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                                            audioPlaylist.id);
                            }
                            audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Radio75569_PlaylistManager.getActionPrefix());
                            if (trackTitle != null &&
                                (!trackTitle.isEmpty())) {
                                audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE",
                                                            trackTitle);
                            }
                            Intent managerIntent = Radio75569_PlaylistManager.createLoadIntent(this, "Radio75569_playlist.json");
                            PendingIntent loadIntent =
                                    PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                            audioServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                                        loadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                    nextIntentId,
                                                                                    audioServiceIntent,
                                                                                    0);
                            if (autoplayIntent != null) {
                                // With the cache service connected the download starts directly;
                                // otherwise the same request goes as a DOWNLOAD intent that starts
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioFile.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                         audioFile.uri);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                                         true);
                                    cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                         autoplayIntent);
                                    startService(cacheIntent);
                                }
                                String eventName = getAnalyticsEventName();
                                String title = getActivityTitleForAnalytics();
                            } else {
                                int resId = com.zaldedex.Classic.Country.Music.R.string.error_unable_to_start_audio_service;
                                message = getString(resId);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(index);
                        // Plain download without autoplay; live streams and items that are not
                        // downloadable are skipped.
                        if (audioFile != null &&
                            audioFile.isDownloadable() &&
                            (!audioFile.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioFile.uri);
                            } else {
                                Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioFile.uri);
                                i.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no intent path here.
                case 13:
                    if (playlist != null &&
                        audioCacheService != null) {
                        AudioItem audioFile = playlist.getItem(index);
                        if (audioFile != null) {
                            audioCacheService.cancelDownload(audioFile.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the row is the service's current track in this playlist;
                // other rows are ignored.
                case 16:
                    if (audioService != null &&
                        playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null &&
                        playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // For the current track of this playlist the service position is reset along with
                // the cached progress; for any other row only the cached progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null &&
                        playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter a = playlistView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(index);
                        // Deletes the row's cached file, directly or through a DELETE intent while
                        // the cache service is not connected.
                        if (audioFile != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioFile.uri);
                            } else {
                                Intent i = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                i.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioFile.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into their stub, wires the buttons and list, restores the saved dialog
     * and refresh state, and reads the auto-play extra only on a fresh launch. If the playlist
     * manager is idle, an expandable playlist is loaded asynchronously while a fixed one is built
     * from resources and shown at once; if it is busy, its broadcast will deliver the playlist,
     * and the refresh indicator shows while it expands. Finally it loads the banner, records the
     * rotation and themes the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int panelResId;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.zaldedex.Classic.Country.Music.R.string.Radio75569_activity_title);
        ViewStub panelStub = (ViewStub)findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelResId = com.zaldedex.Classic.Country.Music.R.layout.radio_controls;
            panelStub.setLayoutResource(panelResId);
            // NO_ID keeps the id the inflated layout already has instead of replacing it.
            panelStub.setInflatedId(View.NO_ID);
            View v = panelStub.inflate();
            if (v == null) {
                panelStub.setVisibility(View.GONE);
            }
        }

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
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        boolean showDialog = false;
        if (savedInstanceState != null) {
            showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showDialog = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Skipping this on recreation keeps a rotation from playing the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (Radio75569_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_types,
                                                       com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: a normal start passes one day; a start that must reopen the track info
                // dialog passes 0.
                long maxPlaylistAge = (!showingTrackInfo && !showDialog) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75569/radio_playlist_401260_432666_75569";
                expander = expander.fromResources(this,
                                      com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_files,
                                      com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_titles,
                                      com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_descriptions,
                                      com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_types,
                                                           com.zaldedex.Classic.Country.Music.R.array.Radio75569_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio75569_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            int rotation = disp.getRotation();
            lastRotation = rotation;
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
     * indeterminate progress shown during a lookup; cancelling it cancels the task and discards
     * the dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        int messageId;

        dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = com.zaldedex.Classic.Country.Music.R.layout.audio_track_info;
                int titleId = com.zaldedex.Classic.Country.Music.R.string.track_info_dialog_title;
                trackInfoView = factory.inflate(layoutId, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                messageId = com.zaldedex.Classic.Country.Music.R.string.getting_track_info;
                progressDialog.setMessage(getString(messageId));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * when needsRefresh, showing its indicator if a request was remembered. The base class
     * finishes with the inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int resId = com.zaldedex.Classic.Country.Music.R.menu.radio_list_options_menu;
        inflater.inflate(resId, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.zaldedex.Classic.Country.Music.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.zaldedex.Classic.Country.Music.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zaldedex.Classic.Country.Music.R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(com.zaldedex.Classic.Country.Music.R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.zaldedex.Classic.Country.Music.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist; shuffle items change the
     * mode silently and leave handled false, so the base class also sees them. Share builds text
     * from the service's now-playing text plus a shareable uri, or from the playlist's current
     * item, or falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean handled;
        boolean playlistIsValid;
        String text;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        i = null;
        playlistIsValid = (playlist != null);
        handled = false;
        switch (item.getItemId()) {
            case com.zaldedex.Classic.Country.Music.R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.zaldedex.Classic.Country.Music.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_all:
                if (playlistIsValid) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_off:
                if (playlistIsValid) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_single:
                if (playlistIsValid) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.zaldedex.Classic.Country.Music.R.id.share:
                text = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not shared. Example: now-playing
                    // text Song A and a shareable uri give the listening_to line for Song A, a
                    // space, then the uri.
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        (!trackTitle.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track)))) {
                        text = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    String siteName = AppUtils.getAppName(this, themeColor);
                    text = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, siteName);
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;

            case com.zaldedex.Classic.Country.Music.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case com.zaldedex.Classic.Country.Music.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case com.zaldedex.Classic.Country.Music.R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                // Counted as handled even when there is no service to stop.
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChangePending = false;
    }

    /**
     * Dialog 2: each info row, with its heading and divider, shows only when its text is
     * non-empty. Dialog 3: starts the lookup for pendingTrackItem: live streams use StreamInfoTask
     * unless the URI equals lastBadHtml, asset items use AssetInfoTask on a file descriptor, and
     * anything else uses RemoteTrackInfoTask. With no pending item an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        View divider, sectionTitle;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo == false ||
                    trackInfoView == null) {
                    break;
                }
                titleText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.title_text);
                if (titleText != null) {
                    String title;
                    title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(com.zaldedex.Classic.Country.Music.R.string.track_has_no_title);
                    titleText.setText(title);
                }
                sectionTitle = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_heading);
                divider = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                sectionTitle = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_heading);
                divider = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                sectionTitle = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_heading);
                divider = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                sectionTitle = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                sectionTitle = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_heading);
                divider = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Do a deferred restore of the scroll offset
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (sectionTitle != null) {
                        sectionTitle.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                AudioItem audioFile = pendingTrackItem;
                if (audioFile != null) {
                    if (audioFile.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioFile.uri)) {
                            pendingTrackItem = audioFile;
                            Radio75569TrackInfoResultListener listener = new Radio75569TrackInfoResultListener(this, audioFile);
                            StreamInfoTask iTask = new StreamInfoTask(listener);
                            trackInfoTask = iTask;
                            String[] urls = { audioFile.uri };
                            iTask.execute(urls);
                        } else {
                            showTrackInfo(audioFile, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioFile;
                        Radio75569ShowTrackInfoCallback listener = new Radio75569ShowTrackInfoCallback(this, audioFile);
                        if (audioFile.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String sep = "/";
                                String filePath = audioFile.uri;
                                // Example: folder radio and uri song.mp3 open radio/song.mp3; with
                                // no folder or an empty one the uri is used as it is.
                                String assetsFolder = (playlist != null) ? playlist.folder : null;
                                if (assetsFolder != null &&
                                    (false == "".equals(assetsFolder))) {
                                    filePath = assetsFolder + sep + filePath;
                                }
                                AssetFileDescriptor[] descriptors =
                                    new AssetFileDescriptor[] { getAssets().openFd(filePath) };
                                assetTask.execute(descriptors);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio75569ShowBlankTrackInfoRunnable(this, audioFile));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask iTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = iTask;
                            String[] urls = { audioFile.uri };
                            iTask.execute(urls);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio75569TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types used by requestSetAsSound; a granted result sets the
     * pending row, mapping 3 to the alarm value 4. The pending request is cleared after any
     * result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundForItem(pendingPermissionIndex, 1);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundForItem(pendingPermissionIndex, 2);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundForItem(pendingPermissionIndex, 4);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes ads and reloads by the manager's last status: EXPANDED
     * expands again, SAVED loads the file with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plistStatus = Radio75569_PlaylistManager.readStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plistStatus == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change is under way; onPause clears it.
        configChangePending = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    /**
     * Saves the pending lookup item, the info dialog flag and texts, the scroll offset only while
     * the dialog shows, the refresh flags and the status text; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or binding, binds the cache service unless already
     * bound, registers the three local receivers, then refreshes the now-playing UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false &&
            serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true once the bind is requested, so storing its result prevents
            // a second bind before the connection arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                                            BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views so
     * they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && Radio75569_PlaylistManager.isSavingOrExpanding(this) == false) {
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A title color of -1 leaves the panel background unchanged; the text color always goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.zaldedex.Classic.Country.Music.R.layout.audio_main);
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
     * Applies playlist manager results. A loaded or expanded playlist is taken from the manager's
     * static slot, given the default repeat mode and the stored shuffle mode, reconciled with the
     * service and shown. A not-loaded result starts expansion, a saved result is ignored, and an
     * error hides the refresh indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;

            String status;
            PlaylistStatus plistStatus;
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it has none or holds the old version of this one.
                if (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSameAs(playlist)))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeat = getRepeatModeDefault();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot, not from the intent.
                // The repeat mode is the default (OFF); the shuffle mode is the stored one.
                Playlist loaded = Radio75569_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    loaded.repeatMode = repeat;
                    loaded.shuffleMode = shuffle;
                    syncServicePlaylist(loaded);
                    playlist = loaded;
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager with the modes applied
                    // above.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlayingUi();
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading does not produce a playlist, it is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSameAs(playlist)))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeat = getRepeatModeDefault();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loaded = Radio75569_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Hidden even when the slot held no playlist, so the indicator does not stay on.
                hideRefreshAction();
            } else if (!"com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.Radio75569.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    plistStatus = PlaylistStatus.valueOf(status);
                    switch (plistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates buttons, title, time and blink and redraws the list; POSITION_CHANGED
     * moves the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistIsPresent;

            String message;
            String action = intent.getAction();
            playlistIsPresent = isPlayingPlaylist();
            if (playlistIsPresent == false) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String status;
                status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service clears a real title but leaves the no_track
                        // placeholder in place.
                        if (statusText != null &&
                            (false == statusText.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped and a
                // real title is shown becomes empty, matching the Stopped case above.
                if (status == null ||
                    (status.length() == 0)) {
                    status = getString(com.zaldedex.Classic.Country.Music.R.string.no_track);
                } else if (audioService != null &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null &&
                            (false == statusText.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track))))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and services from this activity on its
         * background thread.
         */
        Radio75569 activity;

        /**
         * Walks every playlist row once. With a player: pinned entries lose the pin when their
         * file is gone, downloaded entries are pinned or reset to NONE by file presence, queued
         * entries are downloaded when the network allows, stale PLAYING or STREAMING states become
         * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the player.
         * Cancellation is checked between rows. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            int itemCount;
            boolean changed;

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            changed = false;
            if (playlist != null &&
                cacheService != null) {
                // Read once before the loop; QUEUED rows are downloaded only while it allows
                // downloads.
                boolean hasNetwork = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist each row is compared with an empty
                    // item, so no row is taken as current.
                    AudioItem currItem = (isPlaylist)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                if (ci.cached) {
                                    // A pinned entry stays pinned only while its file exists.
                                    // Otherwise the pin is removed.
                                    if (!activity.cacheFileExists(ci.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is pinned when its file exists. Otherwise
                                    // it drops back to NONE.
                                    if (activity.cacheFileExists(ci.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                if (hasNetwork &&
                                    state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaylist ||
                                            !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaylist &&
                                isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped player leaves the current row's state as it is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player is connected, so only the file checks run.
                    itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem ci = cacheService.getItem(uri);
                                if (ci.cached) {
                                    if (activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(ci.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter a = activity.playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
