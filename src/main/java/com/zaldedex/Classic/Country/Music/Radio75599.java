/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback by binding to
 * AudioService and sending it action intents, while AudioCacheService tracks downloaded copies of
 * each item. onCreate builds the playlist from resource arrays, or asks Radio75599_PlaylistManager
 * to load a saved JSON copy when the list is expandable. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it. Broadcasts from the audio service
 * update the title, elapsed time, seek bar and play/pause buttons. Broadcasts from the playlist
 * manager replace the playlist and push it into the service. Context and options menus offer track
 * info dialogs, sharing, setting a track as a system sound after permission checks, and cache
 * download actions, all sharing the playlist, audioService and pending-request fields.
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

public class Radio75599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean flagEnabled = true;

  /**
   * Background colour for the player controls, taken from the toolbar swatch in
   * onToolbarSwatchReady; -1 from the swatch leaves the old value.
   */
  private int toolbarColor;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
   * can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // Start Audio Data
  int accentColor = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state and compared with the no_track string by the receivers to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Refreshed from PodcastPreferences on every onStart, because the preference may have changed
   * while the activity was stopped.
   */
  private PlayerType playerSource = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused, so each new message replaces the text of the same
   * toast instead of making a new one.
   */
  private Toast toast = null;

  /**
   * Tint for the player icons and text; applyToolbarTheme recomputes both colours from the theme
   * or from the swatch text colour.
   */
  private int playerColor = 0xDFFFFFFF;
  private int toolbarTextColor = 0xDFFFFFFF;

  /**
   * Local broadcast channel used by the three receivers; it is obtained in onCreate, which must
   * run before onStart registers them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver field is non-null only while that receiver is registered. onStart creates and
   * registers it when null, and onStop unregisters and nulls it, so repeated starts never register
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * serviceBound becomes true only once the connection callback runs. serviceStarting is set as
   * soon as a bind is requested, so onStart does not issue a second bind while the first is
   * pending. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Null until audioConnection reports the binding and again after onDestroy, so every use below
   * checks it first.
   */
  private AudioService audioService;
  /**
   * Links this activity's playlist with the service once the bind completes, then plays any track
   * waiting for the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // The code that follows allows for a null result here and guards each use of audioService.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Brings the title, time and buttons in line with what the service is already doing; a
      // paused track also restarts the blinking time display.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTimer != null) blinkTimer.start();
      }

      // When the expandable playlist is still loading, playlist is null and nothing is synced
      // here; PLAYLIST_LOADED or PLAYLIST_EXPANDED does that later.
      if (playlist != null && audioService != null)
      {
        Playlist svcPlaylist = audioService.getPlaylist();
        // If there isn't a playlist yet, then the UI wasn't started by the user (could be
        // resuming after OS kill, restarting in background to load another song, etc...)
        if (svcPlaylist == null || svcPlaylist.size() == 0)
        {
          // Initialize the service:
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(svcPlaylist))
        {
          // Adopts the service's own Playlist object, so index and state changes made by the
          // service are seen by the adapter without copying.
          playlist = svcPlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          // Update the UI with the latest from the service:
          PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
          if (a != null) a.setPlaylist(svcPlaylist);
        }

        // If a track index was given, then play it now
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference is kept until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Set from bindService's return value in onStart and set again on connection; onStop uses it to
   * decide whether to unbind.
   */
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Once bound, selects and merges the cache files, then starts a sync of the list's cache states.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      audioCacheBound = true;

      // Set current default cache file, and merge old file on to it if necessary
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Radio75599_cache.dat");

      // Bring the list's cache states in line with the files and the player
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Radio75599.this;
      cacheSyncTask.execute();
    }

    @Override public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheBound = false;
      // Drops any waiting cache listener along with the binding.
      pendingLoader = null;
    }
  };

  /**
   * The list shown on screen. It is replaced by the playlist-manager broadcasts and may be the
   * very object the service holds after onServiceConnected.
   */
  private Playlist playlist;
  /**
   * These flags gate both the context menu entries and the handling in onContextItemSelected. With
   * these values the menu offers track info and share only.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * When true, track 0 is played once both the service and the playlist are ready. onCreate sets
   * it false.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
   * recreation for a configuration change.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // End Audio Data

  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Contents of the track info dialog (id 2). They are filled by showTrackInfo or
   * TrackInfoCallback and saved in the instance state, so the dialog can be rebuilt after
   * recreation.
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
   * Non-null while track info for this item is being fetched behind the progress dialog (id 3). It
   * is parcelled into the saved state so onPrepareDialog can restart the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Compared with a stream URI by differsFromLastBad; volatile makes a write from one thread
   * visible to the others.
   */
  volatile String lastBadHtml;
  /**
   * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;

  private CacheListener pendingLoader;

  private CacheSyncTask cacheSyncTask;                                // Task that syncs cache file to items

  /**
   * These views are looked up lazily on first use. onStop nulls seekBar and trackTitleView, so
   * they are found again after the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * True when the track arrays describe a list that the playlist manager expands and saves to a
   * file; it decides between loading and building the list directly.
   */
  private boolean playlistExpandable;
  /**
   * refreshSpinning records a busy-indicator request made before the options menu existed, and
   * onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item stays in
   * the menu.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  /**
   * Track index to play once the service and playlist are ready; -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * Each tick flips the elapsed-time view between visible and invisible, so the time blinks while
   * paused. Callers stop it and then force the view visible, so it never stays hidden.
   */
  private Blinker blinkTimer = new Blinker(new Runnable()
  {
    @Override public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });
  private boolean timeBlinkOn = false;                                // on/off state for blink timer

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, so posted
   * runnables run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int screenRotation = -1;                                    // Current display rotation

  // Runnable to periodically update progress bar status
  private Runnable progressUpdater = new Runnable()
  {
    @Override public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }

          // If still playing, then repost handler to update again in 1 second
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            setCurrentTime(TimeFormatter.format(progress));
          }
          else
          {
            setCurrentTime("0:00");
          }

          // If still playing, then repost handler to update again in 1 second
          if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Inflates the player controls, sets up the list, restores dialog and title state from the
   * bundle, and either starts a playlist load or builds the playlist directly.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio75599_activity_title);

    // Swaps the music_controls stub for radio_controls. NO_ID keeps the inflated layout's own id;
    // if nothing was inflated, the stub is hidden.
    ViewStub ctrl = (ViewStub)findViewById(R.id.music_controls);
    if (ctrl != null)
    {
      ctrl.setLayoutResource(R.layout.radio_controls);
      ctrl.setInflatedId(View.NO_ID);

      View c = ctrl.inflate();
      if (c == null) ctrl.setVisibility(View.GONE);
    }

    // The buttons live in the inflated controls, so these lookups must come after ctrl.inflate().
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // The layout must contain R.id.recycler, because later code calls recyclerView without a null
    // check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Improve scrolling performance, since all items have the same size:
    recyclerView.setHasFixedSize(true);

    // Create a new layout manager with vertical orientation:
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
      accentColor = AppUtils.getAccentColor(this);
    }

    // True when the saved state had the info dialog open or a fetch pending. The saved playlist is
    // then loaded with a max age of 0; otherwise 24*60*60*1000 = 86,400,000 ms, one day, is the
    // limit.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      // Keys here must match those written in onSaveInstanceState, including the spelling of
      // LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) gettingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the restored title back on screen before the service reconnects.
      if (statusText != null) setTrackTitle(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // If a track index is given, then use it
    Intent i = getIntent();
    // The AutoPlayTrack extra is read only on a fresh launch; on recreation autoPlayTrack stays
    // -1, so a rotation does not replay the track.
    if (i != null && savedInstanceState == null)
    {
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // If the playlist manager is already loading or expanding, no new request is started; the
    // receivers registered in onStart take its broadcast.
    if (!Radio75599_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio75599_track_types, R.array.Radio75599_track_files);
        if (playlistExpandable)
        {
          needRefreshAction = true;

          // Load saved playlist file, if available. Ignore its age when track info is being shown.
          loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
        }
        else
        {
          // Blend the CSV with any saved data, auto-expand mode.
          Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
          builder.path = "Radio75599/radio_playlist_401260_432666_75599";
          // Notice the track files, titles, descriptions, and types arrays:
          builder = builder.fromResources(this,
            R.array.Radio75599_track_files,
            R.array.Radio75599_track_titles,
            R.array.Radio75599_track_descriptions,
            R.array.Radio75599_track_types);
          builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
          builder.shuffleMode = getShuffleMode();
          builder.repeatMode = Playlist.RepeatMode.OFF;
          builder.ownerClassName = getClass().getName();
          playlist = builder.build();
          refreshTrackList();
        }
    }
    else
    {
      // On recreation the restored playlistExpandable and needRefreshAction are kept; they are
      // only recomputed on a fresh launch.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75599_track_types, R.array.Radio75599_track_files);
      // If an expand task is running on another activity, then also show the busy icon:
      if (Radio75599_PlaylistManager.isExpanding(this)) updateRefreshAction();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get initial display rotation and track it
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      screenRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to take the player colour from the toolbar theme, until a swatch
    // arrives.
    applyToolbarTheme(-1);
  }

  /**
   * Turns AudioService broadcasts into screen updates, but only while the service holds this
   * activity's playlist; events for any other playlist are dropped by the first test.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if            (!isPlaylistPlaying())                                                                                                    return;
      else if       ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
      {
        // The extra must hold a PlaybackState name, since Enum.valueOf throws on null or on a name
        // that matches no constant.
        String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
        intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

        switch(AudioService.PlaybackState.valueOf(state))
        {
          // A new track is starting, so the pause button is shown, blinking stops and the time and
          // seek bar reset to zero.
          case Preparing:
          if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;

          case Playing:
            // Update visual items in case track changed while paused - e.g. play button
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null)
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Shows the play button and starts the blinking time display until the next Preparing,
          // Playing or Stopped state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;

          // seekBar is looked up again because onStop nulls it. The title is blanked unless it
          // already shows the no_track text.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);

            if (blinkTimer != null && currentTimeView != null)
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            break;

          default:
            break;
        }

        // Refresh adapter to show new status
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      }
      else if  ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The seek position arrives as an int extra defaulting to 0 and is shown on the seek bar
          // when present and always on the time text.
          int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if  ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text        = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

        // An empty or missing text becomes the no_track string. While the service is stopped and
        // the title shows anything else, the new text is replaced by an empty string.
        if (text == null || text.length() == 0) text = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
          && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // Just ignore while stopped
          text = "";
        }

        setTrackTitle(text);
      }
      else if  ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if  ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
      {
        // A broadcast error message replaces the title; a missing message leaves the title as it
        // was.
        String msg = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
        if (msg != null) setTrackTitle(msg);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if      ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Receives the playlist manager's results. A loaded or expanded list replaces the current one
   * and is handed to the service; a failed load falls back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before playlist is replaced, so it compares the service's list with the old one.
        // The service takes the new list only if it had none or was playing the old one.
        boolean changeTrack = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the playlist from the manager
        Playlist p = Radio75599_PlaylistManager.getLastPlaylist();
        if (p != null)
        {
          // The repeat mode is always OFF, and shuffle comes from getShuffleMode(), so loaded
          // files cannot bring back a saved mode.
          // Apply any changes from the UI to the newly loaded playlist:
          p.repeatMode = repeatMode;
          p.shuffleMode = shuffleMode;
          // The track index may have changed if new files were added to the CSV, so
          // point it back at the song the service is playing.
          syncServicePlaylist(p);
          playlist = p;

          refreshTrackList();
          // Hands the merged list back to the manager, so the saved JSON keeps the new modes and
          // index.
          savePlaylistFile();

          if (changeTrack)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Brings the controls in line with the new list; a paused track restarts the blink.
          refreshPlaybackUi();
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved file was young enough or none exists, so the list is rebuilt from the resource
        // arrays.
        startPlaylistExpand();
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED. Here playlist is replaced before syncServicePlaylist,
        // so its match test sees the new list, and no save is started because the expand request
        // asked the manager to save.
        boolean changeTrack = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the playlist from the manager
        Playlist p = Radio75599_PlaylistManager.getLastPlaylist();
        if (p != null)
        {
          playlist = p;
          // Apply any changes from the UI to the newly loaded playlist:
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshTrackList();

          if (changeTrack)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The busy icon stops whether or not a playlist came back.
        hideRefreshAction();
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra must name a PlaylistStatus, or valueOf throws. Only ERROR_EXPANDING
        // changes the screen, by stopping the refresh spinner.
        String errorCode = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
        if (errorCode != null)
        {
          switch (PlaylistStatus.valueOf(errorCode))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Expand failed; revert to normal refresh action
              hideRefreshAction();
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
    @Override public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Starts setting track index as a system sound of the given type once storage write permission
   * is held. Example: type 2 and index 5 with the permission granted calls applySound(5,
   * TYPE_NOTIFICATION) and resets the pending pair to -1. Without permission the pair is kept and
   * type is the request code, which onRequestPermissionsResult maps back to a sound type.
   */
  private void setAsSound(int type, int index)
  {
    pendingRequestCode = type;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale dialog is shown first only when the system reports one is due; otherwise the
      // request goes out directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The listener runs later, so it reads the pending code rather than the captured
                  // type.
                  ActivityCompat.requestPermissions(Radio75599.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;

                default:
                  // The negative button shares this listener, so any non-positive choice drops the
                  // pending request.
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  // Cancel
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override public void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);

      }
    }
    else
    {
      // Types other than 1 to 3 apply nothing but still clear the pending state.
      switch (type)
      {
        case 1 : applySound(index, RingtoneManager.TYPE_RINGTONE);                         break;
        case 2 : applySound(index, RingtoneManager.TYPE_NOTIFICATION);                     break;
        case 3 : applySound(index, RingtoneManager.TYPE_ALARM);                            break;
      }

      // Consumed. Reset pending state.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * On Android 6 and later, writing a system sound needs the write-settings grant, which the user
   * gives in a settings screen. This keeps the pending pair and opens that screen after
   * confirmation; onActivityResult with code 50 resumes the work.
   */
  private void requestWriteSettings(int type, int index)
  {
    pendingRequestCode = type;
    pendingTrackIndex = index;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              // Ask the user for the write settings permission; result arrives in onActivityResult
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              // Opens the write-settings page for this app's own package.
              intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
              startActivityForResult(intent, 50);
              break;

            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override public void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
   * that the item is not a live stream, and that a ringtone has a phone. It then hands the item,
   * the playlist folder and the type to SetRingtoneService; each failure shows a long toast and
   * stops.
   */
  private void applySound(int index, int type)
  {
    String state = Environment.getExternalStorageState();

    // If media isn't mounted or is read only, abort
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      // Generate status message
      String message = getString(
        R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem item = null;
      if (playlist.isValidIndex(index)) item = playlist.getItem(index);
      if (item != null)
      {
        // If item is HTTP stream, then abort
        if (item.type.isLiveStream())
        {
          // Generate status message
          String message = getString(
            R.string.unable_to_set_live_stream,
            getSoundTypeName(type));

          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }

        // Ringtones can't be set on devices without a phone
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
          // Generate status message
          String message = getString(
            R.string.unable_to_set_ringtone_on_wifi);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }

        // Initiate file copy and ringtone settings update
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else
      {
        // Generate status message
        String message = getString(
          R.string.error_could_not_get_selected_item);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Generate status message
      String message = getString(
        R.string.error_no_playlist);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Builds the long-press menu for one row. Each entry's item id is the row position, which
   * onContextItemSelected reads back as the index, and the group id picks the action: 6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share.
   */
  @Override public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // An id of -1 is not a row position, so the base class handles it.
    if (index == -1) return super.onContextItemSelected(item);

    int group = item.getGroupId();
    if (group == 6)
    {
      // Show track info for the selected item
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(index);
        if (selected != null)
        {
          selected.type.isLiveStream();
          // pendingItem is set before showDialog(3), because onPrepareDialog(3) reads it to choose
          // and start the fetch.
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }

    switch (group)
    {
      case 1:
        if (ringtoneAllowed)
        {
          // With write-settings already granted the sound is set directly; otherwise
          // requestWriteSettings asks first and onActivityResult resumes.
          if (canWriteSettings()) setAsSound(1, index);
          else requestWriteSettings(1, index);
          return true;
        }
        break;

      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings()) setAsSound(2, index);
          else requestWriteSettings(2, index);
          return true;
        }
        break;

      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings()) setAsSound(3, index);
          else requestWriteSettings(3, index);
          return true;
        }
        break;

      case 4:
        if (shareAllowed)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(index);
            if (selected != null)
            {
              // The share text is built by describeNowPlaying, with the app-name message as the
              // fallback.
              String msg = describeNowPlaying(selected);
              String message = msg.length() == 0 ? getString(
                R.string.listening_to, AppUtils.getAppName(this, accentColor)) : msg;

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (sendIntent != null)
          {
            startActivity(sendIntent);
            return true;
          }
        }
        break;

      // Download, then play: a PLAY intent for this track is wrapped in a PendingIntent that the
      // cache service fires when the download ends. A nested PendingIntent lets the service reload
      // the saved playlist. Separate RequestCodes.next() values keep the two PendingIntents from
      // being treated as one.
      case 11:
        // Download, then play when finished
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(index);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
          {
            int requestCode = RequestCodes.next();
            Playlist list = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            if (list != null) playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", list.id);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75599_PlaylistManager.getPackagePrefix());
            if (title != null && !title.isEmpty()) playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);

            Intent loadIntent = Radio75599_PlaylistManager.createLoadIntent(this, "Radio75599_playlist.json");
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null)
            {
              // When the cache service is bound it is called directly; otherwise the same request
              // is sent as a DOWNLOAD intent that starts the service.
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
              }
              else
              {
                Intent download = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selected.uri);
                download.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                download.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(download);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;

      // Queues a download with no autoplay, again through the bound service when available and a
      // DOWNLOAD intent otherwise.
      case 12:
        // Download only
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(index);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(selected.uri);
              return true;
            }
            Intent download = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            download.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selected.uri);
            download.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
            startService(download);
            return true;
          }
        }
        break;

      // Cancelling a download needs the bound cache service; without it the request falls through
      // unhandled.
      case 13:
        // Cancel download
        if (playlist != null && audioCacheService != null)
        {
          AudioItem selected = playlist.getItem(index);
          if (selected != null)
          {
            audioCacheService.cancelDownload(selected.uri);
            return true;
          }
        }
        break;

      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and Stop act only on the service's current track of this same playlist, so a menu on
      // any other row does nothing.
      case 16:
        // Pause
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;

      case 17:
        // Stop
        if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;

      // Restarting the service's current track rewinds the player and clears its saved cache
      // progress. For any other row only the cache progress is reset to 0. The list is redrawn so
      // the row's progress changes.
      case 18:
        // Start from the beginning
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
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
        break;

      // Deletes the cached copy through the bound service, or sends a DELETE intent when it is not
      // bound.
      case 19:
        // Delete the downloaded file
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(index);
          if (selected != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(selected.uri);
              return true;
            }
            Intent delete = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            delete.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selected.uri);
            startService(delete);
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    // Every listed group ends here and reports the item as handled, even when its conditions
    // failed; only unknown groups reach the base class.
    return true;
  }

  /**
   * Routes the player control buttons; view ids not matched here are ignored.
   */
  @Override public void onClick(View v)
  {
    if (v == null) return;
    switch (v.getId())
    {
      case R.id.play:
        if (audioService != null)
          {
            // Play makes this activity's playlist the service's playlist and starts its current
            // index, 0 when there is no playlist.
            audioService.setPlaylist(playlist);
              audioService.playerType = 3;

              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
              startService(intent);

              getEventName();
              getActivityTitleForAnalytics();
          }
      break;

      case R.id.pause:
        if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
          }
      break;

      case R.id.stop:
        if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
          }
      break;

      // When the service holds this playlist it moves to the previous track; otherwise only the
      // local index moves and the list redraws, with no playback started.
      case R.id.prev:
          // Do we have a service? Then we can handle the control here:
          if (isPlaylistPlaying())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
              startService(intent);
          }
          // Otherwise, just move the playlist's track index
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      break;

      case R.id.next:
        // Same as above - try to control using service if available.
          if (isPlaylistPlaying())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
              startService(intent);
          }
          else if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      break;

      // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; any other stored mode
      // becomes SEQUENTIAL.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        switch (shuffleMode)
              {
                case SEQUENTIAL:
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  break;

                case SHUFFLE:
                default:
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  break;
              }
      break;

      case R.id.indicator_repeat:
        // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
              }
      break;
    }
  }

  @Override public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio75599_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Asks the shared checker whether a parent screen can be reached under the "material" key.
   */
  @Override protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Class names of possible parent screens come from the activity_000_classes resource array.
   */
  @Override public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Reloads the banner into the same content layout used in onCreate.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Code 50 comes back from the write-settings screen. If the grant is now held and a request is
   * pending, setAsSound continues, which may still ask for storage permission; otherwise the
   * pending pair is dropped. The base class sees every result.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      // See if the user has given manage write settings permission.
      case 50 :
        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          {
            setAsSound(pendingRequestCode, pendingTrackIndex);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override protected void onPause()
  {
    super.onPause();

    // Each pause stores the list scroll position, player state and current track.
    savePlaylistPosition();
    configChanging = false;
  }

  @Override protected void onResume()
  {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance()
  {
    // The system calls this only when the activity is being recreated for a configuration change,
    // so the flag marks that case until the next onPause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override protected void onDestroy()
  {
    // Cancelling the fetch keeps its callback from acting on this destroyed activity.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * For expandable lists, reads the manager's stored status on return: EXPANDED re-runs the
   * expansion, SAVED reloads the file if under a day old, and any other status leaves the list
   * alone.
   */
  @Override protected void onRestart()
  {
    super.onRestart();
    // Are we coming back from the setting screen? Then refresh the playlist
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio75599_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFile(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override protected void onUserLeaveHint()
  {
  }

  /**
   * Codes 1 to 3 are the sound types setAsSound used as request codes, and the index comes from
   * pendingTrackIndex. An empty result array, as on a cancelled request, counts as denial, and the
   * pending pair is cleared after any result.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
    String[] permissions, int[] grantResults)
  {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Managed dialogs: 2 shows track info, 3 is the progress dialog while info is fetched. They are
   * built once and cached until removeDialog drops them.
   */
  @Override protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2 :
        // Inflated without a parent and kept in a field, because onPrepareDialog and
        // onSaveInstanceState both need it after the dialog is built.
        trackInfoView = LayoutInflater.from(this)
          .inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override public void onClick(android.content.DialogInterface dialog, int which)
            {
              // Just dismiss (OK) click.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();

      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          // Cancelling the progress dialog stops the running fetch and forgets the item, so no
          // info dialog appears later. The dialog is removed only when a task existed.
          @Override public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return progress;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog. For 2 it fills the info view from the trackInfo fields; for 3 it
   * starts the fetch that suits pendingItem.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2 :
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          // An empty or missing title shows the track_has_no_title string instead.
          if (titleView != null) titleView.setText(
            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
            getString(R.string.track_has_no_title));

          // Each section (heading, divider line, text) is shown only when its string is non-empty
          // and hidden with GONE otherwise, so empty sections take no space.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Scroll position has to be set after the text is assigned, deferred to after
              // the view updates with the new text. Without this code, the text will be
              // scrolled to the top.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // Example: a saved scroll of 240 is applied after layout; set directly, the new text
              // would reset it to the top.
              if (scrollView != null) scrollView.post(new Runnable()
              {
                @Override public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
          else
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      case 3 :
        if (pendingItem != null)
        {
          AudioItem item = pendingItem;
          // Live streams are queried with StreamInfoTask unless their URI equals lastBadHtml, in
          // which case only the plain title and description are shown.
          if (item.type.isLiveStream())
          {
            if (differsFromLastBad(item.uri))
            {
              pendingItem = item;
              AudioLoadCallback callback = new AudioLoadCallback(this, item);

              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{ item.uri });
            }
            else
            {
              showTrackInfo(item, LoadResult.empty());
            }
          }
          else
          {
            pendingItem = item;
            TrackInfoCallback callback = new TrackInfoCallback(this, item);

            // Asset info is read from an asset file descriptor whose path is the URI under the
            // playlist folder, for example folder music and URI song.mp3 give music/song.mp3.
            if (item.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              infoTask = assetInfoTask;

              try
              {
                String path = item.uri;
                // If a subfolder is defined, then add it to the path
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                {
                  path = folder + "/" + path;
                }

                assetInfoTask.execute(new android.content.res.AssetFileDescriptor[]{ getAssets().openFd(path) });
              }
              catch (IOException eio)
              {
                // asset not found
                eio.printStackTrace();
                // An asset that cannot be opened clears the fetch state and shows the plain info
                // through ShowTrackInfoTask.
                infoTask = null;
                pendingItem = null;

                if (handler != null) handler.post(new ShowTrackInfoTask(this, item));
              }
            }
            else
            {
              // Any other non-stream item is fetched remotely by URI.
              RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
              infoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{ item.uri });
            }
          }
        }
        else
        {
          // Nothing to do?
          if (handler != null) handler.post(new TrackInfoErrorTask(this));
        }

        break;
    }
  }

  /**
   * False for a null URI or one equal to lastBadHtml, so such streams skip the network fetch.
   */
  private boolean differsFromLastBad(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Key names must match those read back in onCreate. The scroll offset is read from the live
   * dialog only while it is showing; otherwise no offset is saved and onCreate defaults it to 0.
   */
  @Override public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keeps share pinned in the toolbar with its icon when shareVisible is set, and removes it
   * otherwise. The refresh item is kept only when needRefreshAction holds; its reference is
   * stored, and a spin requested before the menu existed is started now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible)
    {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null)
        {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) updateRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * changedUI decides whether the base class also sees the selection. The shuffle items leave it
   * false, and the repeat items pass to the base class when there is no playlist.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean changedUI = false;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        changedUI = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        changedUI = false;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        changedUI = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          changedUI = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          changedUI = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          changedUI = true;
        }
        break;

      case R.id.share:
        String msg = "";

        // The share text comes first from the service's now-playing text plus the shareable URI of
        // its current item, then from the playlist's current item, and last from the app-name
        // message.
        if (audioService != null && audioService.hasTrack())
        {
          // Use service to get the data
          String listenStatus = audioService.getNowPlayingText();
          if (listenStatus != null && listenStatus.length() > 0
            && !listenStatus.equals(getString(R.string.no_track)))
          {
            msg = getString(R.string.listening_to, listenStatus);
          }

          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.hasShareableUri())
          {
            // Append URL if available:
            if (msg.length() > 0) msg += " ";
            msg += current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Use description to get the data
          msg = describeNowPlaying(playlist.getCurrentItem());
        }

        String message = msg.length() == 0 ? getString(
          R.string.listening_to, AppUtils.getAppName(this, accentColor)) : msg;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);

        changedUI = true;
        break;

      case R.id.refresh:
        // Stores the scroll position before rebuilding, so refreshTrackList can scroll back once
        // the expanded list arrives.
        savePlaylistPosition();
        startPlaylistExpand();

        getEventName();
        getActivityTitleForAnalytics();
        changedUI = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        changedUI = true;
        break;
    }

    if (!changedUI)
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override public void onItemClick(int i)
  {
    // Negative positions are not rows and are ignored.
    if (i < 0) return;

    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Binds to the audio service with a START intent (BIND_AUTO_CREATE creates it if needed), binds
   * the cache service, and registers the three receivers. refreshPlaybackUi does nothing until the
   * audio service reference exists.
   */
  @Override protected void onStart()
  {
    super.onStart();
    // Get current player type which may have just been updated
    playerSource = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting)
    {
      serviceStarting = true;
      // Start up the service and bind to it.
      Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service; its connection starts the cache sync.
    if (!audioCacheBound)
    {
      // A true result means the bind was accepted, which later lets onStop unbind it.
      audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Create an instance of the receiver if necessary
    if (audioServiceReceiver == null)
    {
      IntentFilter state = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
      state.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
      state.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
      state.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
      state.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
      // Broadcasts must carry the default category to match these filters.
      state.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, state);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter state = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
      state.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
      state.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, state);
    }
    if (playlistReceiver == null)
    {
      IntentFilter state = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_LOADED");
      state.addAction("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      state.addAction("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_SAVED");
      state.addAction("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      state.addAction("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.broadcast.ERROR");
      state.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, state);
    }

    refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds both services, and unregisters the receivers. The title view and seek bar are
   * nulled so they are looked up again after restart.
   */
  @Override protected void onStop()
  {
    super.onStop();
    // Save playlist if a custom file is not being used
    if (playlistExpandable && !Radio75599_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the service.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if (audioCacheBound)
    {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheService = null;
    }

    // Destroy the receivers
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override protected void onToolbarSwatchReady(int color, int textColor)
  {
    // A colour of -1 means the swatch gave none, and the controls keep their current background.
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(textColor);
  }

  /**
   * textColor -1 takes the player colour from the toolbar theme's text colour; any other value is
   * used as is. toolbarTextColor is the theme's tint of that colour. SRC_IN recolours each icon's
   * opaque pixels with playerColor.
   */
  private void applyToolbarTheme(int textColor)
  {
    // Re-assign colors; -1 means take the color from the toolbar theme
    if (textColor == -1)
    {
      int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (colorId != 0) playerColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorId));
    }
    else playerColor = textColor;

    toolbarTextColor = playerColor;
    int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (colorId != 0) toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorId), playerColor);

    ImageView img = (ImageView)findViewById(R.id.play);
    if (img != null) img.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView)findViewById(R.id.pause);
    if (img != null) img.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);

    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) text.setTextColor(playerColor);

    text = (TextView)findViewById(R.id.time_current);
    if (text != null) text.setTextColor(playerColor);

    img = (ImageView)findViewById(R.id.stop);
    if (img != null) img.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds "title (album, artist, year) link" and leaves out any empty parts. When there is
   * no title, the URI is used instead, with nothing appended. The result is always wrapped in the
   * listening_to string, so it is never empty.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String msg = "";
    if (item != null) 
    {
      if (item.title == null || item.title.length() <= 0)
      {
        if (item.uri != null && item.uri.length() > 0)
        {
          msg = item.uri;
        }
      }
      else 
      {
        msg = item.title;
        String album = item.album;
        String artist = item.artist;
        String shoutcast = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
        // Empty parts are left out with their commas. Example: title T, album A, no artist and
        // year Y give "T (A, Y)", then a space and the URI if it is shareable. The shoutcast
        // variable holds the item's year.
        if (hasAlbum || hasArtist || hasShoutcast)
        {
          msg += " (";
          if (hasAlbum)
          {
            msg += album;
            if (hasArtist)
            {
              msg += ", " + artist;
              if (hasShoutcast)
              {
                msg += ", " + shoutcast;
              }
            }
            else if (hasShoutcast)
            {
              msg += ", " + shoutcast;
            }
          }
          else if (hasArtist)
          {
            msg += artist;
            if (hasShoutcast)
            {
              msg += ", " + shoutcast;
            }
          }
          else if (hasShoutcast)
          {
            msg += shoutcast;
          }
          msg += ")";
        }

        if (item.hasShareableUri()) 
        {
          if (msg.length() > 0) msg += " ";
          msg += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, msg);
  }

  /**
   * True when the service holds this same playlist, whether or not audio is currently playing.
   */
  private boolean isPlaylistPlaying()
  {
    return audioService != null && playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below Android 6 no grant is needed, so the check always passes there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules ringtones
    // out.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean hasCachedFile(String fileName)
  {
    // Read once into a local, so the null check and the path lookup use the same reference while
    // the sync task calls this from its background thread.
    AudioCacheService service = audioCacheService;
    return service != null && fileName != null && fileName.length() > 0
      && new File(service.getItemPath(fileName)).exists();
  }

  /**
   * Stores the text even when the view is not found, so the saved state still has it.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  /**
   * Acts only when the service holds this playlist. The title is rewritten only after its view
   * reference was cleared by onStop or playTrack. removeCallbacks before postDelayed keeps a
   * single progress chain running.
   */
  private void refreshPlaybackUi()
  {
    if (audioService != null && isPlaylistPlaying())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Keep the time display updating while playing
        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Sets the playlist index, then takes the item from the adapter, so the adapter must already
   * exist for playback to start. The PLAY intent starts the track; if the service is not yet
   * bound, the same intent is used to bind, and the UI refreshes on connection.
   */
  private void playTrack(int index)
  {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = a == null ? null : (AudioItem)a.getItem(index);
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);

      startService(intent);

      // Cleared so the next refreshPlaybackUi writes the new track's title.
      trackTitleView = null;

      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean play = playing && isPlaylistPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (play) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (play) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private void savePlaylistFile()
  {
    Intent service = new Intent("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.action.SAVE", null, this, Radio75599_PlaylistManager.class);
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75599_playlist.json");

    // Hand the current playlist to the manager for saving
    Radio75599_PlaylistManager.setLastPlaylist(playlist);

    startService(service);
  }

  /**
   * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or, when no file is new
   * enough, PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAge)
  {
    Intent service = new Intent("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.action.LOAD", null, this, Radio75599_PlaylistManager.class);
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75599_playlist.json");
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(service);
  }

  /**
   * Seeds the manager with an unexpanded list built from the same path and modes as onCreate, then
   * passes the four resource array ids. The manager saves after expanding and answers with
   * PLAYLIST_EXPANDED or ERROR; the busy icon runs until then.
   */
  private void startPlaylistExpand()
  {
    Intent service = new Intent("com.zaldedex.Classic.Country.Music.Radio75599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75599_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio75599/radio_playlist_401260_432666_75599";

    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio75599_PlaylistManager.setLastPlaylist(expander.build());
    // Notice the track files, titles, descriptions, and types arrays:
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75599_track_files);
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75599_track_titles);
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75599_track_descriptions);
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75599_track_types);

    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75599_playlist.json");
    service.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(service);

    // Show busy indicator
    updateRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this activity as all three listeners, or gives the
   * existing adapter the new list. It then scrolls to the saved listIndex and plays any waiting
   * track.
   */
  private void refreshTrackList()
  {
    if (recyclerView == null) return;

    // Initialize the adapter and activate item click events.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75599));
    }
    else
    {
      PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
      if (a != null) a.setPlaylist(playlist);
    }
    // Restore scroll position if possible
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }

    // If a track is waiting to be auto-played, then start it now
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean changeTrack = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so a track is started when the service is stopped, or when it
        // is paused on another playlist. A service paused on this same playlist keeps its track,
        // and the request is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !changeTrack) playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean changeTrack = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !changeTrack) playTrack(0);
      }
      else return;
      autoPlayPending = false;
    }
  }

  /**
   * When the service's list differs from the playlist field but is the same list as the argument,
   * this finds the service's current item in the argument, first by item and then by URI, and
   * moves its index there. Example: the playing item was index 4 and sits at 6 in list, so list
   * moves to 6. Player state is copied whenever the service has a list, and the service then takes
   * list.
   */
  private void syncServicePlaylist(Playlist list)
  {
    if (audioService != null && list != null)
    {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!svcPlaylist.matches(playlist))
        {
          // A service playing an unrelated list is left alone and does not receive this list.
          if (!svcPlaylist.isSameAs(list)) return;

          int selectedTrack = svcPlaylist.getCurrentIndex();
          if (selectedTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(selectedTrack), audioService.getCurrentItem()))
          {
            // (Can't trust the index, it may need adjustment)
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              selectedTrack = list.indexOf(item);
              // If not found by item, then try to find by URL
              if (selectedTrack == -1) selectedTrack = list.indexOfUri(item.uri);
            }
            else selectedTrack = -1;
          }

          if (list.isValidIndex(selectedTrack)) list.setCurrentIndex(selectedTrack);
        }
        list.playerState = audioService.getState();
      }
      audioService.setPlaylist(list);
      audioService.playerType = 3;
    }
  }

  /**
   * Applies the mode to both the local and the service playlist and stores its name under
   * PLAYLIST_MODE, which getShuffleMode reads back. commit writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) playlist.shuffleMode = mode;

    // Update service playlist, if active
    Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
    if (svcList != null) svcList.shuffleMode = mode;

    // Persist shuffle mode:
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Sets the mode on the service and the local list and stores it under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;

    // Persist repeat mode:
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  private SharedPreferences getAppPreferences()
  {
    // One preference file holds the shuffle and repeat modes; the list scroll data goes to the
    // activity's own preferences instead.
    return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // The mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is kept.
    Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
      Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (result == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      result = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return result;
  }

  private void savePlaylistPosition()
  {
    // Save playlist position
    if (layoutManager == null) return;
    // NO_POSITION (-1) is stored as 0, so refreshTrackList always gets a valid scroll index.
    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (first == RecyclerView.NO_POSITION) first = 0;

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();

      if (edit != null)
      {
        edit.putInt("listIndex", first);
        if (playlist != null)
        {
          edit.putString("playerState", playlist.playerState.name());
          edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
      }
    }
  }

  /**
   * Static helpers used by the nested callback classes to update this activity's fields; each
   * setter returns the value it stored.
   */
  static void showTrackInfo(Radio75599 radio, AudioItem item, LoadResult info)
  {
    radio.showTrackInfo(item, info);
  }

  static int resetTrackInfoScroll(Radio75599 radio)
  {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingTrackInfoItem(Radio75599 radio)
  {
    radio.pendingItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Radio75599 radio)
  {
    radio.infoTask = null;
    return null;
  }

  /**
   * Runs on the handler, so it is safe to call from a task callback. A result of LoadResult.empty()
   * shows only the item's title and description.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult info)
  {
    // The fetch state is cleared at once on the calling thread, before the dialog work posted to
    // the handler runs.
    infoTask = null;
    pendingItem = null;
    if (handler != null) handler.post(new Runnable()
    {
      @Override public void run()
      {
        removeDialog(3);
        // The test is by reference, so only the object LoadResult.empty() returns takes the plain
        // path.
        if (info != null && info != LoadResult.empty())
        {
          String eol = System.getProperty("line.separator");
          // Example: title Station and stream title Song give Station, two line separators, then
          // Song; an empty stream title leaves just Station.
          trackInfoTitle = info.getStreamTitle().length() > 0 ?
            item.title + eol + eol + info.getStreamTitle() : item.title;
          // A non-zero status shows the online line; the listener counts and bitrate follow, one
          // per line.
          trackInfoShoutcast = getString(info.status != 0 ?
            R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(2);

        differsFromLastBad(item.uri);
      }
    });
  }

  /**
   * Both buttons share onClick, which tells them apart by which; back or a touch outside goes to
   * onCancel.
   */
  private void showConfirmDialog(String msg,
    DialogInterface.OnClickListener onClick,
    DialogInterface.OnCancelListener onCancel)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(msg)
      .setPositiveButton(android.R.string.ok, onClick)
      .setNegativeButton(android.R.string.cancel, onClick)
      .setOnCancelListener(onCancel)
      .create()
      .show();
  }

  private void showToast(String msg)
  {
    // Null or empty messages are ignored.
    if (msg != null && msg.length() > 0)
    {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void updateRefreshAction()
  {
    // If the menu item isn't available yet, start the busy indicator once it is
    refreshSpinning = refreshMenuItem == null;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void hideRefreshAction()
  {
    // Spin icon off
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  // Task that checks items for sync with the cache store.
  final class CacheSyncTask extends AsyncTask
  {
    Radio75599 owner;

    @Override protected final Object doInBackground(Object[] params)
    {
      // Values are read once through owner, so the loop uses the same playlist and services even
      // if the activity changes its fields meanwhile.
      Playlist playlist = owner.playlist;
      final AudioCacheService cache = owner.audioCacheService;
      final AudioService service = owner.audioService;
      boolean updated = false;
      if (playlist != null && cache != null)
      {
        boolean canDownloadOnThisType = NetworkState.isDownloadAllowed();

        // Check for files that have been externally deleted or finished downloading
        if (service != null)
        {
          boolean changeTrack = playlist.isSameAs(service.getPlaylist());
          // When the service holds another list, changeTrack is false, so no item takes the
          // mirrored state and any PLAYING or STREAMING entry is marked STOPPED.
          AudioItem playItem = changeTrack ? service.getCurrentItem() : AudioItem.empty();
          boolean isPlaying;

          int count = playlist.size();
          // The loop checks isCancelled on every item, so onStop's cancel ends it early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String path = item.uri;
              isPlaying = item.isSameAs(playItem);

              if (cache.hasItem(path))
              {
                CacheItem cacheItem = cache.getItem(path);
                // A cached entry whose file is gone loses its cached flag. A DOWNLOADED entry that
                // was not yet flagged is flagged when the file exists, or reset to NONE when it
                // does not.
                if (cacheItem.cached)
                {
                  // Item is cached; check on existence
                  boolean downloaded = owner.hasCachedFile(cacheItem.fileName);
                  if (!downloaded)
                  {
                    cache.setItemFlag(path, false);
                    updated = true;
                  }
                }
                // Else item is marked as downloaded but has not been checked - check on existence
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean downloaded = owner.hasCachedFile(cacheItem.fileName);

                  if (downloaded)
                  {
                    cache.setItemFlag(path, true);
                  }
                  else
                  {
                    // No file present - reset download status in cache
                    cache.setItemStatus(path, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }

                // Check for queued (but not yet downloading) items
                CacheItem.CacheState state = cacheItem.state;

                // A queued entry is downloaded only when the network allows it and the item is a
                // downloadable non-stream. The else-if means a queued entry is never marked
                // stopped in the same pass.
                if (canDownloadOnThisType && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream()) cache.download(item.uri);
                }
                // Items no longer playing are marked as stopped
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!changeTrack || !isPlaying))
                {
                  cache.setItemStatus(path, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }

              // Mirror the current item's playback state:
              if (changeTrack && isPlaying)
              {
                if (service.isPlaying())
                {
                  cache.setItemStatus(path,
                    service.isStreaming() ?
                      CacheItem.CacheState.STREAMING :
                      CacheItem.CacheState.PLAYING);
                  updated = true;
                }
                else if (service.isPaused())
                {
                  cache.setItemStatus(path, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run; queue and play states are left
          // unchanged.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String path = item.uri;

              if (cache.hasItem(path))
              {
                CacheItem cacheItem = cache.getItem(path);
                if (cacheItem.cached)
                {
                  // Item is cached; check on existence
                  boolean downloaded = owner.hasCachedFile(cacheItem.fileName);
                  if (!downloaded)
                  {
                    cache.setItemFlag(path, false);
                    updated = true;
                  }
                }
                // Else item is marked as downloaded but has not been checked - check on existence
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean downloaded = owner.hasCachedFile(cacheItem.fileName);

                  if (downloaded)
                  {
                    cache.setItemFlag(path, true);
                  }
                  else
                  {
                    // No file present - reset download status in cache
                    cache.setItemStatus(path, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService cacheService = owner.audioCacheService;
      }

      return Boolean.valueOf(updated);
    }

    @Override protected final void onCancelled()
    {
    }

    @Override protected final void onPostExecute(Object result)
    {
      Boolean updated = (Boolean)result;
      // A cancelled task or an unchanged cache leaves the list as drawn.
      if (!isCancelled() && updated && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

	/**
	 * Receives the result of an asset or remote info fetch. It closes the progress dialog and
	 * fills the info fields from the TrackInfo, or blanks artist, album and year when it is null;
	 * the shoutcast text is always blank. It resets the scroll, clears the task reference and
	 * shows dialog 2.
	 */
	static final class TrackInfoCallback implements com.zaldedex.Classic.Country.Music.TrackInfoCallback {

		final Radio75599 radio;
		final AudioItem item;

		TrackInfoCallback(final Radio75599 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {

			radio.removeDialog        (3);
			Radio75599.clearPendingTrackInfoItem        (radio);

			radio.trackInfoTitle      = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist     = trackInfo.artist;
				radio.trackInfoAlbum      = trackInfo.album;
				radio.trackInfoYear       = trackInfo.year;
			}
			else {
				radio.trackInfoArtist     = "";
				radio.trackInfoAlbum      = "";
				radio.trackInfoYear       = "";
			}
			radio.trackInfoShoutcast  = "";
			radio.trackInfoDescription= item.description;

			Radio75599.resetTrackInfoScroll(radio);

			radio.showingTrackInfo    = true;

			Radio75599.clearTrackInfoTask(radio);

			radio.showDialog(2);
		}
	}
}
