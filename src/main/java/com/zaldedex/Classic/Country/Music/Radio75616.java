/*
 * Runs a radio playlist screen: a RecyclerView list of tracks with play, pause and stop controls,
 * kept in step with a bound audio service and a bound audio cache service. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio75616_PlaylistManager, whose
 * local broadcasts replace the local playlist, refresh the adapter and hand the list to the audio
 * service. Receivers and both service bindings are set up in onStart and torn down in onStop, and
 * a CacheSyncTask runs each time the cache service connects. Context and options menu choices
 * become intents to the audio, cache, manager and ringtone services. Track info uses two managed
 * dialogs: id 3 shows progress while a background task fetches data, and id 2 shows the result.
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
 * Listens to its own control buttons and also serves as both the item-click and the context-menu
 * listener of the PlaylistAdapter; refreshAdapter passes this instance for both roles.
 */
public class Radio75616 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Data
    int accentColor = -1;

    /** The playlist shown by this activity. */
    private Playlist playlist;

    /**
     * Set in onCreate. The receivers, playTrackAt and several click paths call
     * recyclerView.getAdapter() directly, so onCreate must have run before any broadcast or click
     * reaches them.
     */
    protected RecyclerView recyclerView;
    /**
     * Used twice: saveListPosition reads the first fully visible row, and refreshAdapter scrolls
     * back to the saved row after the list is repopulated.
     */
    protected LinearLayoutManager layoutManager;

    // Services
    private AudioService audioService;
    /**
     * Set when the cache service connects and set to null in onStop. While it is null, the context
     * menu download and delete actions fall back to starting AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;


    /**
     * applyToolbarColors overwrites this with a tint derived from controlColor, and onCreate calls
     * that method, so the initial literal only applies before it runs.
     */
    private int controlColorAlt = -536870913;

    private CacheListener playbackSession;

    /** Receiver used to receive broadcasts from the media player service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Every branch below runs only after the playlist check, so broadcasts about another
            // playlist never change this screen's controls.
            final String action = intent.getAction();

            // Check player source
            if (!isPlayingThisPlaylist())
                return;

			/* Playback state changed */
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf below throws IllegalArgumentException for any other name and
                // NullPointerException when the extra is missing.
                final String stateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any paused blinking, and resets the seek bar and time display to zero before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();  // this sets the view visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                    // restart looks the bar up again before resetting it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();  // this sets the view visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title unless it already shows the no_track placeholder. A
                        // screen that shows "no track" keeps that text, and a finished song title
                        // is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // syncPlayerUi restores the title if needed, writes the current position and
                    // restarts the one-second progress updater. Stopping the blinker here makes
                    // the time text stay visible while playing.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();  // this sets the view visible
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Only the Paused state starts the blinker, which toggles the time view's
                    // visibility so the frozen position flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Refresh list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After every STATE_CHANGED broadcast, including states the switch ignores, the
                // adapter is told the whole data set changed so every row is rebound.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

			/* Playback position changed */
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0. Both branches write the formatted position
                // to the time text, but only this one also moves the seek bar.
                if (seekBar != null)
                {
                    final int pos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

                else
                {
                    final int pos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    final String posStr = TimeFormatter.format(pos);
                    setCurrentTimeText(posStr);
                }
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Save track title
                String songTitle = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty or missing title is replaced by the no_track string. A real title that
                // arrives while the service is stopped is blanked, unless the placeholder is
                // already shown. This matches the rule in the Stopped case.
                if (songTitle == null || songTitle.length() == 0)
                    songTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    songTitle = "";
                setTrackTitle(songTitle);
            }

            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
            {
            }

			/* Error */
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
            {
                // Show message
                final String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                // Errors reuse the title slot. A null message leaves the current title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /** Whether app is bound to audio service. */
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop. onStart checks it so a second bind
     * is not issued while the first is still pending or connected.
     */
    private boolean audioServiceStarting = false;

    /** Receiver used to receive broadcasts from the media player service. */
    private AudioServiceReceiver audioServiceReceiver;


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }


    /** Text currently shown as the track title. */
    private String statusText;

    /**
     * Holds the boolean that bindService returned in onStart. It is true as soon as the bind
     * request is accepted, before onServiceConnected runs, and onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered on this LocalBroadcastManager, so
     * they only receive broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started by cacheServiceConnection when the cache service connects. onStop cancels it and
     * sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The colour that applyToolbarColors applies to the play, pause and stop icons and to the
     * title and time text.
     */
    private int controlColor = -536870913;
    /**
     * Kept so onToolbarSwatchReady can paint the music_controls layout background.
     */
    private int toolbarColor;

    /** Whether the activity is retaining its instance, as set by {@link #onRetainCustomNonConfigurationInstance()} */
    private boolean retainingInstance;

    /** Permission status */
    private int permissionRequestCode = -1;
    /**
     * Playlist position waiting for a ringtone-type permission, paired with permissionRequestCode.
     * Both hold -1 when nothing is pending, and every permission outcome path resets both to -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * showToast creates this one Toast lazily and reuses it, so a new message replaces the shown
     * text instead of queueing another toast.
     */
    private Toast toast = null;

    /** Whether the playlist can be expanded by the playlist manager. */
    private boolean playlistExpandable;


    /** Receiver used to receive broadcasts from the SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /** Whether the refresh action is shown in the options menu. */
    private boolean refreshNeeded;


    /** Determines which options are displayed on the activity menu. */
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; when false,
     * it removes the item.
     */
    private boolean shareVisible = true;


    /** Determines which options are displayed on the item context menu. */
    private boolean ringtoneAllowed = false;
    /**
     * Like ringtoneAllowed, these start false and no code in this class changes them. So
     * onCreateContextMenu never adds groups 1 to 3, and onContextItemSelected skips those
     * branches.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;


    private static boolean enabled = true;

    /** Parenting state cache */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /** Toolbar controls: Buttons, options menu items and toolbar views. */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The blinker's runnable toggles its visibility while
     * playback is paused.
     */
    private TextView currentTimeView;

    /** The text view showing the track title. */
    private TextView trackTitleView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (track info results, blank info and error runnables) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /** Flag for showing progress in the action bar which is used as a spinner for expanding the playlist. */
    private boolean progressWhenReady;


    /**
     * Null when the refresh item was removed or the menu does not exist yet. updateRefreshAction
     * then sets progressWhenReady, so the spinner starts once the menu is built.
     */
    private MenuItem refreshMenuItem;


    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(final long maxAgeMilliSecs)
    {
        // Sends the LOAD action with the saved file name and a maximum age. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver
        // handles.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.action.LOAD", null,
                this, Radio75616_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75616_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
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
        // Delegates to the static checker that all instances of this activity share.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code WRITE_SETTINGS_PERMISSION marks a return from the system write-settings page
     * that requestWriteSettingsPermission opened. Every result is still passed to the base class
     * afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == WRITE_SETTINGS_PERMISSION)
        {
            // If access was granted, the stored request code and row resume the ringtone flow. If
            // not, both are forgotten so a later grant does not act on a stale row.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Call base class
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the view id. Ids that match no branch are ignored.
        if (v == null)
            return;
        final int id = v.getId();

        // Play
        if (id == R.id.play)
        {
            // Play needs a bound service. Without one, the tap does nothing.
            if (audioService != null)
            {
                // Play ALL tracks (audio only)
                audioService.setPlaylist(playlist);
                // The whole local playlist is handed over before the play intent is sent, so the
                // service plays from this list even if it held another one.
                audioService.playerType = 3;
                // The intent targets the service's runtime class and uses the play action string
                // that the service itself supplies.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked to start at index 0; otherwise it starts
                // at the playlist's current index.
                int currentTrackIndex = 0;
                if (playlist != null)
                    currentTrackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }

        // Pause
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Stop
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Prev track
        else if (id == R.id.prev)
        {
            // When the service is playing this list, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn; no playback
            // starts.
            if (isPlayingThisPlaylist() == true)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                else
                {
                    playlist.previous();

                    // Refresh list
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // Next track
        else if (id == R.id.next)
        {
            // Mirrors the previous-track branch: the service advances when it plays this list,
            // otherwise only the local index advances.
            if (isPlayingThisPlaylist() == true)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                else
                {
                    // The MANUAL reason is passed to Playlist.next, as it is for a user tap.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Refresh list
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // Shuffle mode
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the persisted mode, not from the playlist's field. SEQUENTIAL becomes
            // SHUFFLE, and any other mode becomes SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        // Repeat mode
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist, the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode curRepeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (curRepeat)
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

    /** Saves the current list position, player state and current track to preferences. */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row so refreshAdapter can scroll back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // An empty list, or rows that never fit fully on screen, give NO_POSITION, which is
            // stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // getPreferences uses a file private to this activity class, separate from the shared
            // file that getPrefs returns.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The player state and current index are only written when a playlist
                        // exists, so older values stay in place otherwise.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /** Service connection for app-to-service binding. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Order matters here: store the service, refresh the controls, resume blinking if the
        // service is paused on this list, reconcile the playlists, and only then start any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Keep the service instance and mark it as bound
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            syncPlayerUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the local playlist without
                // auto-start, so it is ready but silent.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Matching playlist
                else if (playlist.isSameAs(audioPlaylist) == true)
                {
                    // Update local instance of playlist so the list populates
                    playlist = audioPlaylist;
                    // When both lists match, the service's own instance replaces the local one and
                    // is given to the adapter, so the rows show the service's current index and
                    // state.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Refresh list
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // If last selected track exists, play it now
                if (autoPlayTrack >= 0)
                {
                    // A track requested by the launching intent is played once, then cleared, so a
                    // later reconnect does not restart it. For example, AutoPlayTrack 4 plays row
                    // 4 and resets autoPlayTrack to -1.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                // Otherwise, if play-on-load is pending, play from the top
                else if (pendingAutoPlay)
                {
                    // Without a requested track, a pending play-on-load starts at row 0.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here. The audioService field keeps its last value.
            audioServiceBound = false;
        }
    };

    /** Service connection for app-to-service binding. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Migrate cache files
            audioCacheService.selectCacheFile("audio_cache.dat");
            // Runs after selectCacheFile, so this activity's own cache file is merged into the
            // file that was just selected.
            audioCacheService.mergeCacheFile("Radio75616_cache.dat");

            // Bring the list's cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground and onPostExecute read the
            // playlist, the services and the RecyclerView through it.
            cacheSyncTask.owner = Radio75616.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing cacheBound here means onStart will bind again after the cache service
            // drops.
            cacheBound = false;
            playbackSession = null;
        }
    };

    /** Receiver used to receive broadcasts from the PlaylistManager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Computed before the local playlist is replaced. It is true when the service has
                // no list, or when its list matches the old local list, so the service only
                // switches when it was idle or already following this screen.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));
                // A loaded list always starts with repeat OFF, while the shuffle mode comes from
                // the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get playlist object from the manager
                final Playlist newPlaylist = Radio75616_PlaylistManager.getCurrentPlaylist();
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED take the new list from the manager's
                // static current playlist rather than from the intent.
                if (newPlaylist != null)
                {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;

                    // Update audio player
                    syncServicePlaylist(newPlaylist);

                    // Assign to local instance
                    playlist = newPlaylist;

                    // Runs after the assignment so the adapter, the saved scroll row and any
                    // pending auto-play use the new list.
                    refreshAdapter();

                    // The list that was just loaded is saved back through the manager.
                    savePlaylist();

                    // Hand the playlist to the audio service
                    if (autoPlay == true)
                    {
                        // autoPlay can only be true when audioService is non-null, so it can be
                        // used here without another check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // If the service is paused on this list, the controls are refreshed and the
                    // blinker restarts.
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // Expand the playlist
                expandPlaylist();
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // The same takeover rule as for a loaded list: compare the service's list with the
                // old local list before replacing it.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) == true));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get playlist object from the manager
                final Playlist newPlaylist = Radio75616_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Assign to local instance
                    playlist = newPlaylist;
                    // An expanded list also starts with repeat OFF and the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio player
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Hand the playlist to the audio service
                    if (autoPlay == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no list to hand over.
                stopRefreshSpinner();
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
            }

            else if ("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                // The status extra must name a PlaylistStatus constant, otherwise valueOf throws.
                // A missing extra is skipped.
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Only an expansion error stops the refresh spinner; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Service receivers. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Whether playback from the top is requested once the playlist is ready. */
    private boolean pendingAutoPlay;
    /**
     * A row requested by the launching intent, or -1 for none. Whichever of onServiceConnected or
     * refreshAdapter first runs with both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /** Track info */
    String trackInfoTitle;
    /**
     * Track info strings shown by dialog 2. onSaveInstanceState saves them and onCreate restores
     * them, so an open dialog survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The view that displays track info. */
    private View trackInfoView;

    /** The Y scroll position of the track info view. */
    int trackInfoScrollY;

    /** The item the track info is being obtained for. */
    AudioItem gettingTrackInfoItem;

    /** Whether the track info dialog is being shown. */
    boolean showingTrackInfo;


    /**
     * Inflates the controls and wires the buttons, sets up the list, restores saved state, reads
     * any auto-play request, then either loads, expands or builds the playlist, and finally sets
     * volume, ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75616_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Swaps the stub for the radio_controls layout. Inflated id NO_ID keeps the id that
            // the inflated root already has.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up only when not yet cached, then this activity is attached as its
        // click listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed-size RecyclerView does not re-measure itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read from the theme once and cached; -1 means not yet read.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // Restore state
        boolean restoringTrackInfo;
        // All saved values are read only when the activity is recreated; a fresh start keeps the
        // field defaults.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending retrieval item counts as restoring track info even when no dialog
            // was showing, so the playlist is then loaded with a max age of 0.
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service has reconnected.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Auto-play request
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not play the requested track
        // a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Play-on-load starts cleared on every create.
        pendingAutoPlay = false;

        // Load or build the playlist
        if (!Radio75616_PlaylistManager.isLoadingOrExpanding(this))
        {
            // True when the track type and file arrays describe a list that the manager must
            // expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75616_track_types, R.array.Radio75616_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Loads with a max age of one day, unless track info is being shown or restored,
                // in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A list that cannot be expanded is built here at once from the four resource
                // arrays, and the adapter is filled without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75616/radio_playlist_401260_432666_75616";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio75616_track_files,
                        R.array.Radio75616_track_titles, R.array.Radio75616_track_descriptions,
                        R.array.Radio75616_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name names the activity that shows this list.
                tracks.ownerClassName = getClass().getName();
                // The built list becomes the local playlist before refreshAdapter reads it.
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // When the manager is already busy, its result arrives later as a broadcast. The
            // expandable flag is only recomputed on a fresh start, because a recreated activity
            // restored it above.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75616_track_types,
                        R.array.Radio75616_track_files);
            // Restarts the refresh spinner for an expansion that was already running when this
            // instance was created.
            if (Radio75616_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 asks applyToolbarColors to take the button colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while info
     * is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Track info
        if (id == 2)
        {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
        }

        // Track info retrieval
        else if (id == 3)
        {
            ProgressDialog infoDialog = new ProgressDialog(this);
            infoDialog.setMessage(getString(R.string.getting_track_info));
            infoDialog.setIndeterminate(true);
            infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the task with interruption and
                    // forgets the pending item. removeDialog drops the cached dialog, so the next
                    // showDialog(3) builds a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            dialog = infoDialog;
        }


        // Pass on to base class for other dialogs
        if (dialog == null)
            return super.onCreateDialog(id);
        // A null dialog falls through to the base class, which handles ids this activity does not
        // define.
        return dialog;
    }

    /**
     * Inflates the menu, pins or removes share, keeps or removes refresh depending on
     * refreshNeeded, then lets the base class add its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share
        if (shareVisible == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share is always shown as a toolbar action with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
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

        // Refresh
        if (refreshNeeded == true)
        {
            // The refresh item is kept so the spinner can be started on it. A start that was
            // requested before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady == true)
                updateRefreshAction();
        }
        else
        {
            // Dropping the reference makes updateRefreshAction defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Options menu support
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true. Unhandled ones go to the base class, and its answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Initialize
        final int itemId = item.getItemId();
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        // Decode item ID
        switch (itemId)
        {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh
            case R.id.refresh:
            {
                // The list position is saved first, so refreshAdapter can scroll back to it after
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Share
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, followed by the current
                // item's URI when it can be shared. Otherwise it describes the local current item.
                // As a last resort it names the app. For example, playing "Song A" with a
                // shareable URI gives listening_to("Song A") followed by a space and the URI.
                String message = "";
                if (audioService != null && audioService.hasTrack() == true)
                {
                    // The no_track placeholder is not treated as a real title.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri() == true)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no track is selected, so the message stays
                    // empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = describeItem(playlist.getCurrentItem());
                }
                // An empty message falls back to "listening to" plus the app name.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                // A plain-text ACTION_SEND intent is started with no chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stop
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Falls through on purpose: shuffle_mode_on presets SHUFFLE, and the shared branch
            // below only fills in SEQUENTIAL while the mode is still null.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            case R.id.shuffle_mode_off:
            {
                if (shuffleMode == null)
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            // A fall-through chain: single presets ONE_TRACK, all fills ALL_TRACKS if still null,
            // and off fills OFF if still null. Each case only fills a mode the earlier cases left
            // unset.
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            case R.id.repeat_mode_all:
                if (repeatMode == null)
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat items stay unhandled and are passed to the base
                // class.
                if (playlist != null)
                {
                    if (repeatMode == null)
                        repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        // Return true if this class handled it; false to pass to base class
        if (handled == true)
            return true;

        // Pass on to base class
        if (super.onOptionsItemSelected(item) == true)
            return true;

        return false;
    }


    /** Determines whether the current player service instance is playing this playlist. */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()))
        {
            // The player counts as playing this playlist only when both objects exist and
            // isSameAs() returns true, even if playback is stopped.
            return true;
        }
        return false;
    }

    /* Checks to see if this activity has access to the system settings which would allow it to
     * set a ringtone, for example.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android 6.0 on. Earlier versions have no runtime
        // check here, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Determines if the current device supports telephony. */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // counts as no telephony.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /** Starts the refresh menu action spinner, or remembers to start it once the menu item exists. */
    private void updateRefreshAction()
    {
        boolean needStart = true;
        // Expanding the item's action view starts the spinner at once.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }

        // With no menu item yet, the request is stored, and onCreateOptionsMenu calls this method
        // again once refreshMenuItem exists.
        progressWhenReady = needStart;
    }

    /** Stops refresh menu action icon spinner. */
    private void stopRefreshSpinner()
    {
        // Collapses the action view if the item exists, and always clears the deferred request so
        // a later menu build does not restart the spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save data
        saveListPosition();

        // Reset on each pause. It is set again only when onRetainCustomNonConfigurationInstance
        // runs.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Show custom track info dialog
        if (id == 2)
        {
            // The view is only filled while the dialog is flagged as showing and the view has been
            // inflated.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                // An empty or missing title shows the track_has_no_title string instead.
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

                final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream data, description) shows its
                // heading, divider and text together when its value is non-empty, and hides all
                // three with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHead != null)
                        artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHead = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // The same show-or-hide rule applies to the album section.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHead != null)
                        albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHead = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // The same show-or-hide rule applies to the year section.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHead != null)
                        yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHead != null)
                        yearHead.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast holds the stream status text that showTrackInfo builds. It is
                // empty for non-stream items, so this section is hidden for them.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }


                final View descHead = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the last section and the only one that restores the scroll
                // position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHead != null)
                        descHead.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Scroll text to last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known. Without the post, scrollTo could be clamped to a view that
                            // has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHead != null)
                        descHead.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        }

        // Start track info retrieval
        else if (id == 3)
        {
            // Each time the progress dialog is prepared, a retrieval starts for
            // gettingTrackInfoItem. With no item, an error runnable is posted instead.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // Live streams
                if (item.type.isLiveStream())
                {
                    // isNewHtml is false for a null URI or one equal to lastBadHtml. In that case
                    // no fetch runs and the dialog opens with an empty result.
                    if (isNewHtml(item.uri) == true)
                    {
                        // Get stream metadata
                        gettingTrackInfoItem = item;
                        // The listener takes the activity and the item, so the result can be shown
                        // for that item.
                        Radio75616TrackInfoResultListener listener = new Radio75616TrackInfoResultListener(this, item);

                        // trackInfoTask is set before execute, so cancelling dialog 3 or
                        // destroying the activity can stop the fetch.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }

                    else
                        showTrackInfo(item, LoadResult.empty());
                }

                else
                {
                    // Media audio tracks
                    gettingTrackInfoItem = item;
                    // Assets and remote files share one callback type; only the task that feeds it
                    // differs.
                    Radio75616ShowTrackInfoCallback listener = new Radio75616ShowTrackInfoCallback(this, item);

                    // Internal track
                    if (item.isAsset())
                    {
                        // Bundled tracks are opened from the app's assets.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // A non-empty playlist folder becomes a prefix. For example, folder
                            // "music" and URI "song.mp3" open "music/song.mp3".
                            String filePath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filePath = audioFolder + "/" + filePath;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are cleared, and a blank info
                            // dialog is posted so the progress dialog does not stay open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio75616ShowBlankTrackInfoRunnable(this, item));
                        }
                    }

                    // Remote track
                    else
                    {
                        // Any non-asset, non-stream track is read remotely from its URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }

            else
            {
                // Reached when dialog 3 is prepared with no pending item, for example after the
                // item was cleared.
                if (handler != null)
                    handler.post(new Radio75616TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Loads the banner again into the same content ad layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Call super
        super.onDelayedAdLoad();

        // Create ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Close threads
        if (trackInfoTask != null)
        {
            // A running track info fetch is cancelled with interruption so it does not report to a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Service bindings were already released in onStop. Only the local reference is dropped
        // here.
        gettingTrackInfoItem = null;

        // Close local instances
        audioService = null;

        // Call base class
        super.onDestroy();
    }

    /** A task that synchronizes the cache states of the playlist items with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /** The parent activity class this inner class belongs to. */
        Radio75616 owner;


        /**
         * Runs on a background thread and reads the owner's fields directly. With a bound audio
         * service it fixes cache flags, starts queued downloads, stops stale play states and marks
         * the current track. Without one it only fixes flags. Returns whether anything was
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Check if changes were made
            boolean changesMade = false;
            // Both services are read once into locals, so a concurrent disconnect does not switch
            // references in the middle of the loop.
            AudioCacheService cacheService = owner.audioCacheService;
            AudioService audioService = owner.audioService;

            // Check for null
            if (owner.playlist != null && cacheService != null)
            {
                // Checked once per run, before the loop. Queued items start downloading only when
                // this is true.
                boolean wifiAvailable = NetworkState.isDownloadAllowed();

                // The branch taken depends on whether an audio service is bound.
                if (audioService != null)
                {
                    // Check if playing this playlist
                    boolean playlistActive = owner.playlist.isSameAs(audioService.getPlaylist());

                    // Get current track
                    AudioItem curItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    // Update status of local files
                    final int trackCount = owner.playlist.size();
                    // The loop ends early once the task is cancelled, for example by onStop.
                    changesMade = false;
                    for (int trackIx = 0; trackIx < trackCount && !isCancelled(); trackIx++)
                    {
                        AudioItem item = owner.playlist.getItem(trackIx);
                        // Null items are skipped without counting as a change.
                        if (item == null)
                            continue;
                        String itemPath = item.uri;

                        // Marks whether this row is the service's current item. It only matters
                        // when playlistActive is true.
                        boolean curItemChecked = item.isSameAs(curItem);

                        // Cached file is in the list, but is the file still in the file system?
                        if (cacheService.hasItem(itemPath) == true)
                        {
                            // Only items the cache service already knows are reconciled. Unknown
                            // URIs skip to the current-track update.
                            CacheItem cacheItem = cacheService.getItem(itemPath);

                            // Local files
                            if (cacheItem.cached == true)
                            {
                                // A local entry stays flagged only while its file still exists;
                                // otherwise the flag is cleared.
                                if (!owner.cacheFileExists(cacheItem.fileName))
                                {
                                    // A local entry whose file is gone loses its cached flag.
                                    cacheService.setItemFlag(itemPath, false);
                                    changesMade = true;
                                }
                            }

                            // Cached files
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry whose file is gone is reset to NONE so it will
                                // not be played from the cache.
                                if (owner.cacheFileExists(cacheItem.fileName))
                                    cacheService.setItemFlag(itemPath, true);
                                else
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                // A DOWNLOADED entry always counts as a change: it is either
                                // flagged cached, or reset to NONE when its file has vanished.
                                changesMade = true;
                            }

                            // Start queued downloads, stop items that are no longer playing
                            CacheItem.CacheState status = cacheItem.state;
                            // Uses the state read before the updates above. Queued downloadable
                            // items that are not live streams start downloading only when the
                            // network state allows it.
                            if (wifiAvailable == true && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.download(item.uri);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked PLAYING or STREAMING that is not the current
                                // item of the active list is set to STOPPED.
                                if (playlistActive == false || curItemChecked == false)
                                {
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                        }

                        // Update current track
                        if (playlistActive == true && curItemChecked)
                        {
                            // Playing
                            if (audioService.isPlaying())
                            {
                                // While this list is active, the current row is marked STREAMING
                                // or PLAYING. This counts as a change on every run, so the adapter
                                // is redrawn after each sync during playback.
                                if (audioService.isStreaming())
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                changesMade = true;
                            }

                            // Paused
                            else if (audioService.isPaused())
                            {
                                // A paused current row is marked PAUSED.
                                cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }
                }

                else
                {
                    // Loop tracks
                    final int trackCount = owner.playlist.size();
                    // Without an audio service only file presence is reconciled. No downloads
                    // start and no play states change.
                    changesMade = false;
                    for (int trackIx = 0; trackIx < trackCount && !isCancelled(); trackIx++)
                    {
                        AudioItem item = owner.playlist.getItem(trackIx);
                        if (item == null)
                            continue;
                        String itemPath = item.uri;

                        // Cached file is in the list, but is the file still in the file system?
                        if (cacheService.hasItem(itemPath) == true)
                        {
                            CacheItem cacheItem = cacheService.getItem(itemPath);

                            // Local files
                            if (cacheItem.cached == true)
                            {
                                // An existing local file skips to the next row without marking a
                                // change.
                                if (owner.cacheFileExists(cacheItem.fileName))
                                    continue;
                                cacheService.setItemFlag(itemPath, false);
                            }

                            // Cached files
                            else
                            {
                                // Only DOWNLOADED entries are checked. Every other non-local state
                                // is left as it is.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (owner.cacheFileExists(cacheItem.fileName))
                                    cacheService.setItemFlag(itemPath, true);
                                else
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                            }
                            // Reached only after a flag or state write, so only real updates mark
                            // the run as changed.
                            changesMade = true;
                        }
                    }
                }
            }

            // Return result
            return (changesMade == true ? new Boolean(true) :  new Boolean(false));
        }

        /**
         * Rows are redrawn only when the run was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // Result
            final Boolean changesMade = (Boolean) result;

            if (this.isCancelled() == false && changesMade == true && owner.recyclerView != null)
            {
                // Update view
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /** A task that obtains track info. */
    TrackInfoTask trackInfoTask;

    /**
     * Returns false for a null URL or one equal to lastBadHtml, and true for any other URL.
     */
    private boolean isNewHtml(String url)
    {
        if (url == null || url.equals(lastBadHtml))
            return false;
        return true;
    }

    /** URL compared against by {@link #isNewHtml(String)}. */
    volatile String lastBadHtml;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers used as
     * context menu groups. Only the first result is read, because each request asks for one
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // For example, code 2 with a granted result sets the pending row as the
                // notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            // Any other code goes to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is forgotten after every result, including codes handled by the base
        // class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call base class to restore other values
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call base class
        super.onResume();
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Group ids select the action and item ids carry the playlist row, as set in
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();  // get selected item ID
        // An item id of -1 has no row, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action and the item id is the playlist position, as added in
        // onCreateContextMenu.
        switch (item.getGroupId())
        {
            // Ringtone
            case 1:
                // Ringtone: with write-settings access the storage check runs now; otherwise the
                // user is sent to the settings page first.
                if (ringtoneAllowed == true)
                {

                    // Check permission
                    if (canWriteSettings() == true)
                        setRingtoneWithPermission(1, itemId);
                    else
                    {
                        // The group and row are stored, so onActivityResult can resume the request
                        // after the settings page closes.
                        requestWriteSettingsPermission(1, itemId);
                    }

                    // Returns true while a permission step is still pending, because the menu
                    // choice itself has been handled.
                    return true;
                }
                break;

            // Notification sound
            case 2:
                if (notificationAllowed == true)
                {

                    // Check permission
                    if (canWriteSettings() == true)
                        setRingtoneWithPermission(2, itemId);
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }
                break;

            // Alarm sound
            case 3:
                if (alarmAllowed == true)
                {

                    // Check permission
                    if (canWriteSettings() == true)
                        setRingtoneWithPermission(3, itemId);
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }
                break;

            // Share
            case 4:
            {
                if (shareAllowed == true)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // Shares the description of the chosen row.
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String message = describeItem(selectedItem);
                            // If the description is empty, the message falls back to the app name.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // When no intent was built, a toast has already been shown, and the break
                    // still reaches the final return true.
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Track info
            case 6:
            {
                // Track info: the row is stored and showDialog(3) is called, and onPrepareDialog
                // starts the fetch. The result is true even when the row cannot be found.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // gettingTrackInfoItem.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Context menu selection
            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the chosen row.
                playTrackAt(itemId);

                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download and play when downloaded
            case 11:
            {
                // Download-and-play: a play intent for the row is wrapped in a PendingIntent,
                // which the cache service receives to fire once the download finishes. Live
                // streams and non-downloadable items are skipped.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), one for
                        // the play intent and one for the playlist load intent.
                        int reqCode = RequestCodes.next();

                        // Setup playlist-related extras
                        Playlist currentFolder = playlist;
                        String title = selectedItem.title;
                        // The play intent is built with an explicit action and AudioService class,
                        // because the service may not be bound when it fires.
                        Intent startIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        // The playlist id and the manager prefix go with the intent so the service
                        // can find the list again.
                        if (currentFolder != null)
                            startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentFolder.id);
                        startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75616_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);

                        // Build playlist intent
                        Intent playlistIntent = Radio75616_PlaylistManager.createLoadIntent(this, "Radio75616_playlist.json");
                        // A PendingIntent for the manager's load intent is also attached, for
                        // reloading the saved playlist file.
                        startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        // Flags of 0 create the PendingIntent, or return a matching existing one.
                        PendingIntent pendingStartIntent = PendingIntent.getService(this, reqCode, startIntent, 0);
                        if (pendingStartIntent != null)
                        {
                            // Start download through the bound service
                            if (audioCacheService != null)
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingStartIntent);

                            // Start download service
                            else
                            {
                                // Without a bound cache service, the download is started with an
                                // intent that carries the same auto-play PendingIntent.
                                Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                startService(serviceIntent);
                            }
                        }
                        else
                        {
                            // When no PendingIntent could be made, a toast is shown and no
                            // download starts.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Download without playing
            case 12:
            {
                // Download only: the same eligibility rules, with no play intent.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // A bound cache service downloads directly; otherwise AUTOPLAY false is
                        // sent to the service by intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        else
                        {
                            // Start download service
                            Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Stop download
            case 13:
            {
                // Stopping a download needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Delete download
            case 19:
            {
                // Deleting works with or without a binding, by direct call or by a DELETE intent.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // Run deletion over the service
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Pause selected
            case 16:
            {
                // Only pause when item is in the current playlist and it is playing
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current index of the list the
                    // service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Stop selected
            case 17:
            {
                // Only stop when item is in the current playlist and it is playing
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Cancel selected
            case 18:
            {
                // Cancel rewinds the current row in the service and zeroes its cache progress. For
                // other rows only the cache progress is zeroed, and only when the cache service is
                // bound.
                boolean changed = false;

                // If the item is playing, cancel it
                if (audioService != null && playlist != null)
                {
                    // A current row is rewound through resetPosition, with auto-start off.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    // The rows are redrawn only when something was reset and an adapter exists.
                    if (changed == true)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                // Groups not listed here go to the base class.
                return super.onContextItemSelected(item);
        }
        // Every case that breaks instead of returning ends here, so the event counts as handled
        // even when nothing was done.
        return true;
    }

    /**
     * Saves the track info state, the refresh flags and the title so onCreate can rebuild the same
     * screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Call base class to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);

        // Track info task
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        // Data
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // The showing flag is always saved, so a recreated activity knows whether to show dialog 2
        // again.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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


        // Indicators
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved, so onCreate shows it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);


    }

    /**
     * Binds both services if not yet bound, registers the three receivers once, then refreshes the
     * controls from whatever service reference is already held.
     */
    @Override
    protected void onStart()
    {
        // Call base class
        super.onStart();

        // Checked stored preferences
        playerSource = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (audioServiceBound == false && audioServiceStarting == false)
        {
            // The starting flag is set before binding, so a second onStart cannot request another
            // bind while this one is pending.
            audioServiceStarting = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The intent carries the
            // START action and the player type extra.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service
        if (cacheBound == false)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create audio service receiver
        if (audioServiceReceiver == null)
        {
            // The receiver is registered only when none is held, and onStop sets it back to null,
            // so each start registers exactly one receiver.
            final IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");

            // The filter also lists the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // The local broadcast manager delivers in-process broadcasts, so only this app's
                // services can reach the receiver.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create ringtone receiver
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create playlist receiver
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist receiver listens for all five manager results, including save, which
            // has an empty handler.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the services connect. It only changes controls when a service reference is
        // already held.
        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters all receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        // Call base class
        super.onStop();

        // Save current playlist ONLY if it isn't busy expanding (or saving)
        if (playlistExpandable == true && Radio75616_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        // Stop the cache sync task
        if (cacheSyncTask != null)
        {
            // Cancelling with interruption lets the loop's isCancelled check end the sync early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbind from audio service
        if (audioServiceBound == true)
        {
            // Unbinds only when connected. Both flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Unbind from audio cache service
        if (cacheBound == true)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache reference is dropped so context menu actions fall back to service intents
            // until the binding returns.
            audioCacheService = null;
        }

        // Close audio service receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Close ringtone receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Close playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Close local instances
        trackTitleView = null;
        // Dropping these makes setTrackTitle and the Stopped broadcast look the views up again
        // later.
        seekBar = null;

        // Reset action bar
        stopRefreshSpinner();

    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged. The control colour is
     * always applied, and -1 there means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
    {
        // The controls bar background takes the toolbar colour.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Provides the audio_main layout as this activity's content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the context menu for a row. Each action is added with its group id and the row as
     * item id, which onContextItemSelected reads back. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        // Create menu
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Track info is offered only when the row has an item. Otherwise the header falls back
            // to a generic title.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone option also needs telephony, while notification and alarm options do
            // not.
            if (ringtoneAllowed == true && hasTelephony() == true)
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed == true)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed == true)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed == true)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * Called by the adapter when a row is tapped. Negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        // Skip invalid positions
        if (position < 0)
            return;

        // Event
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme. If that theme attribute is
     * missing, controlColor keeps its previous value. An alternate tint is then derived, and the
     * play, pause and stop icons and the title and time text are painted.
     */
    private void applyToolbarColors(int color)
    {
        // Get button color from toolbar theme when no color is given
        if (color == -1)
        {
            // A theme resource id of 0 means the attribute is not set.
            int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
                // The theme colour becomes the control colour.
                controlColor = color;
            }
        }


        // Non-default color
        else
        {
            // An explicit colour is used as given.
            controlColor = color;
        }

        // Alternate button color
        controlColorAlt = controlColor;
        // The alternate colour equals controlColor unless the toolbar theme provides a tint for
        // it.
        int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textTheme != 0)
        {
            controlColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, textTheme), controlColor);
        }

        // Set control colors
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's alpha shape and replaces its colour with the control colour.
        if (playBtn != null)
            playBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        // Both text views get the same colour as the icons.
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null)
            txtView.setTextColor(controlColor);
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null)
            txtView.setTextColor(controlColor);
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null)
            stopBtn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast and returns. Only
     * then does it hand the item to SetRingtoneService.
     */
    private void setAsRingtone(int itemId, int ringtoneType)
    {
        // Get presence of SD card
        final String state = Environment.getExternalStorageState();
        // Storage counts as present only in the MEDIA_MOUNTED state. Read-only or removed storage
        // shows a toast and stops.
        final boolean external = Environment.MEDIA_MOUNTED.equals(state);

        // Check state
        if (external == false)
        {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Check playlist
        if (playlist == null)
        {
            // Without a playlist there is no item to hand to the ringtone service.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // The row is checked with isValidIndex before the item is fetched.
        if (playlist.isValidIndex(itemId))
            item = playlist.getItem(itemId);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams cannot become ringtones. The toast names the requested type through
        // getSetTypeLabel.
        if (item.type.isLiveStream())
        {
            final String message = getString(R.string.unable_to_set_live_stream,
                    getSetTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without it.
        if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist folder and the ringtone type. It reports back
        // through SetRingtoneReceiver's actions.
        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // Setting the sound is done in the service started here.
        startService(ringtoneIntent);
    }

    /**
     * Looks up the time view once and caches it. If the view is absent, the text is dropped.
     */
    void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /** Saves the given title and displays it in the track title view. */
    void setTrackTitle(String title)
    {
        // Save text
        statusText = title;

        // Update view
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        // statusText was already stored above, so a title set while the view is missing still
        // survives onSaveInstanceState.
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** The Blinker instance that makes the current track position blink while paused. */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each call shows or hides the time view and then flips blinkVisible. Starting from false,
        // the first call hides the text and the next call shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible == true ?
                        View.VISIBLE : View.INVISIBLE));  // update blinking text view
                // The state flips only when the view exists, so blinking resumes in the same phase
                // once the view returns.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The blink state of the current track position view used for notifying the user that playback is paused. */
    private boolean blinkVisible = false;

    /** The display rotation when the activity was created. */
    private int lastRotation = -1;

    /** Plays the track item at the given index. */
    private void playTrackAt(int itemIndex)
    {
        // Update playlist
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        // Get track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The local current index is updated first. It stays updated even when the method returns
        // early below.
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(itemIndex);
        // Playback needs both the adapter's item at that row and a service reference; otherwise
        // nothing is started.
        if (item == null || audioService == null)
            return;

        // Show selected item as soon as the service starts
        audioService.setPlaylist(playlist);
        // The service gets this list, the player type and auto-start off before the play intent is
        // sent.
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        // The intent carries the row as TRACK_INDEX.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex);
        // Sending the intent with startService lets the service keep playing after this screen
        // unbinds.
        startService(intent);
        trackTitleView = null;  // force updating the title in UI

        // Bind audio service if needed
        if (audioServiceBound == false)
        {
            // If not bound, the same play intent is used to bind, and onServiceConnected later
            // refreshes the controls, so syncPlayerUi is skipped here.
            audioServiceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        // Otherwise, update controls
        syncPlayerUi();
    }

    /** Sets the shuffle mode to the given mode and displays the given toast. **/
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleText)
    {
        // Sync playlist instances with indicator mode
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        // The mode is written to both the local list and the service's list, which may be separate
        // instances.
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        // A service without a playlist is skipped.
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        // Save setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE in the shared preferences file that getShuffleMode
                // reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display toast
        if (shuffleText != null && shuffleText.length() > 0)
            showToast(shuffleText);
    }

    /** Sets the repeat mode to the given mode. **/
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText)
    {
        // Update service with new repeat mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Sync local playlist instance
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The repeat mode name is written to the same shared preferences file under
                // REPEAT_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display toast
        if (repeatText != null && repeatText.length() > 0)
            showToast(repeatText);
    }

    /** The result code of the write settings permission request. */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    // Analytics properties
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /**
     * Lowercases the type and adds a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventPrefix()
    {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /** Displays a dialog with the given message, using one handler for both buttons. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        // Display dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One handler serves both buttons and switches on which button was pressed. The separate
        // cancel listener covers back-press and outside taps.
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        // Cancelling the dialog this way triggers neither button.
        builder.setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Stores the request code and row, then asks the user to open the system write-settings page.
     * Declining or cancelling forgets the request; going to settings resumes it in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // Store state flags
        permissionRequestCode = requestCode;
        // Both fields must be set before the dialog shows, because onActivityResult reads them on
        // return.
        pendingItemIndex = itemId;

        // Build alert dialog box
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedOption)
                    {
                        switch (selectedOption)
                        {
                            // Go to settings
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the settings page for this app's package. The result comes
                                // back to onActivityResult under WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            // Dialog was dismissed so forget the request
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Any answer other than OK forgets the pending request.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dialog was dismissed so forget the request
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Writes the position to the seek bar and time text, then posts itself again one second later
     * while the service is playing. The chain stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service reference the chain ends without updating anything.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update seek bar and text
                    final int pos = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Recursively post runnable if still playing
                    if (audioService.isPlaying() == true)
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                {
                    // Update text only
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                        setCurrentTimeText(TimeFormatter.format(pos));
                    else
                        setCurrentTimeText("0:00");

                    // Recursively post runnable if still playing
                    if (audioService.isPlaying() == true)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    /** Checks whether the given cache file name refers to an existing file. */
    private boolean cacheFileExists(String fileName)
    {
        // Reads the field once into a local. Returns false for an unbound service or a null or
        // empty name; otherwise checks the file at the path the service resolves.
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI when
     * it can be shared, and wraps the result in the listening_to string. For example, title
     * "Song", album "Hits" and year "1999" give "Song (Hits, 1999)".
     */
    private String describeItem(AudioItem item)
    {
        // Build track description
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            // Without a title, only the URI is used, and an empty URI leaves the description
            // empty.
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The brackets are added only when at least one of album, artist or year is
                // present. The first present part opens the list and the others follow after
                // commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space.
                if (item.hasShareableUri() == true)
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                desc = title;
            }
            else
            {
                // Used when the item has no title.
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0)
                    desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }


    /**
     * Publishes the local playlist as the manager's current playlist, then sends the SAVE action
     * with the fixed file name.
     */
    private void savePlaylist()
    {
        // Tell the manager service to save the list
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.action.SAVE",
                null, this, Radio75616_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75616_playlist.json");
        // The list is published before the service starts, so the manager can read it when it
        // handles SAVE.
        Radio75616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Static wrapper that shows track info on the given activity instance.
     */
    static void showTrackInfo(Radio75616 radio, AudioItem item, LoadResult result)
    {
        radio.showTrackInfo(item, result);
    }

    /**
     * Static helper that resets the given instance's saved scroll position. It always returns 0.
     */
    static int resetTrackInfoScroll(Radio75616 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Static helper that forgets the given instance's pending track info item. It always returns
     * null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75616 radio)
    {
        radio.gettingTrackInfoItem = null;
        return null;
    }

    /**
     * Static helper that drops the given instance's task reference. It always returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio75616 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    /** Shows the track info dialog for the given item and stream metadata. */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // The task and item are cleared at once, but the dialogs change only when the posted
        // runnable runs on the UI thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);
                    // Compares by reference with LoadResult.empty(). Any other non-null result is
                    // treated as stream data.
                    if (result != null && result != LoadResult.empty())
                    {
                        // Lines are joined with the platform line separator.
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is added under the track title, separated by a
                        // blank line.
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getStreamTitle()) : item.title;
                        final StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online and 0 as offline, followed by the
                        // listener, peak, maximum and bitrate lines.
                        sb.append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only when it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Starts the service that expands the playlist. */
    private void expandPlaylist()
    {
        // Publishes a freshly built list with the same path and modes as onCreate, then sends
        // EXPAND with the four resource ids and a request to save afterwards. The result arrives
        // as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75616.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75616_PlaylistManager.class);
        // The expander uses the same path, modes and owner class as the non-expandable build in
        // onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75616/radio_playlist_401260_432666_75616";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager takes its starting list from this static slot.
        Radio75616_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75616_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75616_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75616_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75616_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75616_playlist.json");
        // The manager is asked to save the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent uses the application context, so the service does not keep this activity.
        startService(intent);

        // Update action bar
        updateRefreshAction();
    }

    /**
     * When the list is expandable, the banner is refreshed and the manager's stored status picks
     * the action: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        // Call base class
        super.onRestart();

        // Update the playlist, if expandable
        if (playlistExpandable == true)
        {
            // Ads refresh only on the expandable path.
            AdManager.refresh();

            // Manager state determines how to refresh the UI
            PlaylistStatus status = Radio75616_PlaylistManager.readStatus(this);
            // The status is read from storage through the manager.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Marks retention during a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that the instance is being retained
        retainingInstance = true;

        // Return value to base class
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Acts only when the service plays this list. It sets the title if the view is not cached,
     * writes the position, restarts the progress updater while playing, and sets the play and
     * pause buttons.
     */
    private void syncPlayerUi()
    {
        // Update players
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Update indicators
            if (audioService.hasTrack())
            {
                // Update track title
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Update time view
                int pos = audioService.getPosition();
                // Defaults to 0:00 when the position is -1.
                String posStr = "0:00";
                if (pos != -1)
                    posStr = TimeFormatter.format(pos);
                setCurrentTimeText(posStr);
                // The chain is restarted only while playing and when the time view exists.
                if (audioService.isPlaying() == true && currentTimeView != null)
                {
                    // Pending runs are removed first, so repeated syncs keep a single one-second
                    // chain.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // A service without a track shows 0:00.
                setCurrentTimeText("0:00");
            }

            // Update buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Updates the state of the play/pause buttons. */
    private void updatePlayPauseButtons(boolean wantPlay)
    {
        // Only show pause if this player is playing the playlist
        if (wantPlay == true && isPlayingThisPlaylist() == true)
            wantPlay = true;
        else
            wantPlay = false;


        // Play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // By this point wantPlay is true only if requested and the service plays this list. Play
        // and pause are shown exclusively: one VISIBLE, the other GONE.
        if (playButton != null)
        {
            if (wantPlay == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }


        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (wantPlay == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Gets the shuffle mode kept in the preferences, which defaults to sequential. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // A missing key defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            // Falls back to SEQUENTIAL when neither the playlist nor the service supplies a mode.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Gets preferences used to store shuffle and repeat states. */
    private SharedPreferences getPrefs()
    {
        // The file read and written by the shuffle and repeat mode methods.
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Processes the "set as ringtone" context menu option.
     * @param requestCode The code identifying this request for future handling after the result is sent back.
     * @param itemIndex The position in the list of the track selected to be set as a ringtone. */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {
        // Store state flags
        permissionRequestCode = requestCode;
        // Stored so the rationale dialog and the permission result can find the row again.
        pendingItemIndex = itemIndex;

        // Check for permission and request it if it is not available
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Give a reasonable explanation for needing a permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
            {
                // When Android says an explanation is needed, a confirmation dialog comes first.
                // OK requests the permission, and cancel forgets the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedOption)
                            {
                                switch (selectedOption)
                                {
                                    // Request the permission
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the stored code, so the result maps back to the
                                        // same ringtone type.
                                        ActivityCompat.requestPermissions(Radio75616.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    // Dialog was dismissed so forget the request
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dialog was dismissed so forget the request
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // The method returns while the dialog is up; the result arrives in
                // onRequestPermissionsResult.
                return;
            }

            // Properly request the permission otherwise
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // Without a rationale the permission is requested at once, and the result arrives in
            // onRequestPermissionsResult under the same code.
            return;
        }

        // Go with the result
        switch (requestCode)
        {
            case 1:
                // The permission is already held, so the sound is set right away.
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached only on the granted path, and forgets the finished request.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** Refreshes the list according to the current playlist and handles a pending auto-play. */
    private void refreshAdapter()
    {
        // Populate list
        if (recyclerView == null)
            return;
        // Creates the adapter the first time, with this activity as both listeners and the radio
        // row layout. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, Radio75616.this, Radio75616.this, playlist, R.layout.audio_list_row_radio75616);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll list to the last position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row stored by saveListPosition, or row 0 if none is stored.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Notify audio service if need be
        if (playlist != null && audioService != null)
        {
            // Requested auto-play track
            if (autoPlayTrack >= 0)
            {
                // Update player if it's idle or paused on another playlist
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. For example, a service paused on this same list keeps its state and the
                // request is dropped.
                if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false))
                    playTrackAt(autoPlayTrack);
                // The request is consumed whether or not playback started.
                autoPlayTrack = -1;
            }

            // Pending play from the top
            else if (pendingAutoPlay == true)
            {
                // Update player if it's idle or paused on another playlist
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // The same rule for a pending play from row 0.
                if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false))
                    playTrackAt(0);
            }


            // Cleared only when both the playlist and the service exist; otherwise it stays
            // pending for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    /** Hands the given playlist to the audio service, taking over its current track when the service plays the same list. */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            // A service with no list simply receives the new list below.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // Playlist's static setup runs before the playlists are compared.
                Playlist.ensureInitialized();
                // The service's list is compared with the old local list. If it differs, the
                // handover continues only when it matches the new list, and the service's current
                // track is then carried over.
                if (!audioPlaylist.matches(playlist))
                {
                    // The service is playing some other list, so it is left untouched.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // Update the current track index when the path matches
                    int trackIx = audioPlaylist.getCurrentIndex();
                    // The index is searched for only when the service's own index is -1 or no
                    // longer points at its current item.
                    if (trackIx == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIx), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // The new list is searched by item first, then by URI. For example, a
                            // current item at index 5 in the old list that sits at index 7 in the
                            // new list makes 7 current.
                            trackIx = newPlaylist.indexOf(item);
                            if (trackIx == -1)
                                trackIx = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            trackIx = -1;
                    }
                    // An index that is not found (-1) is not applied.
                    if (newPlaylist.isValidIndex(trackIx))
                        newPlaylist.setCurrentIndex(trackIx);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that gets here ends with the service holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Displays a toast message, reusing a single Toast instance. */
    private void showToast(String message)
    {
        // Skip empty messages
        if (message == null || message.length() == 0)
            return;

        // Initialize Toast instance if need be
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Guards against Toast.makeText returning nothing.
        if (toast == null)
            return;

        // Display message
        toast.setText(message);
        toast.show();
    }

    /** Gets the string describing the ringtone type.
     * @param ringtoneType The type of ringtone.
     * @return A string describing the given type. */
    private String getSetTypeLabel(int ringtoneType)
    {
        int resId;
        // Maps each RingtoneManager type to its label string.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws. The callers in this class pass only the three types
                // above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        // Returns the label in the current locale.
        return getString(resId);
    }
}
