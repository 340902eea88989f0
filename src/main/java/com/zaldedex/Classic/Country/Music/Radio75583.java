/*
 * Shows a radio playlist in a list and controls its playback through a bound AudioService, using
 * an AudioCacheService for downloads and the Radio75583_PlaylistManager service to load, expand
 * and save the playlist. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so bindings and
 * receivers exist only between those two calls. Playlists built by the manager arrive as
 * broadcasts; the receiver stores them in the playlist field and hands them to the service, whose
 * own state broadcasts then drive the title, time text, seek bar and play/pause buttons. Context
 * menu items carry the track index as item id and the action as group id. Those actions lead to
 * playback, caching, sharing, a track info dialog, or setting a ringtone after write-settings and
 * storage permissions are granted.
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
 * Receives play/pause/stop button clicks, row clicks and context menu creation from
 * PlaylistAdapter, and routes each to the playback service or to the list.
 */
public class Radio75583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean playlistChecksEnabled = true;

   /**
    * Last text passed to setTrackTitleText. It is saved across recreation, and it is compared with
    * the no_track string to decide whether a Stopped state or stopped now-playing text blanks the
    * title.
    */
   private String statusText;
   /**
    * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
    * layout.
    */
   private int toolbarColor;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(com.zaldedex.Classic.Country.Music.R.string.Radio75583_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   /**
    * Returns "radio_event", the lower-cased activity type followed by a fixed suffix.
    */
   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView()
   {
      setContentView(com.zaldedex.Classic.Country.Music.R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a string array resource rather than from code.
      return getResources().getStringArray(com.zaldedex.Classic.Country.Music.R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * -1 means not read yet; onCreate fills it from AppUtils once. It is passed to
    * AppUtils.getAppName when share text falls back to the app name.
    */
   int appAccentColor = -1;

   /**
    * List of playlist rows; its adapter is created lazily by refreshPlaylistView and notified
    * after playback or cache state changes.
    */
   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   /**
    * Ringtone request type held while the write-settings screen or permission dialog is open: 1
    * ringtone, 2 notification, 3 alarm. -1 means no request is pending.
    */
   private int pendingPermissionType = -1;

   /**
    * Playlist index for the pending ringtone request, paired with pendingPermissionType and reset
    * to -1 with it.
    */
   private int pendingTrackIndex = -1;

   /**
    * Playlist shown in the list. It may be replaced by a manager broadcast or by the service's own
    * instance when both describe the same playlist.
    */
   private Playlist playlist;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   @Override
   public void onCreate(Bundle icicle)
   {
      // The broadcast manager is created before anything else because onStart registers receivers
      // with it.
      super.onCreate(icicle);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(com.zaldedex.Classic.Country.Music.R.string.Radio75583_activity_title);

      // The controls stub is inflated with the radio control layout. NO_ID as inflated id keeps
      // the id from the layout's root, and a failed inflate hides the stub.
      ViewStub stub = (ViewStub) findViewById(com.zaldedex.Classic.Country.Music.R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(com.zaldedex.Classic.Country.Music.R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only if not cached yet, and each click comes back to this activity's
      // onClick.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(com.zaldedex.Classic.Country.Music.R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);

      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(com.zaldedex.Classic.Country.Music.R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(com.zaldedex.Classic.Country.Music.R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(com.zaldedex.Classic.Country.Music.R.id.recycler);
      // Row changes never resize the list, which lets RecyclerView skip a layout pass on adapter
      // updates.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appAccentColor == -1) {
         appAccentColor = AppUtils.getAccentColor(this);
      }

      boolean haveTrackInfo = false;

      // Restores the values onSaveInstanceState wrote, using the same keys. A saved track info
      // item marks a fetch that was still pending, and haveTrackInfo later lifts the playlist age
      // limit.
      if (icicle != null) {

         showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
         lastBadHtml = icicle.getString("LastBad7Html");

         trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            haveTrackInfo = true;
         }
         trackInfoTitle = icicle.getString("TrackInfoTitle");
         trackInfoAlbum = icicle.getString("TrackInfoAlbum");
         trackInfoArtist = icicle.getString("TrackInfoArtist");
         trackInfoYear = icicle.getString("TrackInfoYear");
         trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
         trackInfoDescription = icicle.getString("TrackInfoDescription");

         trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

         statusText = icicle.getString("StatusText");
         if (statusText != null) {
            // Only a saved non-null status is shown again, so a null status leaves the title view
            // as the layout defines it.
            setTrackTitleText(statusText);
         }

         startProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = icicle.getBoolean("NeedRefreshAction");

         playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
      }


      Intent intent = getIntent();

      // The auto-play track index is read only on first creation. After recreation the extra would
      // otherwise replay a track the user already chose. -1 means no auto-play.
      if (intent != null && icicle == null) {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);

      }

      autoPlayPending = false;

      // Outside a running manager load, the playlist either goes through the manager (expandable)
      // or is built right here from the resource arrays (not expandable).
      if (!Radio75583_PlaylistManager.isBusyLoading(this)) {
         playlistExpandable = Playlist.isExpandable
               (
                     this,
                     com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_types,
                     com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_files
               );
         if (playlistExpandable) {
            needRefreshAction = true;
            // Example: the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. While track info is
            // shown or pending, 0 is passed instead.
            long maxPlaylistAgeMillis = 0L;
            if (!showingTrackInfo && !haveTrackInfo) {
               maxPlaylistAgeMillis = 24L * 60L * 60L * 1000L;
            }
            loadPlaylist(maxPlaylistAgeMillis);
         } else {
            // A non-expandable playlist is built synchronously from the file, title, description
            // and type arrays, with repeat off and shuffle taken from preferences, and shown at
            // once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio75583/radio_playlist_401260_432666_75583";
            Playlist.PlaylistExpander trackExpander = expander.fromResources
                  (
                        this,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_files,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_titles,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_descriptions,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_types
                  );
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = getPlaylistMode();
            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
            trackExpander.ownerClassName = getClass().getName();
            playlist = trackExpander.build();
            refreshPlaylistView();
         }
      } else {
         // While the manager is still loading, only a fresh start recomputes whether a refresh
         // action is needed; a recreation keeps the restored flags. An expansion in progress shows
         // the refresh progress again.
         if (icicle == null) {
            playlistExpandable = Playlist.isExpandable
                  (
                        this,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_types,
                        com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_files
                  );
            needRefreshAction = playlistExpandable;
         }
         if (Radio75583_PlaylistManager.isExpanding(this)) {
            updateRefreshAction();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(com.zaldedex.Classic.Country.Music.R.id.contentAdLayout));

      // The display rotation is stored when the activity is created; -1 stays if no display is
      // returned.
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The banner is loaded again when the base activity reports that ads can be loaded later.
      AdManager.loadBanner(this, (LinearLayout) findViewById(com.zaldedex.Classic.Country.Music.R.id.contentAdLayout));
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set while the activity is being retained for a configuration change; onPause clears it
      // again.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Every value here is read back in onCreate under the same key. The order of the puts does
      // not matter.
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The dialog's live scroll offset is read only while track info is visible, so a closed
      // dialog keeps the last stored offset.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollview = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.scrollview);
         if (scrollview != null){
            trackInfoScrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The first fully visible row, the player state and the current track are written to the
      // activity's preferences every time the activity pauses.
      savePlaybackState();

      retainingConfig = false;
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The audio service is bound with a START action and player type 3. serviceStarting blocks a
      // second bind in the time between bindService and the connection callback.
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // bindService's return value becomes the bound flag, so a failed bind is retried on the next
      // onStart.
      if (!cacheServiceBound) {
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when null; onStop unregisters it and sets it
      // back to null, so every onStart after an onStop registers it again.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
         filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
         filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
         filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Acts only if the service is already connected; on a first start the connection callback
      // does the refresh.
      refreshPlaybackUi();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved on every stop, unless the manager is already saving one.
      if (playlistExpandable && !Radio75583_PlaylistManager.isBusySaving(this)){
         savePlaylistToFile();
      }

      // The cache sync task holds this activity, so it is cancelled before the services it reads
      // are unbound.
      if (pendingSyncTask != null) {
         pendingSyncTask.cancel(true);
         pendingSyncTask = null;
      }

      // serviceStarting is reset with serviceBound so that the next onStart binds again.
      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceStarting = false;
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

      // Clearing the cached title view makes the next refreshPlaybackUi write the title again,
      // because refreshPlaybackUi sets the title only when this view is null.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh progress, since the menu may be rebuilt before the manager reports
      // back.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy()
   {
      // A track info fetch that is still running is cancelled, and its item is dropped so no
      // dialog is shown for a destroyed activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the manager's broadcasts: a loaded playlist or an expanded playlist replaces the
    * shown one, a playlist that could not be loaded starts an expansion, and an expansion error
    * stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Auto-play here means handing the new playlist to the service. That happens only when
            // the service has no playlist or still holds the one this activity shows.
            boolean autoPlay = false;
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               autoPlay = true;
            }
            // Loaded playlists always get repeat off and the shuffle mode stored in preferences,
            // whatever was saved with them.
            Playlist.RepeatMode repeatModeOverride = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sequenceModeOverride = getPlaylistMode();

            Playlist newPlaylist = Radio75583_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {

               newPlaylist.repeatMode = repeatModeOverride;
               newPlaylist.shuffleMode = sequenceModeOverride;

               // Must run before the field is replaced, because syncWithServicePlaylist compares
               // the service's playlist with the old field value.
               syncWithServicePlaylist(newPlaylist);
               playlist = newPlaylist;

               refreshPlaylistView();
               // The loaded playlist is written back to the same file right away.
               savePlaylistToFile();

               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // If the service is paused on this playlist, the time text starts blinking, as it
               // does for a Paused broadcast.
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                  }
               }
            }
         } else if ("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist exists, so the playlist is rebuilt from the resources.
            expandPlaylist();
         } else if ("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Unlike the loaded case, the field is replaced before syncing, so the comparison
            // inside syncWithServicePlaylist is made against the new playlist itself. No save
            // happens here because the expand request asked the manager to save.
            boolean autoPlay = false;
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               autoPlay = true;
            }
            Playlist.RepeatMode repeatModeOverride = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sequenceModeOverride = getPlaylistMode();

            Playlist newPlaylist = Radio75583_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {

               playlist = newPlaylist;
               playlist.repeatMode = repeatModeOverride;
               playlist.shuffleMode = sequenceModeOverride;

               syncWithServicePlaylist(playlist);

               refreshPlaylistView();

               if (autoPlay) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The refresh progress stops whether or not an expanded playlist was available.
            hideRefreshAction();
         } else if ("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status names a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by
            // collapsing the refresh progress started by expandPlaylist.
            String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus errorType = PlaylistStatus.valueOf(status);

               switch (errorType) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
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

   /**
    * Carries the service's current track into a new playlist, then gives the new playlist to the
    * service. Nothing changes when audioService or newPlaylist is null. It returns early, leaving
    * the service untouched, only when the service holds a playlist that matches neither the shown
    * playlist nor the new one.
    */
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {

         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {

            Playlist.ensureInitialized();

            // Compares against the playlist field, not the argument. The loaded receiver calls
            // this before replacing the field, so it still holds the old playlist.
            if (!servicePlaylist.matches(playlist)) {

               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Get index of current or paused track if either
               int savePosition = servicePlaylist.getCurrentIndex();
               // The service playlist's own index is kept only if it points at the item the
               // service is actually on. Otherwise the service's item is looked up in the new
               // playlist, first as an item and then by URI. Example: index -1 and the service
               // item found at row 2 of the new playlist gives 2.
               if (savePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(savePosition), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     savePosition = newPlaylist.indexOf(serviceItem);
                     if (savePosition == -1) {
                        savePosition = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     savePosition = -1;
                  }
               }

               // An index that is -1 or out of range leaves the new playlist's current index as it
               // was.
               if (newPlaylist.isValidIndex(savePosition)) {
                  newPlaylist.setCurrentIndex(savePosition);
               }
            }

            // Copies the service's playback state so the list rows can show it.
            newPlaylist.playerState = audioService.getState();
         }

         // Also reached when the service has no playlist yet; the new playlist becomes the
         // service's playlist in that case too.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {

      // -1 means no swatch colour was found, and then only the text colours are applied.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;

         LinearLayout layout = (LinearLayout) findViewById(com.zaldedex.Classic.Country.Music.R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(textColor);
   }

   /**
    * Reflects the service's playback broadcasts in this screen. Every broadcast is ignored unless
    * the service currently holds this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist()) {

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
               // Check the state
               String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
               intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

               // The state travels as the enum constant's name and is turned back into the
               // constant here.
               AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);
               switch (stateValue) {
                  case Stopped:
                     // Stopped: the seek bar is reset, the play button shows, blinking stops with
                     // the time left visible, and the title is blanked unless it already shows the
                     // no_track text.
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(com.zaldedex.Classic.Country.Music.R.id.seekbar);
                     }
                     if (seekBar != null){
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");

                     updatePlayPauseButtons(false);

                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }

                     if (statusText != null && !statusText.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track))) {
                        setTrackTitleText("");
                     }
                     break;
                  // Preparing: the title shows the service's now-playing text and the pause button
                  // appears before audio starts.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     if (seekBar != null){
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  // Playing: refreshPlaybackUi restarts the once-a-second position updater.
                  case Playing:
                     refreshPlaybackUi();

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null) {
                        if (currentTimeView != null) {
                           blinkTimer.stop();
                           currentTimeView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;
                  // Paused: the play button returns, and the time text blinks until another state
                  // stops the blinker.
                  case Paused:
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null) {
                        blinkTimer.start();
                     }
                     break;
                  default:
                     break;
               }
               // Rows are redrawn for every state broadcast so their playback icons follow the
               // service.
               RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
               if (recyclerViewAdapter != null) {
                  recyclerViewAdapter.notifyDataSetChanged();
               }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
               // Both branches format the same position; the seek bar is moved only when it has
               // been looked up. The position defaults to 0 when the extra is missing.
               int newPos;
               if (seekBar != null) {
                  newPos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(newPos);
                  setCurrentTimeText(TimeFormatter.format(newPos));
               } else {
                  newPos = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                  setCurrentTimeText(TimeFormatter.format(newPos));
               }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
               // Empty now-playing text shows the no_track string. Non-empty text is replaced by
               // "" while the service is stopped and the title holds something other than
               // no_track, so a stale title is not shown again after a stop.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(com.zaldedex.Classic.Country.Music.R.string.no_track);
               } else {
                  if (audioService != null) {
                     AudioService.PlaybackState playbackState = audioService.getState();
                     if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track))) {
                           nowPlayingText = "";
                        }
                     }
                  }
               }
               setTrackTitleText(nowPlayingText);
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
               // Service errors are shown in place of the track title.
               String error = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
               if (error != null) {
                  setTrackTitleText(error);
               }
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
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Fills the track info fields and shows dialog 2. It first closes the progress dialog 3 and
    * clears the running task. The UI work is posted to handler because callers may arrive from a
    * task callback. Example: title "Station" and stream title "Song" give "Station", a blank line,
    * then "Song".
    */
   private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {

      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {

               removeDialog(3);

               String title;
               String shoutcast = "";

               // A result that is the very LoadResult.empty() instance counts like null: only the
               // item's title is shown and the stream summary stays empty.
               if (loadResult != null && loadResult != LoadResult.empty()) {
                  String newline = System.getProperty("line.separator");
                  if (loadResult.getStreamTitle().length() > 0) {
                     title = item.title + newline + newline + loadResult.getStreamTitle();
                  } else {
                     title = item.title;
                  }
                  // A status of 0 is reported as offline, and any other value as online. The
                  // listener counts and bitrate are formatted into string resources, one per line.
                  shoutcast = getString(loadResult.status != 0 ? com.zaldedex.Classic.Country.Music.R.string.metadata_status_online : com.zaldedex.Classic.Country.Music.R.string.metadata_status_offline) + newline
                        + getString(com.zaldedex.Classic.Country.Music.R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline
                        + getString(com.zaldedex.Classic.Country.Music.R.string.metadata_peak_listeners, loadResult.peakListeners) + newline
                        + getString(com.zaldedex.Classic.Country.Music.R.string.metadata_max_listeners, loadResult.maxListeners) + newline
                        + getString(com.zaldedex.Classic.Country.Music.R.string.metadata_bitrate, loadResult.bitrate);
               } else {
                  title = item.title;
               }

               // Artist, album and year are always cleared here, so onPrepareDialog hides those
               // three sections for this item.
               trackInfoTitle = title;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoShoutcast = shoutcast;
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewTrackInfo(item.uri);
            }
         });
      }
   }

   /**
    * Static forwarder that reaches the private showTrackInfo through an explicit activity
    * reference.
    */
   static void showTrackInfo(Radio75583 radio, AudioItem item, LoadResult loadResult) {
      radio.showTrackInfo(item, loadResult);
   }

   /**
    * Resets the stored dialog scroll offset and always returns 0.
    */
   static int resetTrackInfoScroll(Radio75583 radio) {
      radio.trackInfoScrollY = 0;
      return 0;
   }

   /**
    * Drops the activity's pending track info item and always returns null.
    */
   static AudioItem clearPendingTrackInfoItem(Radio75583 radio) {
      radio.trackInfoItem = null;
      return null;
   }

   /**
    * Forgets the running track info task without cancelling it and always returns null.
    */
   static TrackInfoTask clearTrackInfoTask(Radio75583 radio) {
      radio.trackInfoTask = null;
      return null;
   }

   /**
    * True for a non-null URI other than lastBadHtml. For a live stream, a false result makes
    * onPrepareDialog show an empty result instead of fetching.
    */
   private boolean hasNewTrackInfo(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Running track info fetch. It is cancelled when the progress dialog is cancelled and in
    * onDestroy.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Item whose info is being fetched. It is saved in the instance state so that a recreated
    * activity knows a fetch was in progress.
    */
   AudioItem trackInfoItem;

   /**
    * One checker shared by all instances of this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Created with the activity on the main thread, so runnables posted to it from task callbacks
    * run on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(com.zaldedex.Classic.Country.Music.R.menu.radio_list_options_menu, menu);

      // Share is pinned to the toolbar with its own icon when visible, and removed from the menu
      // otherwise.
      if (shareVisible) {
         MenuItem item = menu.findItem(com.zaldedex.Classic.Country.Music.R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(com.zaldedex.Classic.Country.Music.R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(com.zaldedex.Classic.Country.Music.R.id.share);
      }

      // The refresh item is kept only while a refresh action is needed. If updateRefreshAction ran
      // before the menu existed, the pending start is applied now that the item can be found.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(com.zaldedex.Classic.Country.Music.R.id.refresh);
         if (startProgressPending) {
            updateRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(com.zaldedex.Classic.Country.Music.R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Menu actions: shuffle items report unhandled so the base class also sees them, and the repeat
    * items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;
      switch (item.getItemId()) {
         case com.zaldedex.Classic.Country.Music.R.id.goto_current_track:
            // Always shows the no_current_track message, whatever is playing.
            Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.refresh:
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.share: {
            // Share text is built from the service's now-playing text plus the item's URI when it
            // is shareable; otherwise from the playlist's current item. An empty result falls back
            // to the app name. Example: now-playing "Song" and URI "u" give the listening_to text
            // for "Song", a space, then "u".
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               String nowPlayingText = audioService.getNowPlayingText();
               if (nowPlayingText != null && nowPlayingText.length() > 0
                     && !nowPlayingText.equals(getString(com.zaldedex.Classic.Country.Music.R.string.no_track))) {
                  shareText = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, nowPlayingText);
               }
               AudioItem serviceItem = audioService.getCurrentItem();
               if (serviceItem != null && serviceItem.hasShareableUri()) {
                  if (shareText.length() > 0) {
                     shareText = shareText + " ";
                  }
                  shareText = shareText + serviceItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
               shareText = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         case com.zaldedex.Classic.Country.Music.R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case com.zaldedex.Classic.Country.Music.R.id.stop:
            if (audioService != null) {
               // The stop request is sent as a start command to whatever service class the bound
               // service reports.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      if (!handled) {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * On Android 6.0 (API 23) and later this asks the system whether the app may change settings;
    * earlier versions grant it at install, so the result is always true.
    */
   private boolean canWriteSettings() {

      // Request permission if necessary
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Remembers the ringtone request, then asks for confirmation. OK opens the system
    * write-settings screen for this package with request code 50; any other button or a cancel
    * drops the pending request.
    */
   private void requestWriteSettingsPermission(final int type, final int trackIdx) {

      pendingPermissionType = type;
      pendingTrackIndex = trackIdx;

      String message = getString(com.zaldedex.Classic.Country.Music.R.string.write_settings_permission_request);
      showConfirmDialog(message, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int button) {
                              switch (button) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 case DialogInterface.BUTTON_NEUTRAL:
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        }, new DialogInterface.OnCancelListener()

                        {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                           }
                        }
      );
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Returning from the write-settings screen continues the pending ringtone request only if
      // the permission is now granted and both pending values are set. Otherwise the request is
      // dropped. Every result is still passed to the base class.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
            }
         } else {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The ringtone type doubles as the permission request code, which lets
    * onRequestPermissionsResult map codes 1 to 3 back to ringtone, notification or alarm. If
    * storage access is already granted the sound is set at once, and a type outside 1 to 3 only
    * clears the pending request.
    */
   private void requestStoragePermissionAndSet(int type, int trackIdx) {

      pendingPermissionType = type;
      pendingTrackIndex = trackIdx;

      // Request permission if necessary
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // The rationale dialog appears only when the system says one should be shown; its OK
         // button asks for the permission with the pending type as request code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(com.zaldedex.Classic.Country.Music.R.string.file_save_permission_request);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int button) {
                                    switch (button) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(
                                                Radio75583.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                          );
                                          break;
                                       case DialogInterface.BUTTON_NEUTRAL:
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              }, new DialogInterface.OnCancelListener()

                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                 }
                              }
            );
         } else {
            // should go directly to system dialog
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      } else {
         switch (type) {
            case 1:
               setAsRingtone(trackIdx, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtone(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtone(trackIdx, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Each granted code sets the sound for the track saved in pendingTrackIndex. The pending
      // request is cleared afterwards for every code, including codes handed to the base class.
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;
         case 2: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;
         case 3:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are refreshed on restart. An expanded status starts a new
      // expansion, a saved status reloads the file with a 24-hour age limit, and any other status
      // does nothing.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Radio75583_PlaylistManager.readStatus(this);
         if (status != PlaylistStatus.EXPANDED) {
            if (status == PlaylistStatus.SAVED) {
               long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000L;
               loadPlaylist(maxPlaylistAgeMillis);
            }
         } else {
            expandPlaylist();
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle icicle) {
      super.onRestoreInstanceState(icicle);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // -1 as item id carries no track index, so such items go to the base class.
      int index = item.getItemId();
      // The menu item id carries the track index. The group id, set in onCreateContextMenu,
      // selects the action.
      if (index == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
         // Group ids used by onCreateContextMenu are 6, 1, 2, 3 and 4; the other groups handled
         // below share the same id scheme. Handled groups return true even when a check fails, so
         // the base class never sees them.
         case 6: {
            // Track info
            if (playlist != null) {
               final AudioItem playlistItem = playlist.getItem(index);
               if (playlistItem != null) {
                  trackInfoItem = playlistItem;
                  // showDialog(3) opens the progress dialog, and its onPrepareDialog starts the
                  // fetch for trackInfoItem.
                  showDialog(3);
               }
            }
            return true;
         }
         case 1: {
            // Set ringtone
            if (ringtoneAllowed) {
               // Write-settings permission is checked before storage permission; onActivityResult
               // resumes with the storage step once the settings screen returns.
               if (!canWriteSettings()) {
                  requestWriteSettingsPermission(1, index);
               } else {
                  requestStoragePermissionAndSet(1, index);
               }
            }
            return true;
         }
         case 2: {
            // Set notification sound
            if (notificationAllowed) {
               if (!canWriteSettings()) {
                  requestWriteSettingsPermission(2, index);
               } else {
                  requestStoragePermissionAndSet(2, index);
               }
            }
            return true;
         }
         case 3: {
            // Set alarm sound
            if (alarmAllowed) {
               if (!canWriteSettings()){
                  requestWriteSettingsPermission(3, index);
               } else {
                  requestStoragePermissionAndSet(3, index);
               }
            }
            return true;
         }
         case 4:  {
            // Share
            if (shareAllowed) {
               // The intent stays null when the item or the playlist is missing, in which case
               // only an error message is shown.
               Intent intent = null;
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     String nowPlayingText = buildNowPlayingText(playlistItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                  } else {
                     Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;
         }
         // Play through the cache, only for downloadable items that are not live streams. The play
         // request for the audio service is wrapped in a PendingIntent and handed to the cache
         // service, which runs it when the download allows playback.
         case 11: {
            // Play
            if (playlist != null) {
               AudioItem playlistItem = playlist.getItem(index);
               if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {

                  // A fresh request code keeps this PendingIntent separate. With flags 0, an
                  // existing PendingIntent with an equal intent and request code would be returned
                  // with its old extras.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String playlistItemTitle = playlistItem.title;

                  // Handed to the cache service, which starts playback with it
                  Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75583_PlaylistManager.getActionPrefix());

                  if (playlistItemTitle != null && !playlistItemTitle.isEmpty()) {
                     playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", playlistItemTitle);

                  }

                  // A second PendingIntent lets the audio service ask the manager to load the
                  // saved playlist file again.
                  Intent loadIntent = Radio75583_PlaylistManager.createLoadIntent(this, "Radio75583_playlist.json");

                  playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent startStreamer = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (startStreamer == null) {
                     Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // The bound cache service is called directly. Without a binding, the same
                  // download with auto-play is requested by starting the cache service with a
                  // DOWNLOAD intent.
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(playlistItem.uri, false, true, startStreamer);
                  } else {
                     Intent cacheIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", playlistItem.uri);

                     cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", startStreamer);
                     startService(cacheIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            return true;
         }

         // Groups 14 and 15 both play the row directly through the audio service.
         case 14:
         case 15: {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         }
         // Starts a download without auto-play, for downloadable non-live items only, by direct
         // call when bound or by a DOWNLOAD intent otherwise.
         case 12: {
            // Cache
            if (playlist != null) {
               AudioItem playlistItem = playlist.getItem(index);
               if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(playlistItem.uri);
                  } else {
                     Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", playlistItem.uri);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  return true;
               }
            }
            return true;
         }
         // Cancelling needs the bound cache service; there is no intent fallback here.
         case 13: {
            // Cancel download
            if (playlist != null) {
               if (audioCacheService != null) {
                  AudioItem playlistItem = playlist.getItem(index);
                  if (playlistItem != null) {
                     audioCacheService.cancelDownload(playlistItem.uri);
                     return true;
                  }
               }
            }
            return true;
         }
         // Pause applies only when the service holds this playlist and the row is its current
         // track. Auto start is turned off before the pause request.
         case 16: {
            // Pause
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            return true;
         }
         // Stop has the same guard as pause: this playlist in the service and this row as its
         // current track.
         case 17: {
            // Stop
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            return true;
         }
         case 18: {
            // Delete cache file
            if (audioService != null && playlist != null) {
               boolean dirty = false;
               // For the current track of the service's playlist, the player is rewound before
               // its cache progress is reset. Otherwise only the progress is reset, and that needs
               // the cache service.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  audioService.resetPosition();
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                  }
                  dirty = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                  dirty = true;
               }
               if (dirty) {
                  RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                  if (recyclerViewAdapter != null) {
                     recyclerViewAdapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }
         // Deletes the item's cached data, by direct call when bound or by a DELETE intent to the
         // cache service otherwise.
         case 19: {
            // Delete
            if (playlist != null) {
               AudioItem playlistItem = playlist.getItem(index);
               if (playlistItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteItem(playlistItem.uri);
                  } else {
                     Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", playlistItem.uri);
                     startService(intent);
                  }
                  return true;
               }
            }
            return true;
         }
         default:
            return super.onContextItemSelected(item);
      }
   }

   /**
    * These views are looked up lazily and cached. onStop clears the title and seek bar so they are
    * found again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * One Toast is reused, so a new mode message replaces the previous one instead of queueing
    * behind it.
    */
   private Toast toast = null;
   /**
    * Text and icon colour for the controls, set by applyToolbarColors; the default stays when no
    * theme colour resolves.
    */
   private int currentColor = 0xdfffffff;
   private int accentColor = 0xdfffffff;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * serviceBound is set by the connection callback; serviceStarting covers the gap between
    * bindService and that callback.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private AudioService audioService;
   /**
    * On connection the UI is refreshed and the playlists are reconciled. A service without a
    * playlist, or with an empty one, gets this activity's playlist; a service holding the same
    * playlist lends its instance to the activity and the adapter. Any pending auto-play starts
    * last.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the service, which is read once here.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         Radio75583.this.refreshPlaybackUi();
         if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
            }
         }

         if (playlist != null && audioService != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            // Auto start is turned off whenever the playlist is handed over, so connecting never
            // starts audio by itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            } else {
               if (playlist.isSameAs(servicePlaylist)) {
                  // Sharing the service's instance lets row states follow the service without
                  // copying.
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (recyclerViewAdapter != null) {
                     recyclerViewAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // An explicit auto-play index from the launching intent wins; otherwise a pending
            // auto-play starts track 0. Both are consumed so a later reconnection does not replay.
            if (autoPlayIndex >= 0) {
               playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            } else {
               if (autoPlayPending) {
                  playTrackAt(0);
                  autoPlayPending = false;
               }
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is reset; audioService keeps its last value until onDestroy.
         serviceBound = false;
      }
   };

   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The shared cache file is selected first, then the records of this activity's own cache
         // file are merged into it, before the sync task reads any cache state.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeCacheFile("Radio75583_cache.dat");
         // Brings the list's cache states in line with the files and the player.
         pendingSyncTask = new CacheSyncTask();
         pendingSyncTask.activity = Radio75583.this;
         pendingSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         // Clears the pending cache load together with the bound flag.
         pendingCacheLoad = null;
      }
   };

   // Toggles the current time view to make it blink while paused
   private Blinker blinkTimer = new Blinker(new Runnable()
   {
      @Override
      public final void run()
      {
         // Each run flips the time text between visible and invisible; nothing happens while the
         // view has not been looked up.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Shows pause instead of play only when playback is running and the service holds this
    * activity's playlist. Example: isPlaying true with another playlist in the service keeps the
    * play button visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean isPlayingPlaylist = isPlaying && isPlayingCurrentPlaylist() ? true : false;
      if (playButton == null) {
         playButton = (ImageButton) findViewById(com.zaldedex.Classic.Country.Music.R.id.play);
      }
      if (playButton != null) {
         if (isPlayingPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(com.zaldedex.Classic.Country.Music.R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Updates the time text, and the seek bar if present, from the service's position. While
    * playing it posts itself again after 1000 ms, so the chain ends on its own once playback
    * stops. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null) {

            int position;

            if (seekBar != null) {
               position = audioService.getPosition();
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
               position = audioService.getPosition();
               if (position != -1) {
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Does nothing unless the service holds this playlist. Without a track only the time is reset;
    * the play/pause buttons are updated in both cases.
    */
   private void refreshPlaybackUi() {

      if (audioService != null && isPlayingCurrentPlaylist()) {
         if (audioService.hasTrack()) {

            // The title is written only when no title view is cached, which happens after onStop
            // or playTrackAt cleared it.
            if (trackTitleView == null) {
               setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
               if (currentTimeView != null) {
                  // Removing pending runs first keeps a single update chain; repeated refreshes
                  // would otherwise add chains that tick several times a second.
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setCurrentTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // True when the service holds this playlist, whether or not it is playing.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == com.zaldedex.Classic.Country.Music.R.id.play) {
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // no playlist exists.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // only the list's selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                  if (recyclerViewAdapter != null) {
                     recyclerViewAdapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                  if (recyclerViewAdapter != null) {
                     recyclerViewAdapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.indicator_shuffle) {
            // Shuffle toggles between sequential and shuffle, with a message naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.zaldedex.Classic.Country.Music.R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.zaldedex.Classic.Country.Music.R.string.audio_shuffle_is_off));
            }
         } else if (id == com.zaldedex.Classic.Country.Music.R.id.indicator_repeat) {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.zaldedex.Classic.Country.Music.R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.zaldedex.Classic.Country.Music.R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(com.zaldedex.Classic.Country.Music.R.string.repeat_is_off));
                  break;
               default:
                  break;
            }

         }
      }
   }

   @Override
   public final void onItemClick(int index) {
      // A negative index means no row was resolved, so the click is ignored.
      if (index < 0) {
         return;
      }
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      // Each item uses the row position as item id and the action as group id, which
      // onContextItemSelected decodes. Ringtone is offered only on devices with a phone radio.
      if (playlist != null && playlist.isValidIndex(position)) {
         final AudioItem playlistItem = playlist.getItem(position);
         if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(6, position, 0, com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed) {
            if (isCellularCapable()) {
               menu.add(1, position, 0, com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_ringtone);
            }
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, com.zaldedex.Classic.Country.Music.R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Visibility the blinker applies on its next tick.
    */
   private boolean blinkVisible = false;

   /**
    * When true, track 0 plays once the service is connected or the list refreshes; onCreate starts
    * it false.
    */
   private boolean autoPlayPending;

   /**
    * Track to play once the playlist and service are ready; -1 means none.
    */
   private int autoPlayIndex = -1;

   /**
    * Refresh menu item found in onCreateOptionsMenu; null while the menu lacks it, which makes
    * updateRefreshAction defer the progress.
    */
   private MenuItem refreshMenuItem;

   /**
    * Result of Playlist.isExpandable for the track type and file arrays. When true the playlist
    * goes through the manager and is saved on stop and restart.
    */
   private boolean playlistExpandable;

   private View trackInfoView;

   /**
    * Set when refresh progress was requested before the menu item existed.
    */
   private boolean startProgressPending;

   /**
    * Whether the refresh item stays in the options menu; saved across recreation.
    */
   private boolean needRefreshAction;

   /**
    * Feature switches read both when building the context menu and when handling its items.
    */
   private boolean ringtoneAllowed = false;

   private boolean notificationAllowed = false;

   private boolean alarmAllowed = false;

   private boolean shareAllowed = true;

   private boolean shareVisible =  true;

   /**
    * True while the track info dialog is open; its OK button and cancel clear it.
    */
   boolean showingTrackInfo;

   /**
    * Cache sync task started on cache service connection and cancelled in onStop.
    */
   private CacheSyncTask pendingSyncTask;

   private boolean retainingConfig;

   /**
    * Scroll offset of the track info dialog, restored after layout.
    */
   int trackInfoScrollY;

   private CacheListener pendingCacheLoad;

   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   String trackInfoDescription;

   /**
    * Compared with item URIs by hasNewTrackInfo. volatile makes writes from other threads visible
    * to this read.
    */
   volatile String lastBadHtml;

   private void savePlaybackState() {
      if (layoutManager != null) {
         // -1 means no row is fully visible, for example on an empty list, and is stored as row 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences preferences = getPreferences(0);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity may be
               // killed.
               editor.commit();
            }
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing the maximum age through. The
    * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent loadPlaylistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.action.LOAD", null,
            this, Radio75583_PlaylistManager.class);
      loadPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75583_playlist.json");
      loadPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(loadPlaylistIntent);
   }

   /**
    * Stores a playlist built from the expander settings as the manager's current playlist, then
    * asks the manager to expand the resource arrays and save the result. The refresh progress runs
    * until PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist()
   {
      Intent expandPlaylistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio75583_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio75583/radio_playlist_401260_432666_75583";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = this.getClass().getName();
      Radio75583_PlaylistManager.setCurrentPlaylist(expander.build());

      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_files);
      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_titles);
      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_descriptions);
      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zaldedex.Classic.Country.Music.R.array.Radio75583_track_types);
      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75583_playlist.json");
      expandPlaylistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandPlaylistIntent);
      updateRefreshAction();
   }

   /**
    * Creates the adapter on first use, or gives the existing one the current playlist. It then
    * scrolls to the saved row and runs any pending auto-play.
    */
   private void refreshPlaylistView() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.zaldedex.Classic.Country.Music.R.layout.audio_list_row_radio75583));
         } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
               recyclerViewAdapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(0);
         if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if( layoutManager != null ){
               layoutManager.scrollToPosition(listIndex);
            }
         }

         if (playlist != null && audioService != null) {
            // isDifferent holds isSameAs, and && binds before ||, so the track plays when the
            // service is stopped, or when it is paused on another playlist. Example: paused on
            // this playlist, so no play. The index is consumed either way.
            if (autoPlayIndex >= 0) {
               boolean isDifferent = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && !isDifferent) {
                  playTrackAt(autoPlayIndex);
               }
               autoPlayIndex = -1;
            } else {
               if (autoPlayPending) {
                  boolean isDifferent = playlist.isSameAs(audioService.getPlaylist());
                  if (audioService.isStopped() || audioService.isPaused() && !isDifferent) {
                     playTrackAt(0);
                  }
               } else {
                  // Without any auto-play request, autoPlayPending is left untouched.
                  return;
               }
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Private preferences file that holds the shuffle and repeat modes.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      // The mode that setPlaylistMode keeps in the preferences, sequential until one is set
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    * Publishes the playlist field as the manager's current playlist, then asks the manager to
    * write it to the playlist file.
    */
   private void savePlaylistToFile()
   {
      Intent saveIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75583.PlaylistManager.action.SAVE", null,
            this, Radio75583_PlaylistManager.class);
      saveIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75583_playlist.json");
      Radio75583_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Selects the row, then plays it through the service with auto start off. The item comes from
    * the adapter, so nothing plays when the adapter or item is missing, or when the service is not
    * connected.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem audioItem = null;
      if (recyclerViewAdapter!= null) {
         audioItem = (AudioItem) recyclerViewAdapter.getItem(index);
      }

      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the following refresh write the new track's
            // title.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again.
            if (!serviceBound) {
               serviceStarting = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
               refreshPlaybackUi();
            }
         }
      }
   }

   /**
    * Applies the mode to the shown playlist and to the service's playlist, which can be separate
    * objects. The mode name is stored under PLAYLIST_MODE, and a non-empty title is shown as a
    * toast. Example: SHUFFLE stores "SHUFFLE".
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String playlistModeTitle) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      // This local hides the field; from here on it means the service's playlist.
      Playlist playlist = null;
      if (audioService != null) {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (playlistModeTitle != null && playlistModeTitle.length() > 0) {
         showToast(playlistModeTitle);
      }
   }

   /**
    * Applies the mode to the service and the shown playlist and stores its name under REPEAT_MODE.
    * Loaded and expanded playlists still start with repeat off.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String status) {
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
      if (status != null && status.length() > 0) {
         showToast(status);
      }
   }

   private void showToast(String status) {
      if (status != null && status.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Radio75583.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(status);
            toast.show();
         }
      }
   }

   /**
    * Looks up the time view once and then reuses it; text is dropped while the view is absent.
    */
   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(com.zaldedex.Classic.Country.Music.R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   private void setTrackTitleText(String trackTitle) {
      // statusText is updated even when no view exists, so the text is saved and restored with the
      // instance state.
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(com.zaldedex.Classic.Country.Music.R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   private void applyToolbarColors(int color) {

      // -1 takes the toolbar theme's text colour. If the theme attribute does not resolve, the
      // previous colour stays.
      if (color == -1) {
         int theme = ThemeUtils.getThemeResId(this, com.zaldedex.Classic.Country.Music.R.attr.toolbar_theme);
         if (theme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            currentColor = color;
         }
      } else {
         currentColor = color;
      }
      accentColor = currentColor;

      // The accent is the theme's tint of the chosen colour, or the colour itself without a theme.
      int theme = ThemeUtils.getThemeResId(this, com.zaldedex.Classic.Country.Music.R.attr.toolbar_theme);
      if (theme != 0) {
         accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), currentColor);
      }

      ImageView imageView;
      TextView textView;

      // The colour tints the play, pause and stop icons and the title and time texts.
      imageView = (ImageView) findViewById(com.zaldedex.Classic.Country.Music.R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(com.zaldedex.Classic.Country.Music.R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(com.zaldedex.Classic.Country.Music.R.id.track_title);
      if (textView != null) {
         textView.setTextColor(currentColor);
      }
      textView = (TextView) findViewById(com.zaldedex.Classic.Country.Music.R.id.time_current);
      if (textView != null) {
         textView.setTextColor(currentColor);
      }
      imageView = (ImageView) findViewById(com.zaldedex.Classic.Country.Music.R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for error messages; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_ALARM: resId = com.zaldedex.Classic.Country.Music.R.string.alarm_sound; break;
         case RingtoneManager.TYPE_NOTIFICATION: resId = com.zaldedex.Classic.Country.Music.R.string.notification_sound; break;
         case RingtoneManager.TYPE_RINGTONE: resId = com.zaldedex.Classic.Country.Music.R.string.ringtone; break;
         default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and a
    * phone radio for ringtones. Each failure shows its own message. On success the item, the
    * playlist folder and the type go to SetRingtoneService.
    */
   private void setAsRingtone(int trackIndex, final int ringtoneType) {

      AudioItem audioItem = null;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(com.zaldedex.Classic.Country.Music.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  if (!isCellularCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent= new Intent(Radio75583.this, SetRingtoneService.class);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, com.zaldedex.Classic.Country.Music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(com.zaldedex.Classic.Country.Music.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(com.zaldedex.Classic.Country.Music.R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(com.zaldedex.Classic.Country.Music.R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int button) {
                              showingTrackInfo = false;
                           }
                        }
                  )
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                           }
                        }
                  )
                  .create();
            break;

         case 3:
            // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it stops a
            // running fetch and removes the dialog, so the next request recreates it.
            ProgressDialog progress = new ProgressDialog(this);
            String message = getString(com.zaldedex.Classic.Country.Music.R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                   @Override
                                                   public final void onCancel(DialogInterface dialog) {
                                                      if (trackInfoTask != null) {
                                                         trackInfoTask.cancel(true);
                                                         trackInfoTask = null;
                                                         trackInfoItem = null;
                                                         removeDialog(3);
                                                      }
                                                   }
                                                }
            );
            dialog = progress;
            break;

         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 fills each section from the stored fields. Empty or null values hide the
      // section's heading, line and text; only the title falls back to the no-title string.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.title_text);
            if (titleText != null) {
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                     : getString(com.zaldedex.Classic.Country.Music.R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.artist_text);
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
            View albumHeading = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.album_text);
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
            View yearHeading = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.year_text);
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
            View shoutcastHeading = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.shoutcast_text);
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
            View descriptionHeading = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.description_text);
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
                  // The scroll position is restored only when a description is shown, since the
                  // description section is the one that can be long.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.zaldedex.Classic.Country.Music.R.id.scrollview);
                  if (scrollView != null) {
                     // Restore the saved scroll position once laid out
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  return;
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
            return;
         }
      } else if (id == 3) {
         AudioItem item = this.trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (hasNewTrackInfo(item.uri)) {
                  this.trackInfoItem = item;
                  Radio75583TrackInfoResultListener listener = new Radio75583TrackInfoResultListener(this, item);
                  StreamInfoTask task = new StreamInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               // A live stream whose URI equals lastBadHtml skips the query and shows only the
               // item's title.
               showTrackInfo(item, LoadResult.empty());
               return;
            }
            this.trackInfoItem = item;
            Radio75583ShowTrackInfoCallback listener = new Radio75583ShowTrackInfoCallback(this, item);
            if (item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               trackInfoTask = task;
               try {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                  // folder leaves "a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  // openFd works only for assets stored uncompressed in the APK. Otherwise it
                  // throws an IOException, which is caught below.
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  this.trackInfoItem = null;
                  if (handler != null) {
                     // On a failed open the task is forgotten and blank track info is posted for
                     // the item.
                     handler.post(new Radio75583ShowBlankTrackInfoRunnable(this, item));
                  }
                  return;
               }
            }
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         if (handler != null) {
            handler.post(new Radio75583TrackInfoErrorRunnable(this));
         }
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the service's path for
    * it exists as a file.
    */
   private boolean isCachedFileOnDisk(String fileName) {
      AudioCacheService cacheService = audioCacheService;
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
   }

   /**
    * Background pass that brings the list's cache records in line with the files on disk and with
    * the service's player. It reads the activity's fields once at start, checks isCancelled on
    * each item, and on the main thread redraws the rows only when a record changed.
    */
   final class CacheSyncTask extends AsyncTask {

      Radio75583 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         AudioCacheService audioCacheService = activity.audioCacheService;
         AudioService audioService = activity.audioService;
         boolean modified = false;

         if (currentPlaylist != null && audioCacheService != null) {
            // Read once, before the loop, so every queued item sees the same network decision.
            boolean networkAvailable = NetworkState.isDownloadAllowed();
            if (audioService != null) {
               // Player state is applied only when the service holds this playlist; otherwise
               // serviceItem is an empty item for comparisons.
               boolean applyServiceState = currentPlaylist.isSameAs(audioService.getPlaylist());
               AudioItem serviceItem = applyServiceState ? audioService.getCurrentItem() : AudioItem.empty();
               // Update cache state used to display status icons
               int itemCount = currentPlaylist.size();
               modified = false;
               for (int nItem = 0; nItem < itemCount && !isCancelled(); nItem++) {
                  AudioItem item = currentPlaylist.getItem(nItem);
                  if (item != null) {

                     String uri = item.uri;

                     boolean current = item.isSameAs(serviceItem);

                     if (audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           // An offline record whose file is gone loses its offline flag.
                           if (!activity.isCachedFileOnDisk(cacheItem.fileName)) {
                              audioCacheService.setItemFlag(uri, false);
                              modified = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                              audioCacheService.setItemFlag(uri, true);
                           } else {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }
                        CacheItem.CacheState cacheStatus = cacheItem.state;
                        // With network allowed, queued downloadable non-live items are downloaded;
                        // a playing or streaming record that is not the service's current item
                        // becomes STOPPED.
                        if (networkAvailable && cacheStatus == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              audioCacheService.download(item.uri);
                           }
                        } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                              && (!applyServiceState || !current)) {
                           audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           modified = true;
                        }
                     }
                     // If the file is still playing or paused in the
                     // service we need the correct icons.
                     if (applyServiceState && current) {
                        CacheItem.CacheState progress;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              progress = CacheItem.CacheState.STREAMING;
                           } else {
                              progress = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A current item that is neither playing nor paused keeps its record as
                           // it is.
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           progress = CacheItem.CacheState.PAUSED;
                        }
                        audioCacheService.setItemStatus(uri, progress);
                        modified = true;
                     }
                  }
               }
            } else {
               // Update cache state used to display status icons
               int itemCount = currentPlaylist.size();
               modified = false;
               for (int nItem = 0; nItem < itemCount && !isCancelled(); nItem++) {
                  AudioItem item = currentPlaylist.getItem(nItem);
                  if (item != null) {

                     String uri = item.uri;

                     // Without the audio service only the file checks run: a flagged record with
                     // its file stays, a flag without a file is cleared, and a downloaded record
                     // is flagged or reset to NONE.
                     if (audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (activity.isCachedFileOnDisk(cacheItem.fileName)) {
                              audioCacheService.setItemFlag(uri, true);
                           } else {
                              audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        modified = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return new Boolean(modified);
      }

      @Override
      protected final void onCancelled() {

      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Rows are redrawn only for a finished, uncancelled pass that changed a record, while the
         // list exists.
         Boolean modified = (Boolean) result;
         if (!isCancelled() && modified && activity.recyclerView != null) {
            RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
               recyclerViewAdapter.notifyDataSetChanged();
            }
         }
      }
   }

   private boolean isCellularCapable() {

      // Only a PHONE_TYPE_NONE report counts as no phone radio; a missing TelephonyManager counts
      // as capable.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Example: title "Song", artist "Artist" and year "1999", with no album, give "Song
    * (Artist, 1999)", followed by the URI when it is shareable. An item with no title uses its
    * URI. A null item gives an empty description.
    */
   private String buildNowPlayingText(AudioItem item) {
      String desc = "";
      String eventName = null;
      String artist = null;
      String durationText = null;
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            eventName = item.album;
            artist = item.artist;
            durationText = item.year;
            boolean hasEventName = eventName != null && eventName.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDurationText = durationText != null && durationText.length() > 0;
            // Album comes first, then artist, then year, separated by commas. Example: album
            // "Live" and year "1999" give "Song (Live, 1999)"; no extras give just "Song".
            if (hasEventName || hasArtist || hasDurationText) {
               desc = title + " (";
               if (hasEventName) {
                  desc += eventName;
                  if (hasArtist) {
                     desc += ", " + artist;
                  }
                  if (hasDurationText) {
                     desc += ", " + durationText;
                  }
               } else if (hasArtist) {
                  desc += artist;
                  if (hasDurationText) {
                     desc += ", " + durationText;
                  }
               } else if (hasDurationText) {
                  desc += durationText;
               }
               desc += ")";
            } else {
               desc = title;
            }
            if (item.hasShareableUri()) {
               if (desc.length() > 0) {
                  desc += " ";
               }
               desc += item.uri;
            }
         } else {
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0) {
               desc = item.uri;
            }
         }
      }

      // The description is always wrapped in the listening_to string, even when it is empty.
      return getString(com.zaldedex.Classic.Country.Music.R.string.listening_to, desc);
   }

   /**
    * The same listener serves OK and Cancel and tells them apart by the button argument; a
    * back-press cancel goes to onCancel.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOK).setNegativeButton(android.R.string.cancel, onOK).setOnCancelListener(onCancel).create().show();
   }

   private void updateRefreshAction() {
      boolean startFlag = false;

      // The action view expands at once when the item exists. Otherwise startProgressPending is
      // set so that onCreateOptionsMenu can expand it later.
      if (refreshMenuItem != null) {
         if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         }
      } else {
         startFlag = true;
      }

      // Retried from onCreateOptionsMenu when the menu item did not exist yet
      startProgressPending = startFlag;
   }

   /**
    * Collapses the refresh action view and clears any deferred start, so a later menu rebuild does
    * not show the progress again.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressPending = false;
   }
}
