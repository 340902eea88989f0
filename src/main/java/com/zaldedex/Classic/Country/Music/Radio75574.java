/*
 * Runs a radio playlist screen: it builds or loads a playlist of tracks, shows it in a list, and
 * drives a separately running audio service through play, pause, stop, previous and next commands.
 * Playback starts and control commands go out as intents through startService. Progress, state and
 * title changes come back as local broadcasts and update the title, time, seek bar and play/pause
 * buttons. In onStart the activity binds to the audio service and to an audio cache service and
 * registers its receivers. In onStop it saves the playlist, cancels the cache sync task, unbinds
 * both services and unregisters the receivers. Other shared state includes a pending ringtone
 * request that spans permission dialogs and a track-info fetch that spans configuration changes;
 * the playlist itself can be replaced at any time by broadcasts from a separate playlist manager
 * service.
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

public class Radio75574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and compared with the no_track string when playback stops.
     */
    String statusText;
    /**
     * Reference handed over in audioServiceConnection.onServiceConnected; most methods test it for
     * null before use, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects, and cancelled and cleared in onStop so its
     * background loop ends before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState while the
     * dialog shows and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, written to and read back from the saved
     * instance state, and read by onPrepareDialog to decide which dialog sections are visible.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; a non-null value restored
     * in onCreate marks a fetch that was cut off by recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen by the main thread; isNewHtml
     * treats a uri equal to it as not new, which makes onPrepareDialog skip the stream info fetch
     * for that stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track lists need expanding by the playlist manager; it gates loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; carried across recreation under
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo posts the dialog until its OK button or cancel clears it;
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    // Plays current item in playlist.
    private ImageButton playButton;

    // Pauses playback.
    private ImageButton pauseButton;

    // Stops playback.
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which the share
     * fallback text passes to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * -1 in both fields means no ringtone request is pending. The type is 1, 2 or 3 for ringtone,
     * notification or alarm, and it doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme, which onCreate calls; the initial value applies only until
     * then.
     */
    private int foregroundColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound is set once the connection callback runs, and serviceBinding is set as soon as
     * bindService is requested; onStart checks both so it never asks for a second binding while
     * one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility the next blink tick applies to the time text; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the thread's looper at construction, so track info runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, by the service connection or by updatePlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /*
         * Handles a bound connection to the audio service.
         *
         * @param name Identifier for which component was the target of the connection.
         * @param service Interface for interacting with the binder.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service itself; the null checks below allow
            // for audioService being null after this assignment.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so the title, time and buttons reflect a service that was
            // already playing before this activity bound to it.
            refreshPlayerUi();

            // Enable time blink if service is paused.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                // If the service already holds a non-empty list that isSameAs this one, the
                // service's instance is adopted so its current index and player state show here.
                // If the service holds nothing, this list is handed over instead. A different
                // non-empty list in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Restore playlist from the running service.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-over in this activity tags the service with player type 3 and
                        // turns auto start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the service's list object so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An auto-play request wins over a pending refresh, and both are cleared, so
                // launching with AutoPlayTrack 4 plays track 4 and never also starts track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        /**
         * Handles disconnecting from the bound service.
         *
         * @param name Identifier for which component was the target of the connection.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles a connection to the AudioCacheService object.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the cache service object directly, so later calls go to it
            // without intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this activity's own cache file name is
            // passed to mergeCacheFile.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75574_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // radio must be set before execute, because doInBackground reads the activity's
            // playlist and service fields through it.
            cacheSyncTask.radio = Radio75574.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Cleared with the binding so nothing keeps acting on a cache service that has gone
            // away.
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // The view takes the current flag and the flag flips, so successive ticks
                // alternate between VISIBLE and INVISIBLE.
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so a pause or stop ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the seek bar still receives -1
                    // but the time text shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // With no seek bar found, only the time text is updated and the loop is
                        // carried by the time view instead.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for the given audio item from its title, album, artist, year and link.
     *
     * @param audioItem The audio item to describe.
     * @return The "listening to" string for the item.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither a title nor a uri, so the result is
        // listening_to filled with an empty string.
        String text = "";

        if (audioItem != null)
        {
            String trackName = audioItem.title;
            // With a title, any album, artist and year are added in brackets, and the uri follows
            // only when hasShareableUri is true.
            if ((trackName != null) && (trackName.length() > 0))
            {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                // Each part counts only when non-null and non-empty, so a blank album string is
                // skipped the same as a missing one.
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // Details are comma-joined in the fixed order album, artist, year, e.g. "Song
                // (Album, Artist)" or "Song (Year)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // For title "Song", album "Live" and year "1999" the result is "Song (Live,
                    // 1999)"; with only an artist it would be "Song (Artist)".
                    String details = trackName + " (";

                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }

                    trackName = details + ")";
                }

                if (audioItem.hasShareableUri())
                {
                    // The uri is joined after a single space, giving for example "Song (Live)
                    // http…", and never replaces the title.
                    text = ((trackName.length() > 0) ? trackName + " " : trackName) + audioItem.uri;
                }
                else
                {
                    text = trackName;
                }
            }
            else
            {
                // Without a title the uri alone is shared, when there is one.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before any dialog so that the permission callbacks can finish it later;
     * type 1, 2 or 3 selects ringtone, notification or alarm.
     */
    private void setRingtoneWithPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Writing the sound file needs external storage write access; without it the request ends
        // here and resumes in onRequestPermissionsResult or in the rationale dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm in showConfirmDialog, whose OK button then asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), getRequestPermissionsButtonListener(), getRequestPermissionsCancelListener());
                return;
            }
            // The type is used as the request code so onRequestPermissionsResult knows which sound
            // kind was wanted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Types map to setRingtone kinds 1, 2 and 4; type 3 becomes 4, the value
        // getRingtoneTypeName names as the alarm sound.
        switch (type)
        {
            case 1:
                setRingtone(track, 1);
                break;

            case 2:
                setRingtone(track, 2);
                break;

            case 3:
                setRingtone(track, 4);
                break;

            default:
                break;
        }

        // The request is complete once dispatched, so the pending pair returns to -1.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The same listener serves both buttons of the rationale dialog, so it switches on the button
     * id.
     */
    private DialogInterface.OnClickListener getRequestPermissionsButtonListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Asks for the permission with the stored type as the request code; the
                        // pending values stay set for onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Radio75574.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };
    }

    private DialogInterface.OnCancelListener getRequestPermissionsCancelListener()
    {
        // Backing out of the rationale dialog drops the pending request.
        return new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAge is in milliseconds: onCreate passes DateUtils.DAY_IN_MILLIS, 86,400,000, or 0 when
     * track info is showing or pending.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.LOAD", null, this, Radio75574_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75574_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows a track info dialog for the specified audio item.
     *
     * @param audioItem The item to examine.
     * @param loadResult The result given by a downloader or file reader.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult)
    {
        // The fetch is over once this is called, so the task and pending item are cleared at once
        // rather than in the posted runnable.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            // Dialog work is posted to the handler so it runs on the UI thread whichever thread
            // delivers the result.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds and prepares a fresh one.
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    // A new result always opens at the top; only a recreated dialog restores an
                    // earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this activity's list and to whatever list the service holds,
     * then stores it under PLAYLIST_MODE, where getPlaylistMode and later expansions read it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }

        // Menu items pass null and get no toast; the shuffle indicator button passes a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on this activity's list, and stores it under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Fills the track info fields from the item and any Shoutcast metadata.
    private void fillTrackInfo(AudioItem audioItem, LoadResult loadResult)
    {
        String shoutcastInfo;

        // LoadResult.empty() is compared by identity, so only a result other than that instance
        // counts as having stream data.
        if ((loadResult != null) && (loadResult != LoadResult.empty()))
        {
            final String newline = System.getProperty("line.separator");

            // A stream title is placed after a blank line, for example "Station", newline,
            // newline, "Now Playing Song".
            if (loadResult.getStreamTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + newline + newline + loadResult.getStreamTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status picks the online text; the listener counts and bitrate follow on
            // separate lines.
            shoutcastInfo = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))
                    + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))
                    + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))
                    + newline + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a confirmation dialog for an operation.
     *
     * The user is presented with a positive and negative option.
     *
     * @param message The message to display in the dialog.
     * @param onClickListener The listener to receive button click events.
     * @param onCancelListener The listener to receive cancel events.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which must switch on the button id to tell OK from
        // Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when the service is playing this activity's own playlist;
        // playback of another list shows play here.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily, and exactly one of play and pause is visible after
        // each call.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the service's item path is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cacheService = audioCacheService;
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Static accessors that give code outside the activity access to its private members; the
     * helpers that clear a field return the cleared value, 0 or null.
     */
    static void showTrackInfo(Radio75574 radio, AudioItem audioItem, LoadResult loadResult)
    {
        radio.showTrackInfo(audioItem, loadResult);
    }

    static int resetTrackInfoScroll(Radio75574 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75574 radio)
    {
        radio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75574 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants permission to
     * modify system settings; onActivityResult with request code 50 resumes the request.
     */
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Hands a list from the playlist manager to the service while keeping the service's current
     * track selected. If the service holds some other list that isSameAs neither this activity's
     * list nor the retrieved one, it returns without touching the service.
     */
    private void setPlaylistFromManager(Playlist retrievedPlaylist)
    {
        if ((audioService != null) && (retrievedPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called before the matches comparison below.
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSameAs(retrievedPlaylist))
                    {
                        return;
                    }

                    // Keep the track that the service is playing selected in the retrieved list.
                    int newPos = serviceList.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the retrieved list,
                    // first as an item and then by uri; for example, an item at index 5 in the old
                    // list that now sits at index 7 selects 7.
                    if ((newPos == -1) || !AudioItem.areSame(serviceList.getItem(newPos), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            newPos = retrievedPlaylist.indexOf(audioItem);
                            if (newPos == -1)
                            {
                                newPos = retrievedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newPos = -1;
                        }
                    }
                    // An index of -1, or one outside the retrieved list, leaves the retrieved
                    // list's own current index as it is.
                    if (retrievedPlaylist.isValidIndex(newPos))
                    {
                        retrievedPlaylist.setCurrentIndex(newPos);
                    }
                }
                // Copies the service's playback state into the retrieved list so row states stay
                // correct.
                retrievedPlaylist.playerState = audioService.getState();
            }

            // With no service list at all, the retrieved list is handed over as is.
            audioService.setPlaylist(retrievedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The toast is created once with empty text and reused; an empty message shows
            // nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the text colour of the toolbar theme; if that theme attribute is
     * missing, foregroundColor keeps its previous value. The result is then applied to the player
     * icons and text.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                foregroundColor = color;
            }
        }
        else
        {
            foregroundColor = color;
        }

        toolbarTint = foregroundColor;
        // The tint is derived from the same theme with foregroundColor as the fallback.
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), foregroundColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the foreground
            // colour.
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(foregroundColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(foregroundColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService, whose RINGTONE_SET or ERROR
     * broadcast answers. Each failed condition shows its own toast: external storage not mounted,
     * no playlist, an invalid index, or a live stream.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position gives a null item and the could-not-get-selected-item
                // toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones, kind 1, need telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (hasTelephony() || (ringtoneType != 1))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the sound kind go in the intent
                            // extras, so the service needs nothing from this activity.
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop clears some view references and the controls are
     * inflated late.
     */
    private void setTimeText(String timeStr)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeStr);
        }
    }

    /*
     * Starts the audio service at the given track position and binds to it if not yet bound.
     *
     * @param position The track playlist position at which to play.
     */
    private void playTrack(int position)
    {
        // Update internal playlist position to given position.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; without an adapter or a bound service nothing is
        // started.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            // The service is started with an intent before any binding, so it keeps running after
            // this activity unbinds in onStop.
            startService(intent);

            // Clearing the title view reference makes refreshPlayerUi load the now-playing title
            // again.
            trackTitleView = null;
            // If not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI once the connection is made.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Records the text first so it survives recreation even when the view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only kinds 1, 2 and 4 are valid; any other value throws IllegalArgumentException, so callers
     * must map type 3 to 4 as setRingtone's callers do.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameResId = R.string.ringtone;
        switch (type)
        {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    private static String getAnalyticsEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The fresh list,
     * with the stored shuffle mode and repeat off, is placed in the manager's static slot before
     * the EXPAND intent is sent; the PLAYLIST_EXPANDED broadcast brings the result back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75574_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75574/radio_playlist_401260_432666_75574";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio75574_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75574_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75574_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75574_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75574_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75574_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save the list itself.
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and then acts on a pending
     * auto-play or refresh request.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls only swap the list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75574));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex comes from savePlaybackState and defaults to 0 for a first launch.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. If it is paused on this same list, nothing starts, but the request is
                // still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither auto-play nor refresh pending, the method returns before
                // refreshPending is touched.
                if (!refreshPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * A named file shared by any code that opens the same name, unlike getPreferences, which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setPlaylistMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Records the list position and playback state to preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        // The player state and current track are saved only when a playlist
                        // exists; listIndex is saved either way.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the playlist is missing; otherwise isSameAs decides.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopTimeBlink()
    {
        if ((timeBlinker != null) && (timeCurrentView != null))
        {
            timeBlinker.stop();
            // Forces the time back on screen, since the blinker may stop while the text is hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 the app needs the user-granted permission to modify system settings; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshAction()
    {
        // If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
        // expands the item later.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            // Clears the seek bar and shows "0:00" when playback stops.
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any remembered request, so a later menu creation does not restart the
        // spinner.
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this activity's list, so another list's playback
     * never changes these controls.
     */
    private void refreshPlayerUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view reference is null, which is after playTrack
                // or onStop cleared it or before the first lookup; this keeps a status text
                // already shown from being overwritten.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    // The progress loop is removed before it is posted, so repeated refreshes
                    // never run two loops at once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.action.SAVE", null, this, Radio75574_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75574_playlist.json");
        // The manager reads the list from its static slot, so it must be set before the SAVE
        // intent is sent.
        Radio75574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /*
     * Handles a click on the play control for a playlist item.
     *
     * @param position The position of the item in the list.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id selects the action and the item id carries the row position, which
        // onContextItemSelected reads back. Groups are 6 for track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50: returning from the write settings screen.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The ringtone request resumes only if both pending values survived; it then still
                // goes through the storage permission check.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                // The user came back without granting the settings permission, so the pending
                // request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Every result is passed on to the base class, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     *
     * @param view The view being clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Play, pause and stop go to the service as intents; previous and next go to the
            // service only while it plays this list, and otherwise just move this list's
            // selection.
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this activity's list first, so play starts from this list's
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent regardless of which list the service is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // When the service is not on this list, only the local selection moves and the
                    // rows are redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode rather than the list's, so the button flips
                // whatever setPlaylistMode last saved.
                final boolean isSequential = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode newMode;
                if (isSequential)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each click moves the playlist's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first click selects
                // ONE_TRACK.
                switch (repeatMode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position set in onCreateContextMenu; -1 marks an item this list
        // did not add, which goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info opens progress dialog 3, and its onPrepareDialog starts the fetch for
        // gettingTrackInfoItem.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    boolean haveStream = audioItem.type.isLiveStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // For ringtone, notification and alarm, the settings permission is checked first and the
        // storage permission second, inside setRingtoneWithPermission.
        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                        return true;
                    }
                    // Without the settings permission, the request is stored and the user is sent
                    // to the system screen; onActivityResult continues it.
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // The share text comes from getListeningText; if the result has no characters,
                    // the app name is used in the listening_to string.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
            {
                // Groups 11 to 19 cover download, playback and cache actions on a row; cases that
                // break rather than return reach the analytics calls below.
                switch (groupId)
                {
                    case 11:
                    {
                        if (playlist == null)
                        {
                            return true;
                        }
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded and
                        // played.
                        if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        {
                            return true;
                        }

                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the reload intent are not merged with other pending
                        // intents of the same form.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75574_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }
                        // A PendingIntent to reload the saved playlist travels with the play
                        // intent, so the service can recover the list if it has none.
                        Intent loadIntent = Radio75574_PlaylistManager.createLoadIntent(this, "Radio75574_playlist.json");
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly with the play
                        // intent; otherwise a DOWNLOAD intent with autoplay set carries the same
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }

                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    // Download only, with no playback afterwards; the unbound path
                                    // sends AUTOPLAY false.
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    case 13:
                    {
                        // Cancelling needs the bound cache service; without it the item is still
                        // reported as handled.
                        if ((playlist != null) && (audioCacheService != null))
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

                    case 14:
                    case 15:
                        // Groups 14 and 15 both just play the row.
                        playTrack(position);
                        break;

                    case 16:
                    {
                        // Pause and stop act only on the row that is the service's current track
                        // on this same list, so a context menu on another row does nothing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    }

                    case 17:
                    {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    }

                    case 18:
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            // changed records whether anything was reset, so the rows are redrawn
                            // only then.
                            boolean changed = false;
                            // Resetting the row takes it back to its start if it is the current track, and rewinds
                            // its saved position to 0 when the cache service is bound.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                }
                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                                changed = true;
                            }
                            if (changed)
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

                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deletion goes through the bound service when present, or through
                                // a DELETE intent otherwise.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }

                    default:
                        return super.onContextItemSelected(menuItem);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }

        // Groups 1 to 4 whose feature flag is off, or a share with no intent, end here and are
        // still reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app process; all three receivers in onStart register
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75574_activity_title);

        // The stub is replaced by the radio_controls layout before any control lookup below;
        // setInflatedId(View.NO_ID) lets the inflated root keep its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler is used below without a null check, so audio_main must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Ensures changes in content don't change layout size
        recyclerView.setHasFixedSize(true);

        // Uses a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later call finds it set and skips the lookup.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Restores the track info state. A pending item means a fetch was cut off by the
        // recreation, so it counts as track info pending just like an open dialog.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh launch, so a rotation does not start the track a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is not already loading or expanding, an expandable list is requested
        // from it and a plain list is built straight from the resource arrays. When the manager is
        // busy, its broadcasts will deliver the list.
        if (!Radio75574_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75574_track_types, R.array.Radio75574_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Track info showing or pending passes a max age of 0 instead of one day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable list needs no manager round trip, so it is built and shown here
                // with the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75574/radio_playlist_401260_432666_75574";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Radio75574_track_files, R.array.Radio75574_track_titles, R.array.Radio75574_track_descriptions, R.array.Radio75574_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                updatePlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, the flags are recomputed only on a fresh launch; a
            // recreated activity keeps its saved values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75574_track_types, R.array.Radio75574_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio75574_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while getting track info (3).
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both dismissal paths clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task with interruption, clears the pending item and
                        // removes the dialog, so the next request builds a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; when sharing is off it is
        // removed from the menu.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; its reference lets showRefreshAction
        // and hideRefreshAction expand and collapse it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner again once the delayed ad load runs.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled so it cannot deliver a result to a destroyed activity;
        // binding was already undone in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save current playback state.
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                // Both analytics calls run, but their return values are not used.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items change the mode only when a list exists; otherwise the base
                // class handles the item.
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // While the service has a track, its now-playing text is shared unless it equals
                // the no_track placeholder, followed by the item's uri when it is shareable.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // If nothing could be described, the text falls back to listening_to with the app
                // name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                // The shuffle items report not handled, so super.onOptionsItemSelected also
                // receives them after the mode is stored.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are saved every time the activity leaves the
        // foreground, for updatePlaylistAdapter to restore.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the stored track info, and dialog 3 starts the fetch that later replaces
        // it with dialog 2.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistInfoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, stream info and description, shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistInfoView != null)
                    {
                        artistInfoView.setText(trackInfoArtist);
                        artistInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistInfoView != null)
                    {
                        artistInfoView.setVisibility(View.GONE);
                    }
                }
                View albumTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumInfoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumInfoView != null)
                    {
                        albumInfoView.setText(trackInfoAlbum);
                        albumInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumInfoView != null)
                    {
                        albumInfoView.setVisibility(View.GONE);
                    }
                }
                View yearTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearInfoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearInfoView != null)
                    {
                        yearInfoView.setText(trackInfoYear);
                        yearInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearInfoView != null)
                    {
                        yearInfoView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfoView != null)
                    {
                        shoutcastInfoView.setText(trackInfoShoutcast);
                        shoutcastInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastInfoView != null)
                    {
                        shoutcastInfoView.setVisibility(View.GONE);
                    }
                }
                View descTextView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descInfoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descTextView != null)
                    {
                        descTextView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null)
                    {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descInfoView != null)
                    {
                        descInfoView.setText(trackInfoDescription);
                        descInfoView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // trackInfoScrollY is read when the runnable runs.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll is restored only when there is a description.
                        return;
                    }
                }
                else
                {
                    if (descTextView != null)
                    {
                        descTextView.setVisibility(View.GONE);
                    }
                    if (descLineView != null)
                    {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descInfoView != null)
                    {
                        descInfoView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks a fetcher by item kind: stream info for a new live stream, asset info for a
            // bundled file, and remote info for anything else; each delivers its result through a
            // callback.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A stream whose uri equals lastBadHtml skips the network fetch and shows only
                    // the title and description.
                    if (isNewHtml(audioItem.uri))
                    {
                        // Show dialog with Shoutcast info
                        gettingTrackInfoItem = audioItem;
                        Radio75574TrackInfoResultListener callback = new Radio75574TrackInfoResultListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // Show dialog with only track title and description
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }

                gettingTrackInfoItem = audioItem;
                Radio75574ShowTrackInfoCallback callback = new Radio75574ShowTrackInfoCallback(this, audioItem);
                // A bundled asset is opened by file descriptor; with folder "music" and uri
                // "a.mp3" the asset path is "music/a.mp3", while an empty folder uses the uri
                // alone.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String uri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String track = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(track));
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the task state is cleared and a blank
                        // info dialog is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio75574ShowBlankTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, an error runnable is posted rather than leaving the progress
            // dialog up.
            if (handler != null)
            {
                handler.post(new Radio75574TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the pending types and map to ringtone kinds 1, 2 and 4; an
        // empty grantResults array, as when the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists come from the manager, so only they are refreshed here according
        // to the manager's stored status.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio75574_PlaylistManager.readStatus(this);
            // A list left expanded but not yet loaded is expanded again; a saved one is reloaded
            // if younger than a day.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running; onCreate reads its presence as
        // a track info request still pending.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the service.
        if (!serviceBound && !serviceBinding)
        {
            // Binding is requested once; serviceBinding stays set until onStop, so a second
            // onStart does not bind again.
            serviceBinding = true;
            final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // bindService's return value records whether binding began, and onStop unbinds only
            // when it did.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so a start without a matching
        // stop never registers twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServicefilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioServicefilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServicefilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioServicefilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioServicefilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioServicefilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServicefilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtonefilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            setRingtonefilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            setRingtonefilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtonefilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerfilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerfilter.addAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerfilter.addAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerfilter.addAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerfilter.addAction("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.ERROR");
            playlistManagerfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerfilter);
            }
        }

        // Updates the controls from the service if it is already bound.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not saving or expanding, so that work is
        // not overlapped.
        if (playlistExpandable && !Radio75574_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops at the
        // next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // The cache service reference is cleared with the binding, so cachedFileExists and the
            // context menu actions use their unbound paths.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start, and the cleared title reference lets
        // refreshPlayerUi set the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch colour; then only the text colours are applied.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null)
            {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour goes through applyToolbarTheme, where -1 again falls back to the toolbar
        // theme.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called by the base activity to supply the layout that onCreate then searches.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded list replaces this activity's list, keeps the service's current track
            // through setPlaylistFromManager, and is saved back through the manager.
            if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the one this activity showed until now.
                boolean isServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The loaded list always starts with repeat off and the stored shuffle mode,
                // whatever the file held.
                Playlist.RepeatMode priorRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorPlaylistMode = getPlaylistMode();

                Playlist retrievedPlaylist = Radio75574_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null)
                {
                    retrievedPlaylist.repeatMode = priorRepeatMode;
                    retrievedPlaylist.shuffleMode = priorPlaylistMode;

                    setPlaylistFromManager(retrievedPlaylist);
                    playlist = retrievedPlaylist;

                    updatePlaylistAdapter();

                    savePlaylist();

                    // If the service was on this activity's list, or had none, it is moved to the
                    // new list so later commands act on the same object.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    // Enable time blink if service is paused.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode priorRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorPlaylistMode = getPlaylistMode();

                Playlist retrievedPlaylist = Radio75574_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null)
                {
                    // The expanded list is adopted without saving here, since the manager was
                    // asked to save after expanding.
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorPlaylistMode;

                    setPlaylistFromManager(playlist);

                    updatePlaylistAdapter();

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager's slot was empty.
                hideRefreshAction();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75574.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; only an
                    // expansion error changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about other lists are ignored, so playing another playlist never changes
            // this screen.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // The state extra is the name of a PlaybackState constant; a missing or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateStr);
                switch (stateEnum)
                {
                    case Playing:
                        // Playing refreshes the UI first, which restarts the once-a-second
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Preparing:
                        // Preparing shows the new title and zero time before any position arrives.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play states match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra is read as 0, shown as position 0.
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; while the service is stopped and a
                // title is showing, the title is blanked instead, matching the Stopped handling
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a null message leaves the title unchanged.
                String error = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings each cache entry of the current list in line with the files on disk and with the
     * service's playback state, updating entries through the cache service while the loop runs.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio75574 radio;

        /**
         * Synchronizes cache item states with the cached files and the playback state.
         *
         * This method runs in a background thread.
         *
         * @param params Parameters are not used.
         * @return true if any cache item state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread, so the activity's fields are read once into locals; the
            // loop checks isCancelled so onStop can end it.
            Playlist playlist = radio.playlist;
            AudioCacheService cacheService = radio.audioCacheService;
            AudioService service = radio.audioService;
            boolean result = false;

            if ((playlist != null) && (cacheService != null))
            {
                // Read once, so all queued items in this pass follow the same network decision.
                final boolean shouldDownloadNextItem = NetworkState.isDownloadAllowed();

                if (service != null)
                {
                    final boolean thisPlaylistPlaying = playlist.isSameAs(service.getPlaylist());
                    // When another list is playing, curItem is AudioItem.empty(); the current-item
                    // block below also requires thisPlaylistPlaying.
                    AudioItem curItem = thisPlaylistPlaying ? service.getCurrentItem() : AudioItem.empty();

                    final int numTracks = playlist.size();
                    result = false;
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean isCurItem = audioItem.isSameAs(curItem);
                            if (cacheService.hasItem(uri))
                            {
                                final CacheItem item = cacheService.getItem(uri);
                                // A pinned item stays cached only while its file is present;
                                // otherwise it is unpinned.
                                if (item.cached)
                                {
                                    if (!radio.cachedFileExists(item.fileName))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item becomes cached if its file is there,
                                    // otherwise it drops back to NONE.
                                    if (radio.cachedFileExists(item.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only when the network allows it and
                                // the item is downloadable and not a live stream.
                                if (shouldDownloadNextItem && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!thisPlaylistPlaying || !isCurItem))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Sync the service's play/pause state to the current item's cache state.
                            if (thisPlaylistPlaying && isCurItem)
                            {
                                CacheItem.CacheState newState;
                                // The current row takes STREAMING, PLAYING or PAUSED from the
                                // service; a service that is neither playing nor paused leaves the
                                // row unchanged.
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!service.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Sync to the cached files without regard to playing state
                    final int numTracks = playlist.size();
                    result = false;
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            // Without the audio service only the file checks run: a pinned item
                            // with a missing file is unpinned, and a DOWNLOADED item becomes
                            // pinned or NONE; other items are skipped.
                            if (cacheService.hasItem(uri))
                            {
                                final CacheItem item = cacheService.getItem(uri);
                                if (item.cached)
                                {
                                    if (radio.cachedFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(item.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService acs = cacheService;
            }

            // The flag is boxed as an Object because the raw AsyncTask returns Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
