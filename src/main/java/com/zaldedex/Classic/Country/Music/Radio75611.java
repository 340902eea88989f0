/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService and reconciles download records through a bound AudioCacheService. The playlist is
 * built from resource arrays or, when expandable, loaded or expanded by Radio75611_PlaylistManager
 * through started-service intents, and the outcome comes back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers. onStop saves,
 * cancels the cache sync, unbinds and unregisters, so most methods check service references for
 * null. AudioServiceReceiver turns player broadcasts into button, title and time updates, while
 * the menus start playback, sharing, sound setting, cache actions and a track info dialog.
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

public class Radio75611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch colour from onToolbarSwatchReady, painted on the music_controls bar; a swatch of -1
     * leaves it unchanged.
     */
    private int toolbarSwatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds and
     * resets serviceBound but leaves this reference as it was.
     */
    private AudioService m_audioService;
    private AudioServiceReceiver m_audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, becomes true on connection and false on
     * disconnection or onStop; it decides whether onStart binds again and whether onStop unbinds.
     */
    private boolean m_cacheBound;
    private AudioCacheService m_audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver m_playlistManagerReceiver;
    private LocalBroadcastManager m_localBroadcastManager;
    /**
     * A new sync task is created on each cache-service connection and cancelled in onStop; its
     * loops check isCancelled before each item.
     */
    private Radio75611.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog, and by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view
     * when state is saved and reapplied after layout in onPrepareDialog; showTrackInfo resets it
     * to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track info dialog, filled by setTrackInfo and carried across recreation
     * in the saved state; onPrepareDialog hides the heading, line and text of any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo so a recreated activity fetches again, and it is cleared when the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile, so a write on one thread is seen by reads on others. isNewBadHtml reports a
     * uri equal to this value as not new, which makes onPrepareDialog skip the stream query and
     * show an empty result. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist; when true, onStop saves the
     * playlist and onRestart reloads or expands it again.
     */
    private boolean m_playlistIsExpandable;
    /**
     * When set, track 0 starts once the playlist and the bound service are both present; onCreate
     * sets it false and each use clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while m_needRefreshAction is true; expanding its action view
     * serves as the refresh animation.
     */
    private MenuItem m_refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once the item is found; it is saved across recreation.
     */
    private boolean m_startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean m_needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar m_seekBar;
    private TextView m_currentTimeView;
    private TextView m_trackTitleView;
    private ImageButton m_playButton;
    private ImageButton m_pauseButton;
    private ImageButton m_stopButton;
    /**
     * -1 marks the colour as not yet read, so onCreate loads the app's accent colour; it is also
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Menu sound type (1 ringtone, 2 notification, 3 alarm) and row position held while a
     * permission dialog, permission request or settings screen is outstanding; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast shared by showToast, whose text is replaced for each new message.
     */
    private Toast m_toast = null;
    /**
     * Colours for the player controls, title and time; applyToolbarColors replaces both at the end
     * of onCreate and again in onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound is true while the player connection is live; serviceBinding is set when a bind
     * starts, so onStart does not bind a second time before the first connects. onStop resets both
     * only when the connection was live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which
     * onContextItemSelected acts on; as set here, sharing is offered and the ringtone,
     * notification and alarm entries are not.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Pins the share options item as an action button; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; the time view takes its visibility from the value before the
     * flip.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created along with the activity, which Android constructs on the main thread, so runnables
     * posted here by task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. Whichever of
     * onServiceConnected and refreshListAdapter first finds both playlist and service uses it,
     * then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection. On connect it caches the service, refreshes the controls, reconciles
     * playlists, then starts any pending auto-play. A non-empty service playlist that isSameAs the
     * local one replaces the local object, so both sides share one instance. An empty or missing
     * service playlist is replaced by the local one. A different non-empty one is left playing
     * untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference read; the steps below
            // still test the result for null.
            m_audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // A paused session of this playlist shows the time blinking, as the Paused broadcast
            // would.
            if (m_audioService != null && isPlaylistActive()
                    && m_audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && m_audioService != null) {
                Playlist servicePlaylist = m_audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is pointed at the service's instance so the rows reflect the
                    // state the service updates.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        m_audioService.playerType = 3;
                        m_audioService.setAutoStart(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    m_audioService.setPlaylist(playlist);
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // A specific track from the intent wins over autoPlayPending, and the early return
                // skips the pending check; both are cleared so auto-play happens once. For
                // example, autoPlayTrack 2 leads to playTrack(2) and then back to -1. Unlike
                // refreshListAdapter, this path plays without first checking whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
            serviceBound = false;
        }
    };
    /**
     * Cache connection: it selects audio_cache.dat first and then merges Radio75611_cache.dat,
     * before the sync task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            m_audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            m_cacheBound = true;
            m_audioCacheService.selectCacheFile("audio_cache.dat");
            m_audioCacheService.mergeCacheFile("Radio75611_cache.dat");
            isAudioCacheEnabled();
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and recyclerView through this reference,
            // so it must be set before execute.
            cacheSyncTask.activity = Radio75611.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection drops the cache listener but leaves m_audioCacheService set until
            // onStop clears it.
            m_cacheBound = false;
            cacheListener = null;
            isAudioCacheEnabled();
        }
    };
    /**
     * Blinker calls this runnable for each tick. It shows the time view when timeBlinkVisible is
     * true and hides it when false, then flips the flag; starting from false, the ticks go hidden,
     * shown, hidden and so on.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (m_currentTimeView != null) {
                m_currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Writes the service position to the seek bar and time text, then reposts itself after 1000 ms
     * while the service reports playing, so the updates stop on pause or stop. A position of -1
     * shows as 0:00. With no seek bar it posts on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (m_audioService != null) {
                if (m_seekBar != null) {
                    int time = m_audioService.getPosition();
                    if (time != -1) {
                        m_seekBar.setProgress(time);
                        setCurrentTimeText(formatTime(time));
                    } else {
                        m_seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (m_audioService.isPlaying()) {
                        m_seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int time = m_audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(formatTime(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (m_audioService.isPlaying()) {
                    m_currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "Listening to" text for sharing about the specified audio item.
     *
     * @param item the audio item to share
     * @return the "Listening to" text.
     */
    private String buildListeningToText(AudioItem item) {
        // The text starts empty and stays so for a null item or one with neither title nor uri; it
        // is still passed to the listening_to format.
        String title = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The year field fills the third slot, and the parts present are joined inside
                // parentheses in artist, album, year order. Worked: title Song, artist Ann, no
                // album and year 1999 give "Song (Ann, 1999)"; a year alone gives "Song (1999)".
                String genre = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;

                if (haveArtist || haveAlbum || haveGenre) {
                    String withGenre = audioTitle + " (";
                    if (haveArtist) {
                        withGenre += artist;
                        if (haveAlbum) withGenre += ", " + album;
                        if (haveGenre) withGenre += ", " + genre;
                    } else if (!haveAlbum) {
                        if (haveGenre) withGenre += genre;
                    } else {
                        withGenre += album;
                        if (haveGenre) withGenre += ", " + genre;
                    }
                    audioTitle = withGenre + ")";
                }

                // A shareable uri follows the decorated title after a space.
                title = item.hasShareableUri() ? (audioTitle.length() > 0 ? audioTitle + " " : audioTitle) + item.uri
                        : audioTitle;
            } else {
                // Items without a title fall back to their uri, and stay empty when the uri is
                // empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the track as a sound once external storage can be written. It records the request.
     * Without the permission, it either shows a rationale dialog whose OK asks for it or asks
     * straight away, with the menu type as request code, so onRequestPermissionsResult finishes
     * the job. With the permission it calls setTrackAsSound at once.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;

        // Any value other than PERMISSION_GRANTED means permission is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch applies when the system reports an earlier refusal; the
            // dialog's negative button, any other button and cancel all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionType still equals type here
                                        // and becomes the request code.
                                        ActivityCompat.requestPermissions(Radio75611.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu type 3 (alarm) maps to TYPE_ALARM, matching getSoundTypeName and the value passed
        // to SetRingtoneService.
        switch (type) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Both pending fields are reset after a direct set, so onActivityResult has nothing to
        // replay.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load Radio75611_playlist.json with maxAge in
     * milliseconds as MAX_AGE_MILLISECS. onCreate and onRestart pass DateUtils.DAY_IN_MILLIS
     * (86,400,000), and onCreate passes 0 while restoring track info. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.action.LOAD",
                null, this, Radio75611_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75611_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Completes an info fetch. The task and pending item are cleared at once, and the dialog work
     * is posted to the handler. The progress dialog (id 3) is removed so it is built anew next
     * time, the info strings are filled and the scroll reset. Then the info dialog (id 2) is
     * shown, which runs onPrepareDialog to fill its view.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist, which may be a different
     * object. It then stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it;
     * commit writes synchronously. A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (m_audioService != null) {
            servicePlaylist = m_audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setRepeatMode and onto the local playlist, and is stored
     * under REPEAT_MODE. Playlists loaded or expanded later still start with getRepeatModeDefault
     * rather than the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (m_audioService != null) {
            m_audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Fills the track info strings. A load result that is neither null nor LoadResult.empty()
     * (compared by reference) adds its stream title under the item title after a blank line. It
     * also builds a block of status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Otherwise the title stands alone and the block is empty. Artist, album and year
     * are set empty, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult loadResult) {
        String shoutcast;
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (loadResult.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline, any other value as online.
            shoutcast = getString(loadResult.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; back presses
     * and outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Update the Play and Pause buttons.
     *
     * @param playing if the player is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the player is playing this screen's playlist; in every other case
        // Play shows, so exactly one of the two is visible when both views exist.
        boolean visible = playing && isPlaylistActive();

        if (m_playButton == null) {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }

        if (m_playButton != null) {
            if (visible) {
                m_playButton.setVisibility(View.GONE);
            } else {
                m_playButton.setVisibility(View.VISIBLE);
            }
        }

        if (m_pauseButton == null) {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (m_pauseButton != null) {
            if (visible) {
                m_pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            m_pauseButton.setVisibility(View.GONE);
        }
    }

    // Nothing reads this switch; the cache sync runs each time the cache service connects.
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Reports false with no bound cache service or an empty name; otherwise it checks whether a
     * file exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = m_audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Shows a rationale whose OK opens the system screen for modifying settings for this package
     * with request code 50. onActivityResult then rechecks canWriteSettings and replays the stored
     * request. The negative button, other buttons and cancel drop it.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * These static bridges let the separate listener, runnable and task classes reach this
     * activity's state; the clearing helpers return 0 or null, matching the value they store.
     */
    static void showTrackInfo(Radio75611 radio, AudioItem item, LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    static int resetTrackInfoScroll(Radio75611 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75611 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75611 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. If the service's
     * playlist fails matches against the local one, it must be isSameAs the loaded one, or the
     * service is left alone. The service's index is kept when it still points at the current item;
     * otherwise the item is looked up in the loaded list by identity, then by uri. Worked: index 4
     * holds another item and the current one sits at 6 in the loaded list, so 6 becomes current.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (m_audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = m_audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            m_audioService.getCurrentItem())) {
                        AudioItem current = m_audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the loaded list before setPlaylist
                // replaces the service's list.
                loadedPlaylist.playerState = m_audioService.getState();
            }
            m_audioService.setPlaylist(loadedPlaylist);
            m_audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing; the Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (m_toast == null) {
                m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (m_toast != null) {
                m_toast.setText(message);
                m_toast.show();
            }
        }
    }

    // The time display is always shown, with or without a seek bar.
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * A textColor of -1 takes the text colour of the toolbar theme when the theme attribute
     * resolves to a non-zero resource; any other value is used as given. toolbarTextColor becomes
     * the theme's tint of that colour, while the play, pause and stop icons, the title and the
     * time are painted with toolbarColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = textColor;
        }

        toolbarTextColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item at position, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the current track time.
     *
     * @param time the time label
     */
    private void setCurrentTimeText(String time) {
        // The time view is looked up on first use and cached for later calls.
        if (m_currentTimeView == null) {
            m_currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (m_currentTimeView != null) {
            m_currentTimeView.setText(time);
        }
    }

    // The now-playing text is always shown.
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays the row at trackIndex. The local playlist's index moves first. When the adapter has an
     * item there and a service reference exists, the playlist goes to the service with auto-start
     * off. A play intent with the index is sent through startService, so playback outlives the
     * binding. Without a live binding it binds with the same intent and leaves the UI update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && m_audioService != null) {
            m_audioService.setPlaylist(playlist);
            m_audioService.playerType = 3;
            m_audioService.setAutoStart(false);

            Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            m_trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is remembered in statusText even when the view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (m_trackTitleView == null) {
            m_trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (m_trackTitleView != null) {
            m_trackTitleView.setText(title);
        }
    }

    // Off, so the service is not set to auto-start with it; the cache service itself is bound in
    // onStart.
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Loaded and expanded playlists start with repeat off, whatever REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Takes RingtoneManager constants, not the menu types 1 to 3: TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist with the
     * path, automatic expansion, the stored shuffle mode, repeat off and this class as owner goes
     * into the manager's static slot first. The EXPAND intent then carries the four resource array
     * ids, the file name and the save-after flag. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75611_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio75611/radio_playlist_401260_432666_75611";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio75611_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75611_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75611_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75611_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75611_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75611_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returns when no RecyclerView exists. The adapter is created on first use, with this activity
     * as click and context-menu listener, and afterwards only gets the new playlist. The list
     * scrolls to listIndex from the activity's own preferences, written by savePlaybackState.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75611));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Kick off playback of track at the specified index
        if (playlist != null && m_audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSameAs(m_audioService.getPlaylist());

                // Auto-play fires only if the service is stopped, or paused on a different
                // playlist, so a paused session of this list is not restarted; the request is
                // cleared either way. Worked: service paused on this list and autoPlayTrack 2
                // means nothing plays and autoPlayTrack returns to -1.
                if (m_audioService.isStopped() || (m_audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistActive = playlist.isSameAs(m_audioService.getPlaylist());

                if (m_audioService.isStopped() || (m_audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preference file, unlike getPreferences, which is private to this activity and holds
     * listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name falls back to SEQUENTIAL when PLAYLIST_MODE has never been written.
        Playlist.ShuffleMode PlaylistShuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (PlaylistShuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (m_audioService != null) {
                return m_audioService.getShuffleMode();
            }
            PlaylistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return PlaylistShuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION), with the
     * playlist's player state and current index, into the activity's preferences. Nothing is saved
     * before the layout manager exists. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when both references exist and the local playlist isSameAs the service's; the
     * controls and broadcasts use it to ignore playback of other lists.
     */
    private boolean isPlaylistActive() {
        return m_audioService != null && playlist != null && playlist.isSameAs(m_audioService.getPlaylist());
    }

    /**
     * After stopping, the time view is set visible so it is not left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && m_currentTimeView != null) {
            timeBlinker.stop();
            m_currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs special access, checked by
     * Settings.System.canWrite; earlier releases report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE counts as none,
     * which hides the ringtone entry and blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * m_startProgressWhenActionReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (m_refreshMenuItem != null) {
            MenuItemCompat.expandActionView(m_refreshMenuItem);

            m_startProgressWhenActionReady = false;
        } else {
            m_startProgressWhenActionReady = true;
        }
    }

    /**
     * Caches the seek bar on first use and zeroes both it and the time text.
     */
    private void resetProgress() {
        if (m_seekBar == null) {
            m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (m_seekBar != null) {
            m_seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh view if there is one and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (m_refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(m_refreshMenuItem);
        }

        m_startProgressWhenActionReady = false;
    }

    /**
     * Acts only while the service plays this screen's playlist. With a track, the title is
     * rewritten only when the title view is uncached, and the time shows the position, or 0:00 for
     * -1. While playing, the one-second ticker is restarted, and removing callbacks first keeps
     * two tickers from running. The buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (m_audioService != null && isPlaylistActive()) {
            if (m_audioService.hasTrack()) {
                if (m_trackTitleView == null) {
                    setTrackTitle(m_audioService.getNowPlayingText());
                }

                int position = m_audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (m_audioService.isPlaying() && m_currentTimeView != null) {
                    m_currentTimeView.removeCallbacks(progressUpdater);
                    m_currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(m_audioService.isPlaying());
        }
    }

    /**
     * The manager receives the playlist through its static slot, set before the SAVE intent for
     * Radio75611_playlist.json goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.action.SAVE",
                null, this, Radio75611_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75611_playlist.json");
        Radio75611_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; the analytics getters
     * run after playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as item id, which onContextItemSelected decodes. An out-of-range
     * position leaves the menu empty, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75611_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If access
     * is now granted and both pending values are set, the request is replayed, which may still ask
     * for storage permission; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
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
     * Dispatches the player controls by view id. Play, pause and stop go to the service as
     * started-service intents and do nothing until a service reference exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist over and sends its current index, or 0 without a
            // playlist, with a PLAYER_TYPE extra of 3.
            if (id == R.id.play) {
                if (m_audioService != null) {
                    m_audioService.setPlaylist(playlist);
                    m_audioService.playerType = 3;

                    Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves tracks itself; otherwise only the
                // local index moves and the list is redrawn to show it, without starting playback.
                if (isPlaylistActive()) {
                    startService(new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getShuffleMode, not the playlist's
                // field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * A position of -1 and groups no case handles go to super; every other path returns true,
     * including those that only show a toast. Group 6 starts the info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                Intent intent = null;
                boolean isHandled = false;

                groups:
                switch (groupId) {
                    case 1:
                        // Write-settings access is checked before storage permission; either
                        // request stores the type and position for replay.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (canShare) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // An empty result falls back to the listening_to text with the
                                    // app name.
                                    String text = buildListeningToText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a track and plays it when done. The play intent
                            // carries the index, player type, playlist id, manager action prefix,
                            // title and a PendingIntent that reloads the saved playlist. A bound
                            // cache service gets startDownload; otherwise a DOWNLOAD intent with
                            // AUTOPLAY true goes to AudioCacheService. Live streams and items that
                            // cannot be downloaded are skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // A new request code for each PendingIntent keeps Android,
                                        // with flags 0, from handing back an earlier PendingIntent
                                        // for an equal intent along with its old extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent action = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        action.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                                        action.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            action.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }

                                        action.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio75611_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            action.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio75611_PlaylistManager.createLoadIntent(this,
                                                "Radio75611_playlist.json");
                                        action.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                                action, 0);

                                        if (playPendingIntent != null) {
                                            if (m_audioCacheService != null) {
                                                m_audioCacheService.startDownload(audioItem.uri, false, true,
                                                        playPendingIntent);
                                                // These plain breaks leave only the inner switch, so
                                                // the analytics getters run before returning true.
                                                break;
                                            }
                                            Intent cacheIntent = new Intent(
                                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                    audioItem.uri);
                                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                                    true);
                                            cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break groups leaves the outer switch, skipping the analytics
                                // calls, and returns true at the end.
                                break groups;
                            // Group 12 downloads without auto-play, by direct call when the cache
                            // service is bound or by a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (m_audioCacheService != null) {
                                            m_audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent(
                                                "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs a bound cache service; there is no intent path for
                            // it.
                            case 13:
                                if (playlist != null && m_audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        m_audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 play the row.
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            // Pause and stop act only on the row that is current in the playlist
                            // the service is playing.
                            case 16:
                                if (m_audioService != null && playlist != null
                                        && playlist.isSameAs(m_audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    m_audioService.playerType = 3;
                                    m_audioService.setAutoStart(false);
                                    startService(new Intent(m_audioService.getPauseAction(), null, this,
                                            m_audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (m_audioService != null && playlist != null
                                        && playlist.isSameAs(m_audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    m_audioService.playerType = 3;
                                    m_audioService.setAutoStart(false);
                                    startService(new Intent(m_audioService.getStopAction(), null, this,
                                            m_audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                if (m_audioService != null && playlist != null) {
                                    if (playlist.isSameAs(m_audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position)) {
                                        m_audioService.playerType = 3;
                                        m_audioService.setAutoStart(false);
                                        // Resetting the playing track takes it back to its start
                                        // before its cached progress is cleared to 0.
                                        m_audioService.resetPosition();
                                        if (m_audioCacheService != null) {
                                            m_audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                        }
                                        isHandled = true;
                                    } else if (m_audioCacheService != null) {
                                        m_audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                        isHandled = true;
                                    }
                                    if (isHandled) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached copy, directly when the cache service is
                            // bound or by a DELETE intent otherwise.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (m_audioCacheService != null) {
                                            m_audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent(
                                                "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored and the progress dialog shown; onPrepareDialog then
                    // starts the fetch that fills the info dialog.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores saved state, and chooses how the playlist arrives: straight from
     * resources, by a load request to the manager, or, when the manager is already busy, by its
     * broadcast once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        m_localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75611_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of NO_ID keeps the ids from the inflated layout instead of replacing
            // the root id.
            stub.setInflatedId(View.NO_ID);
            // An inflate that yields no view hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (m_playButton == null) {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_playButton != null) {
            m_playButton.setOnClickListener(this);
        }
        if (m_pauseButton == null) {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (m_pauseButton != null) {
            m_pauseButton.setOnClickListener(this);
        }
        if (m_stopButton == null) {
            m_stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (m_stopButton != null) {
            m_stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Track info is being restored when the dialog was showing or a fetch was pending; the
        // load then asks for a max age of 0.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            m_startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            m_needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            m_playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation does not replay it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, with a max
        // age of one day (86,400,000 ms) unless track info is being restored (0). A fixed playlist
        // is built from the four resource arrays and shown at once.
        if (!Radio75611_PlaylistManager.isLoading(this)) {
            m_playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio75611_track_types,
                    R.array.Radio75611_track_files);
            if (m_playlistIsExpandable) {
                m_needRefreshAction = true;
                loadPlaylistWithMaxAge(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio75611/radio_playlist_401260_432666_75611";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio75611_track_files,
                        R.array.Radio75611_track_titles, R.array.Radio75611_track_descriptions,
                        R.array.Radio75611_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshListAdapter();
            }
        } else {
            // While the manager is busy, the flags come from the saved state, or are recomputed on
            // a fresh start; a running expansion shows the refresh animation.
            if (bundle == null) {
                m_needRefreshAction = m_playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio75611_track_types, R.array.Radio75611_track_files);
            }
            if (Radio75611_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel clear trackInfoShowing. Dialog 3 is an
     * indeterminate progress dialog; cancelling it interrupts the running fetch, clears it and
     * removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as an action with its icon, or removed when showShareAction is
     * false. The refresh item stays only when needed, and a deferred refresh animation starts here
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (m_needRefreshAction) {
            m_refreshMenuItem = menu.findItem(R.id.refresh);

            if (m_startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            m_refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled with interruption and the references cleared before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        m_audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true without reaching super; the shuffle items leave isHandled false,
     * so after applying they return super's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                isHandled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }

                break;
            case R.id.share:
                String text = "";

                // Prefers the service's now-playing text, unless it equals the no_track string,
                // followed by the current item's shareable uri; this uses whatever the service
                // plays, even from another list. Without a track it uses the local playlist's
                // current item, and with nothing at all it names the app.
                if (m_audioService != null && m_audioService.hasTrack()) {
                    String trackTitle = m_audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = m_audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningToText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (m_audioService != null) {
                    Intent stopIntent = new Intent(m_audioService.getStopAction(), null, this,
                            m_audioService.getClass());
                    startService(stopIntent);
                }

                isHandled = true;
                break;
            default:
                break;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides the empty
     * ones; the scroll is posted so it applies after layout, when the content height is known. For
     * the progress dialog it starts the fetch for pendingItem, choosing the task by the kind of
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                // Load the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Load the artist section
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Load the album section
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Load the year section
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Load the Shoutcast information section
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Load the description section
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried with a StreamInfoTask, unless the uri equals
                // lastBadHtml, in which case the info dialog shows an empty LoadResult at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        Radio75611TrackInfoResultListener listener = new Radio75611TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                this.pendingItem = item;
                Radio75611ShowTrackInfoCallback listener = new Radio75611ShowTrackInfoCallback(this, item);

                // Assets are read through a file descriptor from the asset manager; if it cannot
                // be opened, the fetch is cleared and a blank info view is posted. Items of any
                // other kind go to RemoteTrackInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Worked: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio75611ShowBlankTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio75611TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults array, as after an interrupted request, counts as refused; the stored
     * row position is the track that gets set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from setSoundWithPermission, and 3 maps to TYPE_ALARM.
        // The pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists it refreshes ads and reads the manager's status: EXPANDED starts a
     * new expansion, SAVED a load with a one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (m_playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75611_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
     * Called while the activity is recreated for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog's scroll view at save time, and written only while
     * the dialog shows; the other values are written each time, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", m_playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent and AudioCacheService unless
     * already bound or binding, registers the three local receivers and refreshes the controls.
     * BIND_AUTO_CREATE creates a service that is not yet running. m_cacheBound takes the
     * bindService result, so a failed bind is tried again on the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!m_cacheBound) {
            m_cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they see only broadcasts sent inside the
        // app, and each is created only when none is registered.
        if (m_audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_audioServiceReceiver = new AudioServiceReceiver();

            if (m_audioServiceReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                m_localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (m_playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_playlistManagerReceiver = new PlaylistManagerReceiver();

            if (m_playlistManagerReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * unbinds, unregisters and drops the cached title view and seek bar so the next start looks
     * them up again. The refresh animation is stopped last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (m_playlistIsExpandable && !Radio75611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync is cancelled before the cache service is unbound; its loop stops at the
            // next item check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (m_cacheBound) {
            unbindService(cacheConnection);
            m_cacheBound = false;
            m_audioCacheService = null;
        }

        if (m_audioServiceReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
            m_audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (m_playlistManagerReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_playlistManagerReceiver);
            m_playlistManagerReceiver = null;
        }

        m_trackTitleView = null;
        m_seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the current background; the text colour passes through, where -1 means
     * take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Receives manager results. LOADED and EXPANDED adopt the manager's playlist with the default
     * repeat and the stored shuffle, hand it to the service through applyLoadedPlaylist and
     * refresh the list. NOT_LOADED starts an expansion, and an ERROR status of ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistStatusAction = intent.getAction();
            boolean autoplay = false;

            if ("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(playlistStatusAction)) {
                // The new list also goes straight to the service when the service has no playlist
                // or is on this list.
                if (m_audioService != null
                        && (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSameAs(playlist))) {
                    autoplay = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75611_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshListAdapter();
                    // A loaded playlist is saved back; an expanded one is not saved here, because
                    // the expand request set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (autoplay) {
                        m_audioService.setPlaylist(playlist);
                        m_audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    // A paused session of this list starts the time blinking.
                    if (m_audioService != null && isPlaylistActive()
                            && m_audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(playlistStatusAction)) {
                expandPlaylist();
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(playlistStatusAction)) {
                if (m_audioService != null
                        && (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSameAs(playlist))) {
                    autoplay = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75611_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshListAdapter();

                    if (autoplay) {
                        m_audioService.setPlaylist(playlist);
                        m_audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(playlistStatusAction)
                    && "com.zaldedex.Classic.Country.Music.Radio75611.PlaylistManager.broadcast.ERROR"
                    .equals(playlistStatusAction)) {
                String errorTxt = intent.getStringExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (errorTxt != null) {
                    switch (PlaylistStatus.valueOf(errorTxt)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // Preparing shows Pause, the service's text and 0:00; Stopped resets the time,
                // shows Play and blanks the title unless it reads no_track. Playing restarts the
                // ticker through updatePlaybackUi, and Paused starts the blink. The list is
                // redrawn after any state so the rows follow.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (m_audioService != null) {
                            setTrackTitle(m_audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (m_seekBar != null) {
                            m_seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isCacheSyncEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (m_seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);

                    m_seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                    return;
                }
                isTimeDisplayEnabled();
                int progress = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);

                setCurrentTimeText(formatTime(progress));
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While stopped, new text is blanked
                // unless the title already reads no_track, so the title stays empty after a stop.
                if (text != null && text.length() != 0) {
                    if (m_audioService != null
                            && m_audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; TRACK_CHANGED is received but
                // changes nothing here.
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state,
     * returning whether anything changed. A downloaded flag is only kept when the file exists.
     * PLAYING or STREAMING records for tracks not currently playing from this playlist are turned
     * into STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it once
         * at the start, on a background thread.
         */
        Radio75611 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.m_audioCacheService;
            AudioService audioService = activity.m_audioService;
            boolean updated = false;

            if (currentPlaylist != null && cacheService != null) {
                boolean wifiOnlyEnforced = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistIsActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When this list is not playing, items are compared with AudioItem.empty(), so
                    // no row counts as current.
                    AudioItem currentPlaylistAudioItem = playlistIsActive
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = currentPlaylist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;
                            boolean audioItemIsCurrent = audioItem.isSameAs(currentPlaylistAudioItem);

                            if (cacheService.hasItem(downloadUri)) {
                                CacheItem cachedItem = cacheService.getItem(downloadUri);
                                if (cachedItem.cached) {
                                    // If the file is missing, the item is marked not downloaded.
                                    if (!activity.isCachedFilePresent(cachedItem.fileName)) {
                                        cacheService.setItemFlag(downloadUri, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        cacheService.setItemFlag(downloadUri, true);
                                    } else {
                                        cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState audioItemCacheState = cachedItem.state;
                                // Items still queued are started again while downloads are
                                // allowed (on Wi-Fi).
                                if (wifiOnlyEnforced && audioItemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((audioItemCacheState == CacheItem.CacheState.PLAYING
                                        || audioItemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !audioItemIsCurrent)) {
                                    cacheService.setItemStatus(downloadUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row of the playing list takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Worked: row
                            // 3 is current and the service is streaming, so row 3 becomes
                            // STREAMING while another row left as PLAYING becomes STOPPED.
                            if (playlistIsActive && audioItemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(downloadUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(downloadUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(downloadUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file checks run and statuses are left alone.
                    int numItems = currentPlaylist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String downloadUri = audioItem.uri;

                            if (cacheService.hasItem(downloadUri)) {
                                CacheItem cachedItem = cacheService.getItem(downloadUri);

                                if (cachedItem.cached) {
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(downloadUri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cachedItem.fileName)) {
                                        cacheService.setItemFlag(downloadUri, true);
                                    } else {
                                        cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.m_audioCacheService;
            }

            // The boxed flag goes to onPostExecute, which redraws the list on the main thread when
            // something changed and the task was not cancelled.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
