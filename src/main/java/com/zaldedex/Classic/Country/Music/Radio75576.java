/*
 * Hosts a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a bound AudioCacheService tracking downloaded copies. On creation it either builds the
 * playlist straight from resource arrays or asks Radio75576_PlaylistManager to load or expand it.
 * The manager replies with local broadcasts that PlaylistManagerReceiver turns into an installed
 * playlist, synced with the service and shown by the adapter. Control buttons, list taps and
 * context-menu entries send intents to the services, and AudioServiceReceiver maps the player's
 * broadcasts onto the title, elapsed time, play/pause buttons and paused blinking. Track info
 * dialogs are filled by background tasks, and "set as sound" requests are carried through
 * permission and system-settings round trips. Service bindings and receivers are made in onStart
 * and released in onStop.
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

public class Radio75576 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker shared by every instance; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it only while it still holds -1, so a value assigned
     * earlier is kept.
     */
    int accentColor = -1;
    /**
     * Track position taken from the AutoPlayTrack extra on a fresh launch, -1 for none. Whichever
     * of onServiceConnected or setupAdapter first finds both a playlist and a service plays it and
     * resets it to -1, so the track is started once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once a playlist and the service are both available; each
     * consumer clears it afterwards, and onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Holds a pending "set as sound" request across the permission and settings round trips. -1
     * means nothing is pending. Every path that abandons the request resets this and
     * pendingTrackIndex together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position of the track to set as a sound, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Context menu group ids. Each added entry carries the track's list position as its item id,
     * so onContextItemSelected dispatches on the group and reads the position from the id.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_STREAM_TO_DEVICE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CLEAR_CACHED_COPY = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED_COPY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_AFTER_DOWNLOAD = 15;
    private static final int CONTEXT_MENU_PAUSE_CACHED_COPY = 16;
    private static final int CONTEXT_MENU_STOP_CACHED_COPY = 17;
    private static final int CONTEXT_MENU_STOP_STREAMING = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * These three codes double as permission request codes and as the chosen sound type:
     * setAsSound and onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and
     * 3 to an alarm sound.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_WRITE_SETTINGS = 2;
    private static final int REQUEST_GET_ACCOUNTS = 3;
    /**
     * Request code for the system "modify system settings" screen; onActivityResult resumes the
     * pending sound request when it comes back.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Playlist file name given to the playlist manager for loading, saving, expanding and the load
     * intent attached to device streaming.
     */
    private static final String WRITE_PLAYLIST_JSON_FILENAME = "Radio75576_playlist.json";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * triggers the info fetch and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's own preferences, written by savePlaylistState; setupAdapter reads the
     * list index back to restore the scroll position.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Instance state keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Extra carrying the track title on the play intent built for device streaming; it is added
     * only for a non-empty title.
     */
    private static final String TITLE_EXTRA = "com.zaldedex.Classic.Country.Music.extra.TITLE";
    /**
     * Read from the launching intent only when there is no saved state, so a recreated activity
     * does not start the track again.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one already
     * showing instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation and onPrepareDialog puts them on screen.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved with instance state while set, and
     * onPrepareDialog of the progress dialog starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Background info fetch in flight; cancelled with interruption in onDestroy and when the
     * progress dialog is cancelled, and cleared when a result is shown.
     */
    TrackInfoTask loadTask;
    /**
     * Colour for the transport icons and labels; applyToolbarTheme replaces this starting value
     * with one from the theme or the toolbar swatch.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last swatch colour applied to the controls bar background by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * isNewBadHtml compares a live stream uri against this to decide whether a stream info fetch
     * is started; it is saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK button and cancel clear
     * it, and onCreate uses it to pick the playlist reload age.
     */
    boolean showingTrackInfo;
    /**
     * Obtained in onCreate before onStart registers the receivers below, so the registration calls
     * always have a manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while null and unregistered and
     * nulled in onStop, so one start/stop cycle registers it once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder when the playback service connects; most callers null-check it since the
     * connection may not have happened yet.
     */
    private AudioService audioService;
    /**
     * onStart binds only when both flags are false; onStop resets both after unbinding, and
     * playTrack binds again when the service is not bound.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Receives the playback service and reconciles this screen's playlist with whatever the
     * service is already holding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from a reference held by the binder; later steps check it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isLocalPlayback();
            updateNowPlaying();
            // A paused player on this playlist resumes the blinking elapsed-time display after
            // reconnecting.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without a playlist (null or empty) is handed this one.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCastPlayback());
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCastPlayback());
                    isCastPlayback();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }
                isCastPlayback();
                // Auto-play is consumed here when the service connects after the playlist exists.
                // Example: a launch with AutoPlayTrack 2 calls playTrack(2), then both markers are
                // reset so setupAdapter does not play it again.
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
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    private View trackInfoView;
    private boolean playlistExpandable;
    /**
     * Receives the cache service and starts a sync of the list's cache states once it is
     * available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the cache file first and then merges this activity's own cache file, before
            // the sync runs against the entries.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75576_cache.dat");
            isCastPlayback();
            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The host must be set before execute because doInBackground reads the playlist and
            // both services from it.
            cacheTask.host = Radio75576.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound goes false here as well as in onStop, so the next onStart binds again.
            cacheBound = false;
            cacheListener = null;
            isCastPlayback();
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu refresh entry, or null when the menu is not created yet or the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when no menu item exists yet, so onCreateOptionsMenu starts the
     * progress display once the menu is built; kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background result callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * The running cache sync; onStop cancels it so a stale result does not redraw a stopped
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each tick flips the elapsed-time view between visible and invisible while the player is
     * paused; stopBlinking ends it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag records the state to apply on this tick and is inverted afterwards, so
                // ticks alternate.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;
    /**
     * Shows the player position and reposts itself every second only while the service reports
     * playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none yet, shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    isLocalPlayback();
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater,
                                1000);
                }
            }
        }
    };
    /**
     * Looked up lazily when a Stopped broadcast arrives and nulled in onStop, so most updates
     * handle it being absent.
     */
    private SeekBar progressBar;

    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the uri when it is shareable. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)" inside the listening_to string.
     */
    private String getListeningText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts exists; a
                // lone album gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A space separates the uri from the title text when there is any.
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                trackText = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: lastBadHtml null and
     * uri "x" gives true; a null uri gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBad = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNewBad = true;
        }
        return isNewBad;
    }

    /**
     * Result handler for the info fetch. It clears the task and pending item on the calling
     * thread, then posts to the main thread to close the progress dialog, fill the info fields and
     * open the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // Cleared before posting, so a cancel arriving in between finds no task to cancel.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String CRLF = System.getProperty("line.separator");
                    String source = "";
                    // A null or empty result shows just the item title with no stream statistics.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty stream title is appended after a blank line below the item
                        // title.
                        if (loadResult.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF + loadResult.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for any non-zero status, followed by current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        source = getString(loadResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + CRLF
                                + getString(R.string.metadata_current_listeners,
                                    loadResult.currentListeners, loadResult.uniqueListeners)
                                + CRLF
                                + getString(R.string.metadata_peak_listeners,
                                    loadResult.peakListeners)
                                + CRLF
                                + getString(R.string.metadata_max_listeners,
                                    loadResult.maxListeners)
                                + CRLF
                                + getString(R.string.metadata_bitrate,
                                    loadResult.bitrate);
                    }
                    trackInfoShoutcast = source;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static helpers that act on a given instance for code outside the instance methods; each
     * returns the value it has just stored.
     */
    static void showTrackInfo(Radio75576 radio, AudioItem item, LoadResult loadResult) {
        radio.showTrackInfo(item, loadResult);
    }

    static int resetTrackInfoScroll(Radio75576 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75576 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75576 radio) {
        radio.loadTask = null;
        return null;
    }

    /**
     * Applies the shuffle mode both to this playlist and to the service's playlist, which may be a
     * separate instance, and persists its name under PLAYLIST_MODE where getPlaylistMode reads it
     * back. A null or empty message shows no toast, as for menu choices.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is fetched only when the service is connected.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes the preference synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and this playlist and persists its name under
     * REPEAT_MODE; a message is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that switches on the button id; back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Keeps the service's playlist position when the playlist is replaced by a reloaded copy.
    private void syncWithService(Playlist newPlaylist) {
        // Without a connected service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match the current one, the new list is
                // handed over only if isSameAs holds; otherwise the method returns and the service
                // keeps its own playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri. Example: index 4 now holding another item, the current
                    // item found at 2 in the new list, gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // With no current item the index becomes -1.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, such as -1, leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state so the rows show what is actually
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service and a new playlist exist and the early return was not
            // taken, including when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed answers for this screen: no cover art, local playback, now-playing text shown and no
     * casting.
     */
    private static boolean isCoverArtEnabled() {
        return false;
    }

    private static boolean isLocalPlayback() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCastPlayback() {
        return false;
    }

    /**
     * Starts the blinker only when one exists.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking stops only when the time view exists, and the view is forced visible because a tick
     * may have left it invisible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Persists the first fully visible row, the player state and the current index into the
     * activity's own preferences; called on every pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example an empty list or a row
            // taller than the screen, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // These are the activity's own preferences, separate from the named file getPrefs uses
            // for shuffle and repeat.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True keeps the share entry pinned in the toolbar; false removes it from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Records the request, then asks for consent before sending the user to the system
     * write-settings screen. The screen's result arrives in onActivityResult, which resumes
     * setAsSound if writing is allowed; declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The intent targets this package's entry in the system settings
                                // screen.
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            // Any button other than OK abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75576_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability comes from the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. Passing -1 takes
     * the text colour from the toolbar theme, and the toolbar tint is derived from that theme when
     * it resolves.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        // When the toolbar theme attribute does not resolve, textColor keeps its previous value.
        if (color == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = (ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, themeResId)));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // Starts equal to the text colour and is replaced by the theme's tint only when a toolbar
        // theme is found.
        toolbarTextColor = textColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils
                    .getTintColor(ThemeUtils.getThemedContext(this, themeResId),
                            textColor);
        }
        // Each view is null-checked because the controls layout is inflated from a stub that may
        // be absent.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a toolbar palette result: the swatch becomes the controls bar background and the
     * paired text colour goes through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the background unchanged, while the text colour is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private static String getEventName() {
        String className = "Radio";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play first hands the current playlist to the service, then asks it to play the current
        // index (0 without a playlist) as player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it changes track itself; otherwise only the
            // local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the persisted mode rather than the playlist's field, so the indicator
            // follows what was last saved.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Before Android M an app may write system settings without asking, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a tablet
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gates for the context menu entries and their handlers; with the first three false, only
     * track info and share can be added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Builds the long-press menu for one row; each entry carries the row position as its item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Positions outside the playlist get an empty menu.
        if (playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The info entry needs a track at the position; otherwise only a generic header is
                // set.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a chosen context entry; the group picks the action and the item id gives the
     * playlist position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the item did not come from the per-row entries, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound type goes straight to setAsSound when system settings are writable, else
            // through the write-settings consent first; the request code records the chosen type.
            case CONTEXT_MENU_SET_AS_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_EXTERNAL_STORAGE, position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_WRITE_SETTINGS, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS,
                                position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_AS_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_GET_ACCOUNTS, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_ACCOUNTS,
                                position);
                    }
                }
                break;
            }
            // Shares the track's listening text as plain text through ACTION_SEND; a missing track
            // or playlist gives a toast and no share.
            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    AudioItem track;
                    String trackTitle = "";
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            trackTitle = getListeningText(track);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT",
                                    trackTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the track and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Streams to the device only for downloadable, non-live tracks. A play intent for
            // AudioService is built with track index, player type, playlist id, manager prefix and
            // title, and handed to the cache service to fire with the download.
            case CONTEXT_MENU_STREAM_TO_DEVICE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so its extras are not merged with an existing one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this,
                                AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE",
                                3);
                        if (playlist != null) {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75576_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(TITLE_EXTRA, title);
                        }
                        // A pending intent that loads the saved playlist file is attached to the
                        // play intent.
                        Intent intent = Radio75576_PlaylistManager
                                .createLoadIntent(this,
                                        WRITE_PLAYLIST_JSON_FILENAME);
                        playIntent
                                .putExtra(
                                        "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent
                                                .getService(this, RequestCodes.next(),
                                                        intent, 0));
                        PendingIntent playPendingIntent = PendingIntent
                                .getService(this,
                                        requestCode,
                                        playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay on and the pending play
                            // intent attached.
                            if (audioCacheService != null) {
                                audioCacheService
                                        .startDownload(
                                                track.uri,
                                                false,
                                                true,
                                                playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                        track.uri);
                                cacheIntent
                                        .putExtra(
                                                "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                                true);
                                cacheIntent
                                        .putExtra(
                                                "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing, through the bound cache service or a DOWNLOAD intent with
            // autoplay off.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .download(track.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    track.uri);
                            cacheIntent
                                    .putExtra(
                                            "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                            false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Runs only with a bound cache service and cancels the track's download there.
            case CONTEXT_MENU_CLEAR_CACHED_COPY: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService
                                .cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both entries just start the track through the normal play path.
            case CONTEXT_MENU_PLAY_CACHED_COPY:
            case CONTEXT_MENU_PLAY_TRACK_AFTER_DOWNLOAD: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service is on this playlist and the row is its
            // current track; auto-start is turned off first.
            case CONTEXT_MENU_PAUSE_CACHED_COPY: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP_CACHED_COPY: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets streaming progress: the current track of this playlist also has its player
            // position reset, and the cache progress goes to 0 when the cache service is bound.
            case CONTEXT_MENU_STOP_STREAMING: {
                if (audioService != null && playlist != null) {
                    boolean playingCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setItemProgress(
                                            playlist.getItemUri(position),
                                            0);
                        }
                        playingCurrentTrack = true;
                    } else if (audioCacheService != null) {
                        audioCacheService
                                .setItemProgress(
                                        playlist.getItemUri(position),
                                        0);
                        playingCurrentTrack = true;
                    }
                    // The flag is set in both branches and means a row changed, so the list is
                    // redrawn.
                    if (playingCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached copy through the bound service, or by sending a DELETE
            // intent when not bound.
            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass and return its answer.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed, even when its action was skipped.
        return true;
    }

    /**
     * Stores the request before anything else, because the rationale dialog and the permission
     * callback both read it back.
     */
    private void setAsSound(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        // Without storage permission the request stays pending: either a rationale dialog leads to
        // the system prompt, or the prompt is shown at once; the result then arrives in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The prompt requested from the dialog uses pendingPermissionRequest, which equals
            // requestCode at this point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio75576.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // The request code travels with the prompt so the result can pick the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        // With permission held the code selects the type: 1 ringtone, 2 notification, 3 alarm.
        // Example: code 2 saves the track as TYPE_NOTIFICATION; any other code saves nothing.
        switch (pendingPermissionRequest) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_WRITE_SETTINGS: {
                saveAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_GET_ACCOUNTS: {
                saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared after a direct save so a later callback finds nothing pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finds the time view lazily and keeps it; does nothing while the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it is saved and restored with
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays a list position: the local selection always moves, and a play request is sent only
     * when the adapter has an item there and the service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index changes even when no play request follows.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item at the position must exist; a position past its end sends nothing.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateNowPlaying fetch the now-playing text again,
            // since it sets the title only when that view is null.
            trackTitleView = null;
            // If the connection has dropped, the play intent also serves to bind again, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; saveAsSound passes only the
     * three types handled here.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
            // Any other type throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Resumes a pending sound request after the write-settings screen; other results go only to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // The outcome is judged by re-checking canWriteSettings, not by resultCode.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // setAsSound is resumed only when both pending values are set; it then goes on to
                // the storage permission check.
                if (pendingPermissionRequest != -1
                        && pendingTrackIndex != -1) {
                    setAsSound(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            } else {
                // Writing still not allowed abandons the request.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Shows a short toast through one reused instance; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with an empty text and given the real one below, so later calls only swap
            // the text.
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
     * Options menu handler; items left unhandled here are passed to the superclass, whose answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Shuffle items apply the mode and then still let the superclass see the item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Share prefers the service's now-playing text plus the shareable uri of its current
            // item, then the local current item, then the app name. Example: text "Station X" and
            // a shareable uri U give listening_to("Station X") followed by a space and U.
            case R.id.share: {
                AudioItem track = null;
                Intent intent = null;
                String msg = "";
                // The placeholder no_track text is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string with the app name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                break;
            }
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll and player state, then expands the playlist again, which shows
            // refresh progress.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        // Returns the superclass's answer for unhandled items.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the options menu and then hands it to the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed when showShareAction is false.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needed, and its progress starts now if it was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's answer decides whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner into the content ad layout after the superclass's own delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch with interruption and drops the pending item and service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle mode that setShuffleMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is
     * set.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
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
     * Saves the track info dialog contents and state, the refresh flags and the title text so
     * onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is in flight.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog; otherwise it is not written and
        // restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Info fields are saved even when null, and come back as null.
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Restoring is done in onCreate, so nothing more happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills a managed dialog just before it is shown: the info dialog from the stored fields, or
     * the progress dialog by starting the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Each section below (artist, album, year, stream statistics, description) shows
                // its heading, divider and text together when the text is non-empty, and hides all
                // three with GONE otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                String text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(
                        R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(
                        R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only in this branch, so it applies only
                        // when a description exists.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } else {
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by track kind; with no pending item an error runnable is posted
            // instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried by StreamInfoTask only when their uri differs from
                // lastBadHtml; otherwise an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    if (isNewBadHtml(html)) {
                        pendingItem = item;
                        Radio75576TrackInfoResultListener callback = new Radio75576TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(
                                callback);
                        loadTask = task;
                        task.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Non-live tracks fetch either from the app's assets or from the remote uri,
                    // both reporting to the same callback.
                    pendingItem = item;
                    Radio75576ShowTrackInfoCallback callback = new Radio75576ShowTrackInfoCallback(this, item);
                    // Assets are opened relative to the playlist folder. Example: folder
                    // "Radio75576" and uri "a.mp3" open "Radio75576/a.mp3"; a null or empty folder
                    // leaves the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(
                                callback);
                        loadTask = task;
                        try {
                            String uri = item.uri;
                            String prefix = (playlist != null) ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                uri = prefix + "/" + uri;
                            }
                            String path = uri;
                            AssetFileDescriptor afd = getAssets()
                                    .openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // blank info dialog for the item.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio75576ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote tracks pass their uri to the fetch.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                callback);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item an error runnable is posted.
                handler.post(new Radio75576TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Creates the managed dialogs; onPrepareDialog fills them on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog creates a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing happens on cancel when no fetch is running.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission prompt with the same code-to-type mapping as setAsSound;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Only the first result is checked, and an empty result array counts as a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_SETTINGS: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_GET_ACCOUNTS: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, so a later prompt starts fresh.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a playlist track to SetRingtoneService to become a ringtone, notification or alarm
     * sound, after checking that external storage is mounted, the index is valid, the track is not
     * a live stream and, for ringtones, the device has telephony.
     */
    private void saveAsSound(int listIndex, int type) {
        Intent intent;
        // Without mounted storage only a toast naming the sound type is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                // An invalid index leaves the track null and gives the "could not get item" toast.
                if (playlist.isValidIndex(listIndex)) {
                    track = playlist.getItem(listIndex);
                }
                if (track != null) {
                    // Live streams cannot become sounds; the toast names the requested type.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!hasTelephony()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the type, and reports
                    // back through broadcasts received by SetRingtoneReceiver.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM",
                            track);
                    intent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Found lazily by setTimeText; the blinker and the progress updater post through it.
     */
    private TextView currentTimeView;
    /**
     * Null means the title should be refreshed: updateNowPlaying sets the title only then, and
     * playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    /**
     * Attaches or updates the list adapter for the current playlist, restores the saved scroll
     * position and plays a requested auto-play track when the service is ready.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio75576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved first visible row, 0 by default, is scrolled to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service; otherwise the requests stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                // Plays only when the player is stopped or paused on another playlist, so a track
                // already running here is not restarted. Example: AutoPlayTrack 3 with a stopped
                // service plays track 3.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else {
                // With no pending request the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play action used on the device-streaming intent.
     */
    private static final String AUDIO_ACTION_PLAY = "com.zaldedex.Classic.Country.Music.audio.action.PLAY";
    /**
     * Name of the preferences file getPrefs opens for shuffle and repeat settings.
     */
    private static final String PREFERENCES_NAME = "com.zaldedex.Classic.Country.Music.AudioActivity";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Opens the named preferences file that setShuffleMode, setRepeatMode and getPlaylistMode use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays, save it afterwards
     * and reply with a PLAYLIST_EXPANDED or ERROR broadcast; shows refresh progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75576_PlaylistManager.class);
        Playlist.PlaylistExpander args = new Playlist.PlaylistExpander(this);
        args.path = "Radio75576/radio_playlist_401260_432666_75576";
        args.expandMode = Playlist.ExpandMode.AUTOMATIC;
        args.shuffleMode = getPlaylistMode();
        args.repeatMode = Playlist.RepeatMode.OFF;
        args.ownerClassName = getClass().getName();
        // The starting playlist is handed to the manager through a static setter before the
        // service starts, because the intent carries only resource ids and settings.
        Radio75576_PlaylistManager.setCurrentPlaylist(args
                .build());
        // The four arrays give the file, title, description and type of each track.
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio75576_track_files);
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio75576_track_titles);
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio75576_track_descriptions);
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio75576_track_types);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                WRITE_PLAYLIST_JSON_FILENAME);
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        // Progress starts now, or once the menu exists, and hideRefreshAction ends it when the
        // expansion reports back.
        startService(intent);
        showRefreshAction();
    }

    /**
     * True only when the service is connected, this activity has a playlist and the two are the
     * same by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist
                    .isSameAs(audioServicePlaylist);
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age; it
     * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.LOAD",
                null, this, Radio75576_PlaylistManager.class);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                WRITE_PLAYLIST_JSON_FILENAME);
        // onCreate passes a day, or 0 when the track info dialog was open; onRestart passes a day.
        intent
                .putExtra(
                        "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Last text given to the title view; saved with instance state and compared with the no_track
     * text when the player stops.
     */
    private String statusText;

    /**
     * Binds the playback and cache services and registers the three local broadcast receivers,
     * then refreshes the now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start.
        playerMode = PodcastPreferences
                .getPlayerType(this);
        // Binding is skipped while bound or while an earlier bind is still pending.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(
                    "com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so it is true as soon as binding starts and
        // stays false if binding fails.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so they hear only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        // Receives the SetRingtoneService outcome broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        // Receives every playlist manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                    .addAction("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Has an effect only when the service is connected and playing this playlist.
        updateNowPlaying();
    }

    /**
     * After returning from the background an expandable playlist is refreshed from the manager's
     * last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built from resources in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75576_PlaylistManager
                    .readStatus(this);
            // A last status of EXPANDED expands again; SAVED reloads the file with a one-day
            // maximum age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio75576_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled so its result cannot redraw the list after the screen has stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // The cache service reference is dropped together with the binding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Receivers are nulled after unregistering so onStart registers new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title and seek bar views are looked up afresh next time; a null title view also
        // forces updateNowPlaying to refresh the title.
        trackTitleView = null;
        progressBar = null;
        // Any refresh progress is collapsed, and a pending start request is cleared.
        hideRefreshAction();
    }

    /**
     * Scroll position, player state and current index are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play request and starts
     * loading or building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Radio75576_activity_title);
        // The transport controls come from a stub replaced by the radio_controls layout; a failed
        // inflation hides the stub.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of giving it a new one.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener, which onClick dispatches by view id.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The list needs a layout manager before setupAdapter can restore the scroll position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(
                this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            // If accentColor is still unset, it is filled with the app-name resource id. The share
            // text passes it to AppUtils.getAppName.
            accentColor = AppUtils.getAccentColor(this);
        }
        // Local flag that is also set when an info fetch was pending, so a pending fetch counts as
        // showing info when choosing the reload age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    STATE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means the info dialog will follow the fetch.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved title text is put back on the title view at once.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // The auto-play extra is read only on a fresh launch, so recreation does not replay it.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        // Auto-play of the first track is off unless set elsewhere.
        autoPlayPending = false;
        // When the manager is idle this activity starts the work itself; when it is busy, its
        // broadcast will deliver the playlist.
        if (!Radio75576_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager; others are built here straight from the
            // resource arrays.
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio75576_track_types,
                            R.array.Radio75576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file is accepted up to a day old, or with a maximum age of 0 while the
                // info dialog is involved.
                loadPlaylist(!(this.showingTrackInfo || showingTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Builds the playlist from the file, title, description and type arrays with the
                // persisted shuffle mode and repeat off, then attaches the adapter at once.
                Playlist.PlaylistExpander args = new Playlist.PlaylistExpander(this);
                args.path = "Radio75576/radio_playlist_401260_432666_75576";
                Playlist.PlaylistExpander trackArgs = args.fromResources(this, R.array.Radio75576_track_files,
                        R.array.Radio75576_track_titles, R.array.Radio75576_track_descriptions,
                        R.array.Radio75576_track_types);
                trackArgs.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackArgs.shuffleMode = getPlaylistMode();
                trackArgs.repeatMode = Playlist.RepeatMode.OFF;
                trackArgs.ownerClassName = getClass().getName();
                playlist = trackArgs.build();
                setupAdapter();
            }
        } else {
            // On a fresh launch with the manager busy, the expandable and refresh flags are
            // computed here since there is no saved state for them.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist
                        .isExpandable(this, R.array.Radio75576_track_types,
                                R.array.Radio75576_track_files);
            }
            // An expansion in progress shows refresh progress immediately.
            if (Radio75576_PlaylistManager
                    .isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes title, elapsed time and buttons, but only while the service is playing this
     * playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the view reference was cleared, so regular
                // refreshes keep the text set by broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as 0:00.
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTimeText(text);
                // While playing, the progress updater is restarted.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single updater chain even if this runs
                        // repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            } else {
                // With no track loaded the time reads 0:00.
                setTimeText("0:00");
            }
            // Buttons follow the player even when no track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.action.SAVE",
                null, this, Radio75576_PlaylistManager.class);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                WRITE_PLAYLIST_JSON_FILENAME);
        // Set before the service starts so the save uses this playlist.
        Radio75576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either play or pause: pause appears only while playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing a different playlist gives show false, so the play button
        // is visible here.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or remembers the request
     * for onCreateOptionsMenu when no item exists yet.
     */
    private void showRefreshAction() {
        boolean showProgress = true;
        // A present item is expanded now and the deferred request is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        // True only when no item existed.
        startProgressWhenReady = showProgress;
    }

    /**
     * Collapses the refresh item if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Play, pause and stop buttons, found in onCreate; play and pause are looked up again if
     * missing when toggled.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and the live player state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; its playlist and services are read once at the start of
         * doInBackground.
         */
        Radio75576 host;

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item with a cache entry; cancellation is checked on each iteration.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Copies taken once so the loop works on a consistent set even if the activity's
            // fields change meanwhile.
            final Playlist playlist = host.playlist;
            final AudioCacheService cacheService = host.audioCacheService;
            final AudioService audioService = host.audioService;
            if (playlist != null && cacheService != null) {
                // Queued downloads are restarted only when the network allows downloads.
                boolean allowQueued = NetworkState.isDownloadAllowed();
                // With a connected service, player states are checked too; without one, only the
                // files are.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Stops early when cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache entry are skipped apart from the current-item
                            // update below.
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService
                                        .getItem(fromUri);
                                // An entry flagged as cached whose file is gone loses the flag.
                                // Example: file name "x.dat" with no file at its cache path sets
                                // the flag false and marks a change.
                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        if (cacheItem != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String localPath = cacheService
                                                            .getItemPath(cacheItem.fileName);
                                                    File file = new File(localPath);
                                                    if (file.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A file that still exists leaves the entry unchanged.
                                    if (!cached) {
                                        cacheService.setItemFlag(
                                                fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry gets its cached flag when the file exists
                                    // and drops back to NONE when it does not; both count as a
                                    // change.
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        if (cacheItem != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String localPath = cacheService
                                                            .getItemPath(cacheItem.fileName);
                                                    File file = new File(localPath);
                                                    if (file.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cached) {
                                        cacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read after the updates above, from the same cache item object.
                                CacheItem.CacheState state =
                                        cacheItem.state;
                                // Queued items restart only if downloadable and not a live stream.
                                if (allowQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // player's current one becomes STOPPED.
                                    if (!(isCurrentPlaylist && isCurrentItem)) {
                                        cacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other player states leave it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService
                                                .setItemStatus(fromUri,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // Paused is set only for the current item of this playlist.
                                    cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = cacheService
                                        .getItem(fromUri);
                                // A cached entry whose file exists needs no change and skips to
                                // the next item.
                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        if (cacheItem != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String localPath = cacheService
                                                            .getItemPath(cacheItem.fileName);
                                                    File file = new File(localPath);
                                                    if (file.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cached) {
                                        continue;
                                    }
                                    // A missing file clears the cached flag.
                                    cacheService.setItemFlag(
                                            fromUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED entries get the flag or fall back to NONE, as in
                                    // the branch with a service.
                                    boolean cached = false;
                                    if (cacheService != null) {
                                        if (cacheItem != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    String localPath = cacheService
                                                            .getItemPath(cacheItem.fileName);
                                                    File file = new File(localPath);
                                                    if (file.exists()) {
                                                        cached = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (cached) {
                                        cacheService.setItemFlag(
                                                fromUri, true);
                                    } else {
                                        cacheService.setItemStatus(
                                                fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries in any other state are left alone and not counted.
                                    continue;
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            // Boxed so onPostExecute can cast and unbox it.
            return new Boolean(changed);
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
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
     * Maps playback service broadcasts onto the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist leave this screen untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state extra is parsed with valueOf, which throws for a null or unknown name.
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // Example: "Paused" shows the play button and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the now-playing text and the pause button and resets
                    // progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play and clears the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A no_track title is kept so the placeholder stays visible.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the now-playing display, which also restarts the progress
                    // updater.
                    case Playing: {
                        isCoverArtEnabled();
                        isLocalPlayback();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position extra defaults to 0.
                    int position = intent
                            .getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter
                            .format(position));
                } else {
                    isLocalPlayback();
                    int position = intent
                            .getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter
                            .format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                isNowPlayingEnabled();
                // An empty or missing text shows no_track.
                String nowPlaying = intent
                        .getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null
                        || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, a real title is replaced by an empty one, unless the current
                    // title is already the no_track placeholder.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String msg = intent
                        .getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCastPlayback();
        }
    }

    /**
     * Installs playlists delivered by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set when the service has no playlist or an equivalent one, so the received list is
            // handed to it below.
            boolean play = false;
            // Loaded: the file-based playlist is adopted with repeat off and the persisted shuffle
            // mode.
            if ("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // A service playing another playlist keeps it.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist)) {
                        play = true;
                    }
                }
                // Repeat is reset to off and shuffle follows the persisted mode on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio75576_PlaylistManager
                        .getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    receivedPlaylist.repeatMode = repeatMode;
                    receivedPlaylist.shuffleMode = shuffleMode;
                    // syncWithService runs before the field is replaced, so its matches check
                    // compares the service's playlist with the previous list.
                    syncWithService(receivedPlaylist);
                    playlist = receivedPlaylist;
                    // The adapter and any pending auto-play follow the new list.
                    setupAdapter();
                    // The loaded playlist is written back to the file.
                    savePlaylist();
                    // play is true only when the service was connected, so the reference is
                    // non-null here.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCoverArtEnabled();
                    isLocalPlayback();
                    updateNowPlaying();
                    // A paused player on this playlist keeps the elapsed time blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCastPlayback();
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Without a saved file the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded: same handling as loaded, except the list is not saved here because
                // expandPlaylist asked the manager to save after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist)) {
                        play = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio75576_PlaylistManager
                        .getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    // Here the field is replaced first, so the matches check in syncWithService
                    // compares the service's playlist with the received one.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    setupAdapter();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCastPlayback();
                }
                // Refresh progress ends once expansion reports back, whether or not a playlist
                // arrived.
                hideRefreshAction();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.Radio75576.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus; valueOf throws for an unknown name.
                String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expansion error collapses the refresh progress; save and load
                        // errors change nothing.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
