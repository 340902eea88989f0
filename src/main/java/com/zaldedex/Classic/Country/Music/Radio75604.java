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

/**
 * Serves as click listener for the control buttons and as both the item-click and the context-menu
 * listener of the PlaylistAdapter that refreshPlaylistView builds with this activity in both
 * listener slots. Context-menu entries carry the action in their group id and the track position
 * in their item id.
 */
public class Radio75604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private LocalBroadcastManager localBroadcastManager;
   private Playlist playlist;
   /**
    * Refreshed from PodcastPreferences on each onStart; the intents and audioService.playerType
    * assignments in this class pass the literal 3, not this field.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private CacheListener cacheListener;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private Toast toast = null;
   /**
    * Tint for the play, pause and stop icons and colour for the title and time text;
    * applyToolbarTheme replaces the initial value once the toolbar theme attribute resolves, and
    * textColorAlt starts as a copy of it.
    */
   private int textColor = -536870913;
   private int textColorAlt = -536870913;
   private View trackInfoView;

   /**
    * serviceBinding is raised before bindService so a second onStart or playTrack does not bind
    * again while the connection is pending; serviceBound turns true only in onServiceConnected,
    * and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
    * and onCreate uses it, together with a restored pending fetch, to load the playlist with a
    * zero max age instead of one day.
    */
   boolean showingTrackInfo;
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean canShare = true;
   private boolean showShareAction = true;
   private boolean timeBlinkOn = false;

   /**
    * A live-stream uri equal to this value is treated by isNewHtml as not new, so opening its info
    * shows an empty result without starting StreamInfoTask; the value travels through the Bundle
    * under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * The item whose info dialog 3 is fetching. It is parcelled into the Bundle so a recreated
    * activity knows a fetch was running, and it is cleared when the result is shown, when the
    * progress dialog is cancelled and in onDestroy.
    */
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Text the track-info dialog shows, written by setTrackInfo and saved and restored with the
    * instance state so the dialog can be refilled after recreation; a null or empty value hides
    * that section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   /**
    * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
    * reapplied by a post in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
    */
   int trackInfoScrollY;
   String trackInfoDescription;

   /**
    * Created with the no-argument constructor while the activity is built, so it posts to the main
    * thread's looper; showTrackInfo and the failure paths in onPrepareDialog use it to run dialog
    * work on the UI thread.
    */
   private final Handler handler = new Handler();

   private static boolean initialFlag = true;
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable is its only
    * user here.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private int toolbarColor;

   /**
    * layoutManager gives savePlaybackState the first fully visible row and lets
    * refreshPlaylistView scroll back to it.
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * playlistExpandable comes from Playlist.isExpandable over the track type and file arrays and
    * selects the manager-driven path; needRefreshAction keeps the refresh menu item;
    * startProgressWhenReady remembers a request to show refresh progress made before
    * refreshMenuItem existed, which onCreateOptionsMenu then honours.
    */
   private boolean playlistExpandable;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;

   private SetRingtoneReceiver setRingtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set only while cacheServiceConnection is connected and nulled in onStop; the context menu
    * cases fall back to sending intents to AudioCacheService when it is null.
    */
   private AudioCacheService audioCacheService;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private boolean cacheBound;
   /**
    * Ringtone request in flight across the write-settings screen or the permission dialog: the
    * type is 1, 2 or 3 and also serves as the permission request code, while -1 in either field
    * means nothing is pending.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;
   private AudioService audioService;
   /**
    * autoPlayTrackIndex holds the AutoPlayTrack extra from a fresh launch, -1 for none; whichever
    * of onServiceConnected and refreshPlaylistView first has both the playlist and the service
    * consumes it and resets it to -1. autoPlayPending, when set, starts track 0 the same way.
    */
   private boolean autoPlayPending;
   /**
    * Accent colour index from AppUtils.getAccentColor, also passed to AppUtils.getAppName when
    * share text falls back to the app name.
    */
   int themeColorIndex = -1;
   private int autoPlayTrackIndex = -1;
   private int displayRotation = -1;
   /**
    * Last text handed to setTrackTitle, saved in the Bundle so the title line is refilled on
    * recreation; the Stopped handling compares it with the no_track string before blanking the
    * title.
    */
   private String statusText;
   private CacheSyncTask cacheSyncTask;
   private boolean retainingInstance;

   /**
    * When AudioService binds, this takes the service from the binder, refreshes the controls, then
    * reconciles the two playlists and fires any pending autoplay, in that order.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         // serviceReference.get() may give null, which is why each later use of audioService in
         // this callback is guarded.
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         updatePlaybackUi();
         // A service already paused on this list gets the blinking time display at once, matching
         // what a Paused broadcast would do.
         if (audioService != null && Radio75604.this.isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (timeBlinker != null) {
                  timeBlinker.start();
               }
            }
         }
         if (playlist != null && audioService != null) {
            // Three cases: the service has no tracks, so it takes this list; it holds the same
            // list, so the activity adopts the service's instance and points the adapter at it,
            // keeping the current index and state that playback uses; or it holds another list,
            // which is left alone.
            Playlist serviceListPlaylist = audioService.getPlaylist();
            if (serviceListPlaylist == null || serviceListPlaylist.size() == 0) {
               Radio75604.this.audioService.setPlaylist(Radio75604.this.playlist);
               Radio75604.this.audioService.playerType = 3;
               audioService.setAutoStart(false);
            } else if (Radio75604.this.playlist.isSameAs(serviceListPlaylist)) {
               Radio75604.this.playlist = serviceListPlaylist;
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (listAdapter != null) {
                  listAdapter.setPlaylist(serviceListPlaylist);
               }
            }
            // Autoplay needs both list and service, so it fires here when the service connects
            // after the list was built; a specific index wins over autoPlayPending, which starts
            // track 0.
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending != false) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;
         // The shared audio_cache.dat is selected before this activity's own cache file is merged,
         // and CacheSyncTask starts only after both calls.
         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeCacheFile("Radio75604_cache.dat");
         // Brings the list's cache states in line with the files and the player.
         cacheSyncTask = new CacheSyncTask();
         // The task reaches playlist, audioCacheService and audioService through this field from
         // its worker thread; onStop cancels it and drops the reference.
         cacheSyncTask.activity = Radio75604.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Losing the cache service also drops cacheListener.
         cacheListener = null;
      }
   };

   /**
    * Each run flips the elapsed-time view between visible and invisible and records the new phase
    * in timeBlinkOn. It is started when playback pauses, and every place that stops it also forces
    * the view back to VISIBLE so the time is not left hidden.
    */
   private Blinker timeBlinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
            timeBlinkOn = !timeBlinkOn;
         }
      }
   });

   /**
    * Self-scheduling progress loop: it reads the service position, shows it, and posts itself
    * again one second later only while isPlaying is true, so the loop ends by itself once playback
    * stops or the service reference is gone. updatePlaybackUi starts it after removing any pending
    * copy, keeping a single loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }
         // Without a seek bar, for instance after onStop has nulled it, only the time text is
         // updated and the repost goes through currentTimeView.
         if (seekBar == null) {
            int position = audioService.getPosition();
            if (position != -1) {
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            return;
         }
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
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio75604_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         // The control bar layout replaces the stub; with View.NO_ID as inflated id the inflated
         // root keeps the id its own layout gives it.
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Each button is looked up only while its field is still null, and only play, pause and stop
      // are given this activity as click listener here.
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
      if (themeColorIndex == -1) {
         themeColorIndex = AppUtils.getAccentColor(this);
      }
      boolean restoringTrackInfo;
      // A pending fetch counts as showing track info, so restoringTrackInfo is true when either
      // the dialog was up or dialog 3 was fetching.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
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
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      // Autoplay is read only on a fresh start, so recreating the activity does not start the
      // track again; autoPlayPending is cleared in every case.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // While the manager is busy loading or expanding, no new request is sent and the outcome
      // comes back through PlaylistManagerReceiver. Flags are recomputed only on a fresh start,
      // since a restore already brought them from the Bundle, and refresh progress is shown if an
      // expansion is running.
      boolean isLoadingOrExpanding = Radio75604_PlaylistManager.isLoadingOrExpanding(this);
      if (!isLoadingOrExpanding) {
         this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio75604_track_types,
            R.array.Radio75604_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Expandable lists load Radio75604_playlist.json through the manager with a max age of
            // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, or 0 when track info is showing or being
            // restored.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // Fixed lists are built in place from the file, title, description and type arrays and
            // shown at once, with shuffle taken from the saved preference and repeat off.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Radio75604/radio_playlist_401260_432666_75604";
            Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
               R.array.Radio75604_track_files,
               R.array.Radio75604_track_titles,
               R.array.Radio75604_track_descriptions,
               R.array.Radio75604_track_types);
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = getPlaylistMode();
            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
            Radio75604.this.refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio75604_track_types,
               R.array.Radio75604_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio75604_PlaylistManager.isExpanding(this)) {
            updateRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, linearLayout);
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
      applyToolbarTheme(-1);
   }

   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         //Start the service
         serviceBinding = true;
         Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         // Unlike the audio service, cacheBound takes bindService's return value straight away, so
         // an accepted bind request counts as bound before the connection arrives, and onStop
         // unbinds on that basis.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
            Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when its field is null; onStop unregisters
      // and nulls all three, so start and stop stay paired and no receiver is registered twice.
      if (audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Radio75604.PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }
      // onStop leaves audioService set, so on a restart this can refresh the controls from the
      // previous reference before the new connection is made.
      updatePlaybackUi();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Every pause writes the first visible row, the player state and the current index to the
      // activity preferences.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on each stop unless the manager reports it is already saving
      // or expanding.
      if (playlistExpandable && !Radio75604_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // The sync task reads activity fields on a worker thread, so it is cancelled before the
      // services it reads are unbound.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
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
      // The cached views are dropped so setTrackTitle and updatePlaybackUi look them up again;
      // hideRefreshAction also clears any pending progress request.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onDestroy() {
      // A running info fetch is cancelled and its item dropped before the activity goes away.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change retain; onPause sets it back to false.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // Managed dialogs: 2 shows collected track info and 3 is the progress dialog shown while it
      // is fetched; onPrepareDialog fills or starts them each time they are shown.
      switch (id) {
         // track info
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         // getting track info
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     // removeDialog discards the cached progress dialog, so the next showDialog(3)
                     // builds it again with this listener.
                     removeDialog(3);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs before every show of a managed dialog: for 2 it copies the trackInfo fields into the
      // view, and for 3 it starts the fetch whose result later replaces the progress dialog with
      // dialog 2.
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  // An empty or missing title falls back to track_has_no_title. The five sections
                  // below follow one rule: heading, divider line and text are shown when the value
                  // is non-empty, and all three are hidden otherwise.
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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

                     // restore the saved scroll position once the view is laid out
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
            // The fetch starts here rather than in onContextItemSelected, and the task depends on
            // the item: live streams use StreamInfoTask unless isNewHtml rejects the uri, in which
            // case an empty LoadResult is shown at once; assets use AssetInfoTask; anything else
            // uses RemoteTrackInfoTask on the uri.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String html = item.uri;
                  if (isNewHtml(html)) {
                     pendingTrackInfoItem = item;
                     Radio75604TrackInfoResultListener loadListener = new Radio75604TrackInfoResultListener(this, item);
                     StreamInfoTask streamInfoTask = new StreamInfoTask(loadListener);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{html});
                  } else {
                     showTrackInfo(item, LoadResult.empty());
                  }
               } else {
                  pendingTrackInfoItem = item;
                  Radio75604ShowTrackInfoCallback loadListener = new Radio75604ShowTrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                     trackInfoTask = assetInfoTask;
                     try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when it is set, so
                        // folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                        // leaves the uri as the path.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                           path = playlist.folder+"/"+item.uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                     } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts
                        // Radio75604ShowBlankTrackInfoRunnable for the item instead of running a
                        // task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (Radio75604.this.handler != null) {
                           Radio75604.this.handler.post(new Radio75604ShowBlankTrackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(loadListener);
                     trackInfoTask = remoteTrackInfoTask;
                     remoteTrackInfoTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With no pending item, Radio75604TrackInfoErrorRunnable is posted instead of any
               // fetch.
               if (handler != null) {
                  handler.post(new Radio75604TrackInfoErrorRunnable(this));
               }
            }
            break;
      }
   }

   /**
    * Static entry points used by the separate listener and runnable classes to call back into this
    * instance; each clear helper also returns the value it stored.
    */
   static void showTrackInfo(Radio75604 radio, AudioItem item, LoadResult result) {
      radio.showTrackInfo(item, result);
   }

   static int resetTrackInfoScroll(Radio75604 radio) {
      radio.trackInfoScrollY = 0;
      return 0;
   }

   static AudioItem clearPendingTrackInfoItem(Radio75604 radio) {
      radio.pendingTrackInfoItem = null;
      return null;
   }

   static TrackInfoTask clearTrackInfoTask(Radio75604 radio) {
      radio.trackInfoTask = null;
      return null;
   }

   private void showTrackInfo(final AudioItem item, final LoadResult result) {
      // The task and item are cleared at once on the caller's thread, while the dialog swap waits
      // for the main thread: dialog 3 is removed before dialog 2 is shown with its scroll reset to
      // the top.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               setTrackInfo(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   private void setTrackInfo(AudioItem item, LoadResult result) {
      String shoutcast;
      // LoadResult.empty() is compared by reference, so only that instance counts as having no
      // data.
      if (result != null && result != LoadResult.empty()) {
         String cr = System.getProperty("line.separator");
         // With a stream title the dialog title becomes item title, blank line, stream title: item
         // Station and stream title Song give Station, two line separators, Song. Without one it
         // is the item title alone.
         trackInfoTitle = result.getStreamTitle().length() > 0 ?
            item.title+cr+cr+result.getStreamTitle() :
            item.title;
         // The stream block has five lines: online or offline, chosen by status being non-zero,
         // then current and unique listeners, peak, maximum and bitrate, each formatted by its
         // string resource.
         shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
            cr + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
            cr + getString(R.string.metadata_peak_listeners, result.peakListeners) +
            cr + getString(R.string.metadata_max_listeners, result.maxListeners) +
            cr + getString(R.string.metadata_bitrate, result.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // Artist, album and year are always emptied here, so dialog 2 hides those three sections for
      // info set this way.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is pinned as an action with its icon; when showShareAction is false it is
      // removed instead.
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
      // The refresh item stays only for lists that can be refreshed; refreshMenuItem is kept for
      // updateRefreshAction and hideRefreshAction, and a progress request made before the menu
      // existed is applied now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            updateRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.ShuffleMode mode;
      Playlist.RepeatMode repeat;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
               .show();
            handled = true;
            break;

         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);

            break;

         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat choices need a list and mark the item handled only then; the shuffle choices
            // above call setPlaylistMode with no message, so no toast appears for them.
            if (playlist != null) {
               repeat = Playlist.RepeatMode.OFF;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeat, null);
               handled = true;
            }
            break;

         case R.id.stop:
            // Stopping goes through startService with the service's stop action rather than a
            // direct call.
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         case R.id.share:
            handled = true;
            // Share text prefers what the service is playing: the now-playing text, ignored if it
            // equals no_track, wrapped in listening_to, plus the current item's uri when
            // shareable, so Song with uri u gives the listening_to text, a space and u. Otherwise
            // the list's current item is described by getListeningToText, and if nothing results
            // the app name is used.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  listeningTo = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.hasShareableUri()) {
                  if (listeningTo.length() > 0) {
                     listeningTo += " ";
                  }
                  listeningTo += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               listeningTo = getListeningToText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
               listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            break;

         case R.id.refresh:
            // Scroll position and current track are written before the expansion replaces the
            // list.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
      }
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands this activity's list to the service and asks it to play the list's
               // current index, which is 0 only when there is no list; a list with no current
               // track passes its -1 through.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
               startService(playIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service holds this list, prev and next go to the service; otherwise only
            // the list's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the saved preference,
            // not from the list's own field.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For manager-driven lists a restart re-syncs with the manager's last result: EXPANDED
      // reruns the expansion, SAVED reloads the file with a one-day max age, and other states send
      // nothing.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio75604_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public final void onCreateContextMenu(final ContextMenu menu, int position) {
      // Entries use the group id for the action and the track position as item id, so
      // onContextItemSelected can act without the adapter; the ringtone entry also needs a phone,
      // and the others follow their can* flags.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (canSetRingtone && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      // An item id of -1 carries no track position and goes to the superclass.
      if (index == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      switch (groupId) {
         // set as ringtone
         case 1:
            // Ringtone, notification and alarm follow one path: without write-settings access the
            // user is sent to the system screen first, and requestRingtonePermission then handles
            // storage permission; the group number is passed on as the ringtone type.
            if (canSetRingtone) {
               if (canWriteSettings()) {
                  requestRingtonePermission(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
               return true;
            }
            break;

         // set as notification sound
         case 2:
            if (canSetNotificationSound) {
               if (canWriteSettings()) {
                  requestRingtonePermission(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
               return true;
            }
            break;

         // set as alarm sound
         case 3:
            if (canSetAlarmSound) {
               if (canWriteSettings()) {
                  requestRingtonePermission(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
               return true;
            }
            break;

         // share
         case 4:
            // An item whose text comes out empty still gets the app-name fallback; a missing item
            // or list only shows a toast and falls through.
            if (canShare) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String text = getListeningToText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorIndex));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
                  return true;
               }
            }
            break;

         // track info
         case 6: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  pendingTrackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }

         // download and play
         case 11: {
            // Download and play: a PLAY intent for AudioService carries the track index, playlist
            // id, manager action prefix, title and a PendingIntent that reloads
            // Radio75604_playlist.json; wrapped as a PendingIntent, it is handed to the cache
            // download as its autoplay intent. The two RequestCodes.next() calls give the two
            // PendingIntents distinct request codes.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;
                  Intent addIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                  addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                  addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio75604_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                  }
                  Intent loadPlaylistIntent = Radio75604_PlaylistManager.createLoadIntent(
                     this, "Radio75604_playlist.json");
                  addIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, addIntent, 0);
                  if (pendingIntent != null) {
                     // With the cache service bound the download starts by direct call; otherwise
                     // an intent with the same uri, the autoplay flag and the autoplay intent
                     // starts AudioCacheService.
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                  return true;
               }
            }
            break;
         }

         // download
         case 12: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               // Live streams and items that are not downloadable are skipped and fall through.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
                  return true;
               }
            }
            break;
         }

         // cancel download
         case 13: {
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;
         }

         // play
         case 14:
         case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         // pause
         case 16: {
            Playlist listPlaylist = this.playlist;
            // Pause and stop act only on the row the service is currently on within this same
            // list; any other row falls through without doing anything.
            if (audioService != null && listPlaylist != null
               && listPlaylist.isSameAs(audioService.getPlaylist()) && listPlaylist.isCurrentIndex(index)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return true;
            }
            break;
         }

         // stop
         case 17: {
            Playlist listPlaylist = this.playlist;
            if (audioService != null && listPlaylist != null
               && listPlaylist.isSameAs(audioService.getPlaylist()) && listPlaylist.isCurrentIndex(index)) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return true;
            }
            break;
         }

         // reset
         case 18: {
            boolean updateList = false;
            Playlist listPlaylist = this.playlist;
            if (audioService != null && listPlaylist != null) {
               // Reset rewinds the service only for its current track of this list; saved progress
               // is zeroed in the cache for any track while the cache service is bound, and rows
               // are redrawn when something changed.
               if (listPlaylist.isSameAs(audioService.getPlaylist()) && listPlaylist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.resetPosition();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(listPlaylist.getItemUri(index), 0);
                  }
                  updateList = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(listPlaylist.getItemUri(index), 0);
                  updateList = true;
               }
               if (updateList) {
                  RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         }

         // delete from cache
         case 19: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteItem(audioItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
                  return true;
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }
      // Cases that break without acting still report the selection as consumed.
      return true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is stored only while a fetch is running, and the scroll offset is read
      // live from the dialog only while it is showing; otherwise no offset is written.
      if (pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // returning from the write settings screen
      if (requestCode == 50) {
         // If access was granted the saved request goes on to the storage permission step;
         // otherwise the pending request is dropped.
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
               requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
            }
         } else {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      // The request code is the ringtone type 1, 2 or 3 passed to requestPermissions and maps to
      // the matching RingtoneManager type; an empty result array, as when the request is
      // interrupted, counts as denied.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Pending state is cleared whatever the outcome, including for request codes not handled
      // here.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // cache events need no handling here
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service holds this activity's list, so another list's
         // playback does not drive these controls.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
            // Preparing resets the time and shows pause; Playing refreshes everything, which
            // restarts the progress loop; Paused starts the blinking time; Stopped resets seek bar
            // and time and blanks the title unless it already reads no_track.
            switch (AudioService.PlaybackState.valueOf(stateStr)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }
                  break;

               case Stopped:
                  if (seekBar == null) {
                     // seekBar may have been nulled by onStop, so it is looked up again here.
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }
            // Rows are redrawn after every state change so they can reflect the new state.
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The seek position extra, 0 when absent, moves the seek bar if present and updates
               // the time text either way.
               int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
               int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track; while the service is stopped, any other text becomes an
            // empty title unless the current title is no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
            // Error messages replace the track title line; a missing message changes nothing.
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // Both OK and Cancel report to the same listener, which tells them apart by its which
      // argument; backing out of the dialog goes to cancelListener instead.
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      android.support.v7.app.AlertDialog okcancel = builder
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create();
      okcancel.show();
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

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // needPlaylist is decided before playlist is replaced, so it compares the service with
            // the old list: true when the service has no list or holds the old one.
            boolean needPlaylist = audioService != null &&
               (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio75604_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               // The loaded list gets repeat off and the saved shuffle mode, is synced into the
               // service, shown, and written back through savePlaylist.
               loadedPlaylist.repeatMode = repeatMode;
               loadedPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(loadedPlaylist);
               playlist = loadedPlaylist;
               refreshPlaylistView();
               savePlaylist();
               if (needPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlaybackUi();
               if (audioService != null && Radio75604.this.isPlayingCurrentPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (timeBlinker != null) {
                        timeBlinker.start();
                     }
                  }
               }
            }
         } else if ("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt by expanding the resource arrays.
            expandPlaylist();
         } else if ("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expansion is handled like a load, except that nothing is saved here, since
            // expandPlaylist asked the manager to save after expanding, and the refresh progress
            // is hidden even when no list came back.
            boolean needPlaylist = audioService != null &&
               (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio75604_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if (needPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshAction();
         } else if ("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error changes the screen, by hiding the refresh progress; loading
            // and saving errors are ignored, and an absent status extra skips all of this.
            String statusString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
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

   // Hands a freshly loaded playlist to the service, keeping the service's current track
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing changes when the service is on an unrelated list. When the service's list does not
      // match the activity's, the current index is rebuilt: the service list's own index is reused
      // when its item there is the one playing, otherwise the playing item is searched with
      // indexOf and then indexOfUri. With the service index at -1 and the playing item at index 2
      // of the new list, setCurrentIndex(2) follows.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // An index of -1 or out of range leaves the new list's own current index untouched.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // Once past the early return, the service's state is copied onto the new list when the
            // service had one, and the service ends up holding newPlaylist with player type 3.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void applyToolbarTheme(int color) {
      // -1 asks for the toolbar theme's text colour, and a missing theme attribute leaves the
      // previous textColor; any other value is used as given. The result tints play, pause and
      // stop and colours the title and time text.
      if (color == -1) {
         int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (attr != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            textColor = color;
         }
      } else {
         textColor = color;
      }
      textColorAlt = textColor;
      // textColorAlt is a tint derived from textColor under the toolbar theme, or textColor itself
      // when there is no theme attribute.
      int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (attr != 0) {
         textColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), textColor);
      }
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setTextColor(textColor);
      }
      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(textColor);
      }
      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int color, int index) {
      // A swatch colour of -1 leaves the control bar background unchanged.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(index);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio75604_activity_title);
   }

   private static String getAnalyticsEventName() {
      // Yields radio_event.
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent activity class names come from the activity_000_classes array.
      String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
      return parentClasses;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is decided by the shared static checker with the argument material.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The banner is loaded again into the same layout onCreate used.
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, linearLayout);
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // One Toast is created lazily and reused, so a new message replaces the text of the
         // current toast instead of queuing another; null or empty messages show nothing.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void playTrack(int index) {
      if (playlist != null) {
         // The index is set first, so the list the service receives already has it as current; the
         // adapter lookup then acts as a check that the row exists.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem listItem = null;
      if (listAdapter != null) {
         listItem = (AudioItem) listAdapter.getItem(index);
      }
      // Without a service, only the list's current index changes and nothing plays.
      if (listItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
         startService(startIntent);
         // trackTitleView is dropped so the next updatePlaybackUi sets the title again; when the
         // service is not bound the same play intent is used to bind, and the connection callback
         // then refreshes the controls.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }

   private String getListeningToText(AudioItem item) {
      String text = "";
      // Builds the title with any of album, artist and year in parentheses, then a shareable uri
      // after a space: title Song, album Live and artist Band give Song (Live, Band). With no
      // title the uri alone is used, and the result always goes through the listening_to string,
      // even when empty.
      if (item != null) {
         text = item.title;
         if (text != null && text.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               String info = text + " (";
               if (hasAlbum) {
                  info += album;
                  if (hasArtist) {
                     info += ", " + artist;
                  }
                  if (hasYear) {
                     info += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     info += artist;
                     if (hasYear) {
                        info += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        info += year;
                     }
                  }
               }
               info += ")";
               text = info;
            }
            if (item.hasShareableUri()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         } else {
            text = "";
            if (item.uri != null && item.uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   private void requestRingtonePermission(int ringtoneType, int trackIndex) {
      // The request is remembered first so onRequestPermissionsResult can finish it; the ringtone
      // type doubles as the permission request code.
      pendingPermissionType = ringtoneType;
      pendingPermissionTrack = trackIndex;
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale is due, a confirm dialog explains the need before asking;
         // declining or cancelling clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingPermissionType = -1;
                           pendingPermissionTrack = -1;
                           return;

                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio75604.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingPermissionType);
                           return;
                        default:
                           pendingPermissionType = -1;
                           pendingPermissionTrack = -1;
                           return;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                  }
               });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
         }
      } else {
         // With storage permission already granted the track is set at once, mapping 1, 2 and 3 to
         // the ringtone, notification and alarm types, and the pending request is cleared.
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
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   private void setAsRingtone(int index, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      // The work itself happens in SetRingtoneService, whose result arrives as a RINGTONE_SET or
      // ERROR broadcast; here the preconditions are checked in order: external storage mounted, a
      // list, a valid index, not a live stream, and for the ringtone type a phone.
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            } else {
               audioItem = null;
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
                     ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(ringtoneIntent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void loadPlaylist(long maxAge) {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
      // PlaylistManagerReceiver to expand instead.
      Intent loadIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.action.LOAD", null, this, Radio75604_PlaylistManager.class);
      loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75604_playlist.json");
      loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.action.SAVE", null, this, Radio75604_PlaylistManager.class);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75604_playlist.json");
      // The SAVE intent carries only the file name, so the list reaches the manager through
      // setCurrentPlaylist before the intent is sent.
      Radio75604_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void expandPlaylist() {
      // A template list with the playlist path and current modes becomes the manager's current
      // playlist, and the intent carries the resource ids of the four track arrays plus a request
      // to save after expanding; refresh progress shows until PLAYLIST_EXPANDED or an expansion
      // error arrives.
      Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75604_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Radio75604/radio_playlist_401260_432666_75604";
      playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistMode();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistExpander.ownerClassName = getClass().getName();
      Radio75604_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75604_track_files);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75604_track_titles);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75604_track_descriptions);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75604_track_types);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75604_playlist.json");
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshAction();
   }

   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      // The adapter is built once with this activity as both listeners, and later calls only swap
      // its playlist; the scroll position saved as listIndex is then reapplied.
      if (recyclerView.getAdapter() == null) {
         Context context = this;
         PlaylistAdapter mAdapter = new PlaylistAdapter(context,
            this, this, playlist, R.layout.audio_list_row_radio75604);
         recyclerView.setAdapter(mAdapter);
      } else {
         PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (mAdapter != null) {
            mAdapter.setPlaylist(playlist);
         }
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
         int firstItemIndex = sharedPreferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(firstItemIndex);
         }
      }
      // Autoplay here covers the list arriving after the service connected; autoPlayPending starts
      // track 0 under the same rule.
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only if the service is stopped, or paused on another list, so a
            // list already playing is not restarted.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
         } else if (autoPlayPending != false) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, stored
         // as 0 so the list opens at the top next time.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
         if (sharedPreferences != null) {
            SharedPreferences.Editor editPrefs = sharedPreferences.edit();
            if (editPrefs != null) {
               editPrefs.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editPrefs.putString("playerState", playlist.playerState.name());
                  editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are stored before onPause returns.
               editPrefs.commit();
            }
         }
      }
   }

   private SharedPreferences getPrefs() {
      // A named preferences file, separate from the per-activity getPreferences file that holds
      // list position, keeps the shuffle and repeat modes.
      return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The shuffle mode that setPlaylistMode keeps in the preferences, SEQUENTIAL until one is set.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
         Playlist.ShuffleMode.SEQUENTIAL.name()));
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
      // The mode is set on the activity's list, on the service's list, which may be a different
      // object, and in the preference that getPlaylistMode reads; a toast appears only when a
      // message is given.
      if (playlist != null) {
         playlist.shuffleMode = newMode;
      }
      Playlist serviceListPlaylist = null;
      if (audioService != null) {
         serviceListPlaylist = audioService.getPlaylist();
      }
      if (serviceListPlaylist != null) {
         serviceListPlaylist.shuffleMode = newMode;
      }
      SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         SharedPreferences.Editor editPrefs = sharedPreferences.edit();
         if (editPrefs != null) {
            editPrefs.putString("PLAYLIST_MODE", newMode.name());
            editPrefs.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
      // Repeat goes to the service, the activity's list and the REPEAT_MODE preference, with the
      // same optional toast.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }
      SharedPreferences sharedPreferences = getPrefs();
      if (sharedPreferences != null) {
         SharedPreferences.Editor editPrefs = sharedPreferences.edit();
         if (editPrefs != null) {
            editPrefs.putString("REPEAT_MODE", newMode.name());
            editPrefs.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // True whenever the service holds the same list, whatever its playback state; most UI
      // updates use it as their gate.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean cachedFileExists(String path) {
      AudioCacheService service = audioCacheService;
      // Resolves the cache file name through the cache service; false when unbound or when the
      // name is null or empty. CacheSyncTask calls it from its worker thread.
      return service != null && path != null && path.length() > 0
         && new File(service.getItemPath(path)).exists();
   }

   private boolean canWriteSettings() {
      // From API 23 on, writing system settings needs user-granted access checked with
      // Settings.System.canWrite; earlier versions need no such grant here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
      // without telephony, returns false.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void setCurrentTimeText(String text) {
      // The time view is looked up lazily and cached, so a call finds it whenever the layout holds
      // it.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void requestWriteSettingsPermission(int requestType, int trackIndex) {
      pendingPermissionType = requestType;
      pendingPermissionTrack = trackIndex;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     return;

                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // Opens the system write-settings screen for this package with request code
                     // 50, which onActivityResult watches to resume the stored request; declining
                     // or cancelling clears it.
                     intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                     startActivityForResult(intent, 50);
                     return;

                  default:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     return;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
         }
      );
   }

   private String getRingtoneTypeName(int ringtoneType) {
      int nameRes;
      // Only the three RingtoneManager types have names; callers here pass only those, and any
      // other value throws.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameRes);
   }

   private void updatePlaybackUi() {

      // Nothing is updated unless the service holds this list. The title is set again only when
      // trackTitleView was dropped, the time shows the position or 0:00, and while playing the
      // progress loop is removed and reposted so only one copy runs.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
         return;
      }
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
         if (audioService.isPlaying()) {
            if (currentTimeView != null) {
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
      } else {
         setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
   }

   private boolean isNewHtml(String html) {
      // A null uri, or one equal to lastBadHtml, is not new.
      return html != null && !html.equals(lastBadHtml);
   }

   private void updateRefreshAction() {
      // With the menu item present, expanding its action view shows refresh progress; without it
      // the request is kept in startProgressWhenReady for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when the view is missing, so saved state keeps the latest
      // title.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only while playing this activity's list, otherwise play shows, so exactly one
      // of the two is visible when both exist.
      boolean doingPlay = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (doingPlay) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (doingPlay) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Reconciles the cache service's record of each playlist item with the files on disk and with
    * what the player is doing, off the main thread; onPostExecute redraws the list on the main
    * thread if anything changed and the task was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio75604 activity;

      @Override
      protected final void onPostExecute(Object result) {
         Boolean dataSetChanged = (Boolean) result;
         // isCancelled keeps a task cancelled by onStop from redrawing the list.
         if (!isCancelled() && dataSetChanged) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
               if (listAdapter != null) {
                  listAdapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         int count;
         boolean dataSetChanged = false;
         // Fields are read once from the activity; without a list or a bound cache there is
         // nothing to check and false is returned.
         Playlist playlist = activity.playlist;
         AudioCacheService cache = activity.audioCacheService;
         AudioService player = activity.audioService;
         if (playlist == null || cache == null) {
            if (activity.playlist != null) {
               AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(dataSetChanged);
         }
         // A cached file that is missing on disk has its flag cleared or its DOWNLOADED state
         // falls back to NONE.
         boolean connected = NetworkState.isConnected();
         boolean sameList;
         if (player != null) {
            sameList = playlist.isSameAs(player.getPlaylist());
            // For another list the current item is AudioItem.empty(), so no row is treated as the
            // playing track.
            AudioItem currentItem = sameList ? player.getCurrentItem() : AudioItem.empty();
            count = playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = playlist.getItem(i);
               if (item != null) {
                  String url = item.uri;
                  boolean sameTrack = item.isSameAs(currentItem);
                  if (cache.hasItem(url)) {
                     CacheItem cacheItem = cache.getItem(url);
                     boolean exists;
                     if (cacheItem.cached) {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                        if (!exists) {
                           cache.setItemFlag(url, false);
                           dataSetChanged = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                        if (exists) {
                           cache.setItemFlag(url, true);
                        } else {
                           cache.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        dataSetChanged = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued items restart their download only while the network is connected,
                     // and only if downloadable and not live; a row marked PLAYING or STREAMING
                     // that is not the player's current track becomes STOPPED, as with a row left
                     // STREAMING after the player moved on.
                     if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           cache.download(item.uri);
                        }
                     } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                        if (!sameList || !sameTrack) {
                           cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           dataSetChanged = true;
                        }
                     }
                  }
                  // The player's current track then takes STREAMING, PLAYING or PAUSED from the
                  // player; any other player state leaves the cache record as it is.
                  if (sameList && sameTrack) {
                     if (player.isPlaying()) {
                        cache.setItemStatus(url, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        dataSetChanged = true;
                     } else if (player.isPaused()) {
                        cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        dataSetChanged = true;
                     }
                  }
               }
            }
         } else {
            // Without a player only the file checks run; continue skips rows whose records match
            // the disk, so dataSetChanged rises only for rows that changed.
            count = playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = playlist.getItem(i);
               if (item != null) {
                  String url = item.uri;
                  if (cache.hasItem(url)) {
                     boolean exists;
                     CacheItem cacheItem = cache.getItem(url);
                     if (cacheItem.cached) {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                        if (exists) {
                           continue;
                        }
                        cache.setItemFlag(url, false);
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                        if (exists) {
                           cache.setItemFlag(url, true);
                        } else {
                           cache.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                     } else {
                        continue;
                     }
                     dataSetChanged = true;
                  }
               }
            }
         }
         return new Boolean(dataSetChanged);
      }
   }

}
