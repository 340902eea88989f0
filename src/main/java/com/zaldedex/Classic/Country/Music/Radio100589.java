/*
 * Runs a radio-style screen that lists a playlist in a RecyclerView and drives playback through a
 * bound audio service, with a second bound cache service tracking downloaded files. The playlist
 * is built directly from resource arrays or, when it can be expanded, loaded and expanded through
 * a separate playlist manager service that answers with local broadcasts. Each onStart binds both
 * services and registers the broadcast receivers, and each onStop unbinds and unregisters them.
 * Playback state, position and now-playing text reach the controls through AudioServiceReceiver,
 * which ignores everything unless the service holds this screen's playlist. Row context menus open
 * a track info dialog, share text, set a track as a phone sound after permission checks, and start
 * or cancel downloads.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. A row position is used directly as the playlist index, both
 * by playTrack and by the context menu, whose item id carries the position.
 */
public class Radio100589 extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {
   /**
    * Background pass that reconciles each playlist row's cache entry with the files on disk and
    * with the service's current track, returning true when any entry was changed so onPostExecute
    * redraws the list. The creator must set the activity field before execute, because
    * doInBackground reads that activity's playlist and both service references off the UI thread.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Set by cacheConnection right after construction and before execute; a task run without it
       * would fail on the first field read.
       */
      Radio100589 activity;

      @Override
      protected final Boolean doInBackground(Void... params)
      {
         // Starts false so that a missing playlist or an unbound cache service ends the pass
         // without a list refresh.
         Boolean result = Boolean.valueOf(false);
         AudioCacheService cacheService = activity.audioCacheService;
         AudioService audioService = activity.audioService;
         if(activity.playlist != null && cacheService != null) {
            // Only decides whether QUEUED entries are handed to download below; the file-flag
            // reconciling runs whether or not downloads are allowed.
            boolean wifi = NetworkState.isDownloadAllowed();
            if(audioService != null) {
               // When another playlist is loaded in the service, currentItem is AudioItem.empty();
               // isCurrentItem is then only ever used together with isPlayingPlaylist, which is
               // false, so no row here is treated as playing.
               boolean isPlayingPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
               AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               boolean itemsUpdated = false;
               int itemCount = activity.playlist.size();
               // isCancelled is checked before each row, so onStop's cancel(true) ends the pass
               // early; itemsUpdated as gathered so far is still returned, but onPostExecute does
               // not run for a cancelled task.
               for(int i = 0; i < itemCount && isCancelled() == false; i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     // Rows without a cache entry skip the flag and state checks, but the
                     // current-row status update further down still runs for them.
                     if(cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // A pinned item loses its flag when its file is gone. Otherwise it is left
                        // unchanged.
                        if(cacheItem.cached) {
                           // Keep the local file flag only if the cached file still exists
                           boolean fileExists = (cacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) ? true : false;
                           if(fileExists) {
                           } else {
                              cacheService.setItemFlag(uri, false);
                              itemsUpdated = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = (cacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) ? true : false;
                           if(fileExists) {
                              cacheService.setItemFlag(uri, true);
                           } else {
                              cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           itemsUpdated = true;
                        }
                        // A second check on the entry's state, separate from the flag checks: a
                        // QUEUED, downloadable, non-live item starts downloading when downloads
                        // are allowed, and a PLAYING or STREAMING entry is marked STOPPED unless
                        // it is the service's current track of this playlist.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if(wifi && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && item.type.isLiveStream() == false) {
                              cacheService.download(item.uri);
                           }
                        } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           // Example: the service plays row 3 of this playlist and row 5 is still
                           // marked PLAYING from earlier; row 5 becomes STOPPED, while row 3 keeps
                           // its state and is refreshed below.
                           if(isPlayingPlaylist == false || isCurrentItem == false) {
                              cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              itemsUpdated = true;
                           }
                        }
                     }
                     // The current row mirrors the service: STREAMING or PLAYING depending on
                     // isStreaming, or PAUSED; a stopped service leaves the stored state as it is.
                     if(isPlayingPlaylist && isCurrentItem) {
                        if(audioService.isPlaying()) {
                           cacheService.setItemStatus(uri,
                                 audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           itemsUpdated = true;
                        } else if(audioService.isPaused()) {
                           cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           itemsUpdated = true;
                        }
                     }
                  }
               }
               result = Boolean.valueOf(itemsUpdated);
            } else { // no audio service bound
               boolean itemsUpdated = false;
               int itemCount = activity.playlist.size();
               for(int i = 0; i < itemCount && isCancelled() == false; i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if(cacheItem.cached) {
                           boolean fileExists = (cacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) ? true : false;
                           if(fileExists) {
                           } else {
                              cacheService.setItemFlag(uri, false);
                              itemsUpdated = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = (cacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) ? true : false;
                           if(fileExists) {
                              cacheService.setItemFlag(uri, true);
                           } else {
                              cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           itemsUpdated = true;
                        }
                     }
                  }
               }
               result = Boolean.valueOf(itemsUpdated);
            }
         }
         return result;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // Runs on the UI thread; the list is redrawn only for a true result from a task that
         // wasn't cancelled and only once the RecyclerView exists.
         boolean updateListView = result.booleanValue();
         if(isCancelled() == false && updateListView && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Receives the audio service's local broadcasts for state, position, now-playing text, track
    * change and errors. Every broadcast is dropped while the service holds another playlist, so
    * playback started from a different screen never moves these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(isPlayingPlaylist() == false) {
            return;
         }
         if("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // Enum.valueOf throws for any other string.
            switch(AudioService.PlaybackState.valueOf(stateString)) {
               // Preparing shows the now-playing text and the pause button, stops the blinker with
               // the time text left visible, and resets the position to 0:00.
               case Preparing:
                  if(audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if(blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               // The seek bar is looked up again here because onStop sets the field to null; the
               // title is cleared unless it already shows the no_track text, which is kept.
               case Stopped:
                  if(seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if(blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     setTrackTitle("");
                  }
                  break;
               // Playing refreshes the time text and restarts the once-a-second progressUpdater
               // through updatePlaybackState, then shows the pause button and a steady time text.
               case Playing:
                  isCacheSyncEnabled();
                  isProgressEnabled();
                  updatePlaybackState();
                  updatePlayPauseButtons(true);
                  if(blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused shows the play button and starts the blinker, which toggles the time text
               // on and off to mark the paused state.
               case Paused:
                  updatePlayPauseButtons(false);
                  if(blinker != null) {
                     blinker.start();
                  }
                  break;
               default:
                  break;
            }
            // Any state broadcast redraws the list so each row's play or pause marker follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            } else {
               isProgressEnabled();
               int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(seekPosition));
            }
         } else if("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingEnabled();
            String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
         } else if("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
            // A missing message leaves the current title unchanged; any other message replaces it.
            String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheUpdateEnabled();
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the playlist manager's replies: a loaded or expanded playlist replaces this screen's
    * one and is passed on to the service, a failed load falls back to a full expand, and an expand
    * error collapses the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // samePlaylist is worked out before the playlist field changes: true when the service
            // has no playlist or holds this screen's one. It can only be true with a non-null
            // audioService, which lets the call further down use the service without a check.
            boolean samePlaylist = false;
            if(audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                  samePlaylist = true;
               }
            }
            // Repeat is always reset to OFF on load, while shuffle comes from the stored
            // preference.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
            // The new playlist is handed over through a static holder on the manager class, not
            // through the broadcast intent.
            Playlist newPlaylist = Radio100589_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               newPlaylist.repeatMode = repeatMode;
               newPlaylist.shuffleMode = shuffleMode;
               // Called before the field is replaced, so syncServicePlaylist compares the
               // service's copy with the old playlist and can carry the current track index
               // across.
               syncServicePlaylist(newPlaylist);
               playlist = newPlaylist;
               updatePlaylistView();
               // Writes the playlist just received back to disk through the manager, after putting
               // it in the static holder.
               savePlaylist();
               if(samePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheSyncEnabled();
               isProgressEnabled();
               updatePlaybackState();
               // If the service is paused on this playlist, the blinker restarts so the paused
               // marker survives the reload.
               if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if(blinker != null) {
                     blinker.start();
                  }
               }
               isCacheUpdateEnabled();
            }
         } else if("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A load that found nothing usable falls back to building and expanding the playlist
            // again from resources.
            refreshPlaylist();
         } else if("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean samePlaylist = false;
            if(audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                  samePlaylist = true;
               }
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
            Playlist newPlaylist = Radio100589_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               // Here the field is replaced before syncServicePlaylist, so its matches check
               // compares the service's copy with the new playlist itself.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               updatePlaylistView();
               if(samePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               isCacheUpdateEnabled();
            }
            // The refresh progress collapses whether or not an expanded playlist arrived.
            hideRefreshMenu();
         } else if("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING changes
            // the screen, by collapsing the refresh progress, while save and load errors are
            // ignored here.
            String statusString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch(status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshMenu();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Static, so every instance of this screen shares one checker; isParentReachable queries it.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private static boolean restartNeeded = true;

   /**
    * True when the track resources need the manager to expand them; it decides whether onStop
    * saves and onRestart reloads, and it is kept in the saved instance state.
    */
   private boolean playlistExpandable;
   /**
    * Records a refresh requested before the refresh menu item existed; onCreateOptionsMenu expands
    * the action view once the item is found.
    */
   private boolean progressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; kept in the saved instance state.
    */
   private boolean needRefreshAction;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Row to play once both the playlist and the service are ready, -1 for none; set from the
    * launching intent on first creation and cleared after one attempt by updatePlaylistView or the
    * service connection.
    */
   private int autoPlayTrack = -1;
   /**
    * Request to start from row 0 once ready, used when no specific row is given; cleared together
    * with autoPlayTrack.
    */
   private boolean autoPlayPending;
   private int toolbarColor;
   private int toolbarIconColor = -536870913;
   private int iconCurrentColor = -536870913;
   private AudioService audioService;
   private CacheListener cacheNotifier;
   /**
    * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
    * marks a bind already requested so onStart and playTrack don't bind twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   private LocalBroadcastManager broadcastManager;

   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shuffleActionShown = true;
   /**
    * -1 means not yet read; onCreate fills it from the theme, and it is passed to AppUtils when
    * the app name is used in share text.
    */
   int accentColor = -1;
   /**
    * Text last given to setTrackTitle, kept even when the view is missing; saved in the instance
    * state and compared with the no_track string by the receiver.
    */
   private String statusText;

   private TextView titleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   /**
    * Flipped on each blinker tick, so the time text alternates between visible and invisible.
    */
   private boolean blinkVisible = false;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Created with the activity on the main thread; background callbacks post dialog work through
    * it so the dialog calls run on that thread.
    */
   private final Handler handler = new Handler();

   @SuppressWarnings("unused")
   private int screenRotation = -1;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean configChanging;

   /**
    * On connect, takes the service from the binder, syncs the controls, then reconciles playlists:
    * a service with no tracks receives this playlist, while a service already holding the same
    * playlist has its instance adopted here so both sides share one current index. Any pending
    * auto-play runs last.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         // The binder holds a reference to the service; if get() returns null, every later step is
         // skipped by its null check.
         audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
         serviceBound = true;
         isProgressEnabled();
         updatePlaybackState();
         if(audioService != null && isPlayingPlaylist()) {
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
               if(blinker != null) {
                  blinker.start();
               }
            }
         }
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Handing the playlist over with auto-start off lets the service know the playlist
            // without starting playback on its own.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            } else if(playlist.isSameAs(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               isCacheUpdateEnabled();
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            isCacheUpdateEnabled();
            // A specific track from the launching intent takes precedence over autoPlayPending;
            // both requests are dropped once one has run.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connect, the cache service first selects a cache file and then merges this screen's own
    * cache file, after which a CacheSyncTask reconciles the list with the files on disk.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
         cacheConnected = true;
         audioCacheService.selectCacheFile("audio_cache.dat");
         audioCacheService.mergeCacheFile("Radio100589_cache.dat");
         // A new task per connection, because an AsyncTask runs only once; onStop cancels it.
         cacheHandler = new CacheSyncTask();
         cacheHandler.activity = Radio100589.this;
         cacheHandler.execute();
         isCacheUpdateEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // The cacheNotifier is dropped on disconnect, while audioCacheService keeps its reference
         // until onStop sets it to null.
         cacheConnected = false;
         cacheNotifier = null;
         isCacheUpdateEnabled();
      }
   };

   private AudioCacheService audioCacheService;
   private boolean cacheConnected;

   private CacheSyncTask cacheHandler;
   /**
    * Each tick flips the time text between visible and invisible; the receivers start it on pause
    * and stop it, leaving the text visible, on any other state.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run()
      {
         if(timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible ^= true;
         }
      }
   });

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private View trackInfoView;
   /**
    * True while the track info dialog is open; saved across recreation and cleared by the dialog's
    * OK button or cancel.
    */
   boolean showingTrackInfo;
   /**
    * Managed dialog ids passed to showDialog and removeDialog: 2 is the info dialog and 3 the
    * progress dialog shown while the info is fetched.
    */
   private static final int DIALOG_TRACK_INFO_ID = 2;
   private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
   int trackInfoScrollY;
   /**
    * Dialog text filled by showTrackInfo and read by onPrepareDialog; all of it is saved in the
    * instance state so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched and its running task; both are cleared when the fetch ends,
    * when the progress dialog is cancelled, or in onDestroy.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask pendingTask;
   /**
    * Last stream link whose info fetch failed, written from a task callback and so volatile;
    * isNewBadHtml uses it to skip a second fetch of the same link.
    */
   volatile String lastBadHtml;

   private MenuItem refreshMenuItem;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Menu group (1 to 3) and row waiting on a permission, -1 when nothing waits; kept through
    * dialogs and system screens until the flow ends.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionPosition = -1;

   /**
    * Reads the service position once a second while it plays. It reposts itself on the seek bar
    * when there is one and on the time view otherwise, and stops reposting once the service is no
    * longer playing; a position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run()
      {
         if(audioService != null) {
            if(seekBar != null) {
               int position = audioService.getPosition();
               if(position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);  // reset
                  setTimeText("0:00");
               }
               if(audioService.isPlaying()) {
                  // Self-reposting chain; updatePlaybackState removes pending callbacks before
                  // posting, so only one chain runs at a time.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               isProgressEnabled();
               int position = audioService.getPosition();
               if(position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }
               if(audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * A single toast is reused, so a new message replaces the one on screen instead of waiting
    * behind it.
    */
   private Toast toast = null;

   /**
    * Fixed feature switches for this screen: cache sync off, progress on, now-playing text on,
    * cache update off.
    */
   private static boolean isCacheSyncEnabled() {
      return false;
   }

   private static boolean isProgressEnabled() {
      return true;
   }

   private static boolean isNowPlayingEnabled() {
      return true;
   }

   private static boolean isCacheUpdateEnabled() {
      return false;
   }

   /**
    * Builds share text as the title with artist, album and year in brackets, skipping blank parts,
    * plus the URI when the item's URI is shareable; an item without a title uses its URI. Example:
    * title Song, no artist, album LP, year 1999 gives Song (LP, 1999).
    */
   private String buildListeningText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               text = title + " (";
               if(hasArtist) {
                  text = text + artist;
                  if(hasAlbum) {
                     text = text + ", " + album;
                  }
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasAlbum) {
                  text = text + album;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }
               title = text + ")";
            }
            // Example with a shareable URI: Song (Artist) followed by a space and the item's URI.
            text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }
      // The result always passes through the listening_to format string, with an empty argument
      // for a null item or one with neither title nor URI.
      text = getString(R.string.listening_to, text);
      return text;
   }

   /**
    * From API 23 writing system settings needs a user grant checked by Settings.System.canWrite;
    * on earlier versions the method reports true.
    */
   private boolean canWriteSettings()
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio100589_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private static String getAnalyticsEvent() {
      // Evaluates to radio_event.
      return "Radio".toLowerCase() + "_event";
   }

   private SharedPreferences getPlayerPrefs() {
      // Any code opening a preferences file by this same name shares these values; it holds the
      // PLAYLIST_MODE and REPEAT_MODE names.
      return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Maps the three RingtoneManager types to display names and throws for any other value; the
    * error toasts in setTrackAsSound depend on this.
    */
   private String getSoundTypeName(int type) {
      String name;
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // True when no TelephonyManager is returned or the phone type isn't PHONE_TYPE_NONE; a
      // device reporting NONE cannot get a ringtone from this screen.
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private boolean isNewBadHtml(String html) {
      // True for a non-null link different from the last failed one; null is never new. Example:
      // after a failed fetch for link L, asking again for L shows the plain item info without
      // another network fetch.
      return html != null && html.equals(lastBadHtml) == false;
   }

   /**
    * Collapses the refresh action view, which stands for progress, and clears progressWhenReady so
    * a later menu creation doesn't expand it again.
    */
   private void hideRefreshMenu() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Asks the manager service to load the saved playlist JSON, passing maxAgeMillis as the age
    * limit; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      String action = "com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.LOAD";
      final Intent intent = new Intent(action, null, this, Radio100589_PlaylistManager.class);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100589_playlist.json");
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private boolean isPlayingPlaylist() {
      // The gate for most control updates: true only when a bound service holds a playlist that
      // isSameAs this screen's.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Reads the shuffle mode name written by setPlaylistMode, defaulting to SEQUENTIAL; a stored
    * value must be a ShuffleMode constant name or valueOf throws.
    */
   private Playlist.ShuffleMode getCurrentPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPlayerPrefs().getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
      if(shuffleMode == null) {
         if(playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if(audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Moves the current index to the row, then, when the adapter has an item there and the service
    * is bound, hands the playlist to the service and sends a play intent with TRACK_INDEX. Without
    * a bound service only the index moves.
    */
   private void playTrack(int position)
   {
      if(playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if(item != null) {
         if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                          audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes the next updatePlaybackState call setTrackTitle,
            // which it does only while titleView is null, so the new track's text appears.
            titleView = null;
            if(serviceBound == false) {
               serviceBinding = true;
               // Reached only if the service became unbound after its reference was kept; binding
               // again delivers the state through playerConnection.
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
               updatePlaybackState();
            }
         }
      }
   }

   /**
    * Builds an empty playlist from the path and modes, stores it in the manager's static holder,
    * then asks the manager to expand it from the four resource arrays and save it afterwards. The
    * result arrives as a PLAYLIST_EXPANDED broadcast.
    */
   private void refreshPlaylist()
   {
      final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100589_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Radio100589/radio_playlist_401260_432666_100589";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getCurrentPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = this.getClass().getName();
      // Must happen before startService, because the manager reads the skeleton from this holder
      // when it handles EXPAND.
      Radio100589_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100589_track_files);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100589_track_titles);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100589_track_descriptions);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100589_track_types);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100589_playlist.json");
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenu();
   }

   /**
    * The playlist goes into the manager's static holder before the SAVE intent, to the same file
    * name that loadPlaylist reads.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.action.SAVE", null, this, Radio100589_PlaylistManager.class);
      intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100589_playlist.json");
      Radio100589_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Saves the first fully visible row, the play state and the current track to this activity's
    * private preferences; updatePlaylistView scrolls back to that row.
    * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, stored as 0.
    */
   private void savePlaybackState() {
      if(layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) listIndex = 0;
         SharedPreferences pref = getPreferences(MODE_PRIVATE);
         if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * Hands newPlaylist to the service. A service copy that matches the current playlist keeps the
    * new playlist's index and only passes on its state; a copy that is neither matching nor the
    * same playlist stops here with the service untouched.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if(audioService != null && newPlaylist != null) {
         // Try to update the copy of the playlist used by the service with the current track info
         // so we don't start back at the beginning of the playlist if the media is still in memory.
         Playlist oldServicePlaylist = audioService.getPlaylist();
         if(oldServicePlaylist != null) {
            Playlist.ensureInitialized();
            if(oldServicePlaylist.matches(playlist) == false) {
               if(oldServicePlaylist.isSameAs(newPlaylist) == false) {
                  return;
               }
               // If the playlist we just read from disk is the same as the one we're using,
               // but the current index doesn't match, then try to determine the correct
               // value.
               int oldServicePlaylistCurrentIndex = oldServicePlaylist.getCurrentIndex();
               // The service's index is trusted only if the item at it is the service's current
               // item; otherwise that item is searched in the new playlist by identity, then by
               // URI. Example: stored index 4 holds another item, and the current track is found
               // at 7, so the new index becomes 7.
               if(oldServicePlaylistCurrentIndex == -1
                     || AudioItem.areSame(oldServicePlaylist.getItem(oldServicePlaylistCurrentIndex), audioService.getCurrentItem()) == false) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     oldServicePlaylistCurrentIndex = newPlaylist.indexOf(currentItem);
                     if(oldServicePlaylistCurrentIndex == -1) {
                        oldServicePlaylistCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     oldServicePlaylistCurrentIndex = -1;
                  }
               }
               // isValidIndex keeps a -1 or out-of-range result from touching the new playlist's
               // own index.
               if(newPlaylist.isValidIndex(oldServicePlaylistCurrentIndex)) {
                  newPlaylist.setCurrentIndex(oldServicePlaylistCurrentIndex);
               }
            }
            // The service's state is copied so that savePlaybackState stores what the service is
            // really doing.
            newPlaylist.playerState = audioService.getState();
         }
         // Also reached when the service had no playlist; the new one is then handed over with no
         // index carried across.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void requestSetSound(int type, int position)
   {
      // pendingPermissionRequest holds the menu group (1, 2 or 3) and pendingPermissionPosition
      // holds the list position. Both go back to -1 when the flow ends by any path.
      pendingPermissionRequest = type;
      pendingPermissionPosition = position;
      // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult maps back
      // to a sound type; when the permission is already held, the sound is set at once and the
      // pending pair cleared.
      if((android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  // Anything other than the positive button clears the pending request the same
                  // way as the negative one.
                  switch(which) {
                     default:
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored group as request code, so the result lands in the
                        // matching case of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Radio100589.this,
                              new String[] {
                                 "android.permission.WRITE_EXTERNAL_STORAGE"
                              }, pendingPermissionRequest);
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionPosition = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
         }
      } else {
         // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
         // TYPE_ALARM, whose value is 4.
         switch(type) {
            case 1:
               setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionPosition = -1;
      }
   }

   /**
    * Stores the group and row, confirms with the user, then opens the system write-settings screen
    * for this package; onActivityResult rechecks the grant and continues with requestSetSound.
    */
   private void requestWriteSettings(int type, int position)
   {
      pendingPermissionRequest = type;
      pendingPermissionPosition = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            switch(which) {
               default:
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingPermissionPosition = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // A package: URI makes the settings screen open on this app's own entry.
                  intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface)
         {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
         }
      });
   }

   /**
    * Sets shuffle on both this screen's playlist and the service's playlist, which can be separate
    * objects, and stores the mode name so getCurrentPlaylistMode and later builds use it.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if(playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences playerPrefs = getPlayerPrefs();
      if(playerPrefs != null) {
         SharedPreferences.Editor editor = playerPrefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Sets repeat on the service and on this screen's playlist and stores the name; every playlist
    * build and load in this class sets OFF regardless of the stored value.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if(audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences playerPrefs = getPlayerPrefs();
      if(playerPrefs != null) {
         SharedPreferences.Editor editor = playerPrefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setTimeText(String text) {
      // The view is looked up lazily; when the layout has no time view the text is dropped.
      if(timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if(timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * ringtoneType must be 1, 2 or 4, because the error toasts pass it on to getSoundTypeName.
    */
   private void setTrackAsSound(int position, int ringtoneType)
   {
      // Checks in order that external storage is mounted, a playlist exists, the row is valid, the
      // item isn't a live stream, and, for ringtones only, the device has telephony; each failure
      // shows its own long toast, and otherwise SetRingtoneService gets the item, the playlist
      // folder and the type.
      String mountState = Environment.getExternalStorageState();
      // Only the plain mounted state passes; a read-only mount fails this check.
      boolean isReadWrite = "mounted".equals(mountState);
      if(isReadWrite) {
         if(playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                    getSoundTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).show();
               } else if(hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                                           getSoundTypeName(ringtoneType)),
                                           Toast.LENGTH_LONG).show();
      }
   }

   private void setTrackTitle(String title) {
      // statusText is set even when the view is missing, so the text survives in the saved
      // instance state.
      statusText = title;
      if(titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if(titleView != null) {
         titleView.setText(title);
      }
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons call the same listener, which tells them apart by the which argument; back
      // press or an outside tap goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         // The toast is created once with empty text and reused; null or empty messages are
         // skipped.
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Called from fetch callbacks that may run off the main thread: pending fields are cleared at
    * once, then the handler removes the progress dialog, fills the dialog fields and opens the
    * info dialog, in that order so onPrepareDialog finds the new values.
    */
   private void showTrackInfo(final AudioItem item, final LoadResult trackInfo)
   {
      pendingTask = null;
      pendingTrackItem = null;
      if(this.handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run()
            {
               Radio100589.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
               String extraInfo;
               // LoadResult.empty() stands for no metadata. Only real info adds the status,
               // listener and bitrate lines.
               if(trackInfo != null && trackInfo != LoadResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // Example: item title Station with stream title Song X gives Station, a blank
                  // line, then Song X.
                  trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : item.title;
                  // A non-zero status shows the online string, zero the offline one; listener
                  // counts and bitrate follow on their own lines.
                  extraInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                 + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                 + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                 + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                 + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               } else {
                  Radio100589.this.trackInfoTitle = item.title;
                  extraInfo = "";
               }
               Radio100589.this.trackInfoShoutcast = extraInfo;
               // Artist, album and year are emptied so values from an earlier track don't appear;
               // onPrepareDialog hides those rows when they are empty.
               Radio100589.this.trackInfoArtist = "";
               Radio100589.this.trackInfoAlbum = "";
               Radio100589.this.trackInfoYear = "";
               Radio100589.this.trackInfoDescription = item.description;
               // A new dialog opens at the top; a non-zero value comes only from the saved
               // instance state after recreation.
               Radio100589.this.trackInfoScrollY = 0;
               Radio100589.this.showingTrackInfo = true;
               Radio100589.this.showDialog(DIALOG_TRACK_INFO_ID);
               Radio100589.this.isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * The pause button shows only when playing is reported and the service holds this playlist;
    * otherwise the play button shows. Example: another screen's playlist playing gives the play
    * button here.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = isPlaying && isPlayingPlaylist();
      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         if(playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updatePlaybackState()
   {
      // Does nothing unless the service holds this screen's playlist, leaving the controls as they
      // are.
      if(audioService != null && isPlayingPlaylist()) {
         if(audioService.hasTrack()) {
            if(titleView == null) {
               // Runs only while titleView is null, that is on first use, after playTrack, or
               // after onStop cleared it, so a title set by a broadcast isn't overwritten on each
               // call.
               setTrackTitle(audioService.getNowPlayingText());
            }
            int value = audioService.getPosition();
            String valueText = value != -1 ? TimeFormatter.format(value) : "0:00";
            setTimeText(valueText);
            if(audioService.isPlaying()) {
               if(timeCurrentView != null) {
                  // removeCallbacks before postDelayed keeps a single update chain running.
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Creates the adapter the first time, with this activity as its listeners, and later only swaps
    * the playlist in; then it scrolls to the saved row and runs any pending auto-play.
    */
   private void updatePlaylistView()
   {
      if(recyclerView == null) {
         return;
      }
      if(recyclerView.getAdapter() == null) {
         // The adapter receives the playlist object itself, so changes to its current index show
         // on the next redraw.
         recyclerView.setAdapter(
            new PlaylistAdapter(Radio100589.this, Radio100589.this, Radio100589.this, playlist, R.layout.audio_list_row_radio100589));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if(pref != null) {
         int listIndex = pref.getInt("listIndex", 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if(playlist != null && audioService != null) {
         if(autoPlayTrack >= 0) {
            boolean isLoaded = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. In both branches the request is dropped afterwards, whether or not it
            // played.
            if(audioService.isStopped() || (audioService.isPaused() && isLoaded == false)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if(autoPlayPending) {
            boolean isLoaded = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && isLoaded == false)) {
               playTrack(0);
            }
         } else {
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Expands the refresh action view as progress when the menu item exists; otherwise it sets
    * progressWhenReady so onCreateOptionsMenu does it later.
    */
   private void updateRefreshMenu() {
      boolean startProgressWhenReady;
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
      progressWhenReady = startProgressWhenReady;
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if(position < 0) {
         return;
      }
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Play sends a play intent for the playlist's current index (0 with no playlist) with player
    * type 3; pause and stop only forward their actions. Previous and next reach the service only
    * while it plays this playlist; otherwise they move the local index and redraw the list without
    * starting playback.
    */
   @Override
   public void onClick(View view)
   {
      if(view != null) {
         switch(view.getId()) {
            case R.id.play:
               if(audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  Intent action = new Intent(audioService.getPlayAction(), null, this,
                                                audioService.getClass());
                  action.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  action.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                  startService(action);
                  String eventName = getAnalyticsEvent();
                  String style = getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if(audioService != null) {
                  Intent action = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                  startService(action);
               }
               break;
            case R.id.stop:
               if(audioService != null) {
                  Intent action = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                  startService(action);
               }
               break;
            case R.id.prev:
               if(isPlayingPlaylist()) {
                  Intent action = new Intent(audioService.getPreviousAction(), null, this,
                                                audioService.getClass());
                  startService(action);
               } else {
                  if(playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if(isPlayingPlaylist()) {
                  Intent action = new Intent(audioService.getNextAction(), null, this,
                                                audioService.getClass());
                  startService(action);
               } else {
                  if(playlist != null) {
                     playlist.next(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.indicator_shuffle:
               // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode
               // rather than the playlist field.
               Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
               if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
               // the cycle starts at OFF.
               Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch(repeatMode) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  default:
                     break;
               }
               break;
         }
      }
   }

   /**
    * Each entry's group id names the action and its item id carries the row position, which
    * onContextItemSelected reads back. With the allow flags as declared, only the info entry (for
    * a non-null item) and the share entry are added.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      if(playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if(ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if(notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if(alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if(shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      // An item id of -1 carries no row, so it goes straight to the base class.
      if(itemId == -1) return super.onContextItemSelected(item);
      switch(item.getGroupId()) {
         // Group 6 only stores the item and opens the progress dialog; the fetch itself starts in
         // onPrepareDialog for that dialog.
         case 6:
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null) {
                  audioItem.type.isLiveStream();
                  pendingTrackItem = audioItem;
                  this.showDialog(DIALOG_GETTING_TRACK_INFO_ID);
               }
            }
            break;
         case 1:
            if(ringtoneAllowed) {
               // Setting a sound needs write-settings access first; without it the flow goes
               // through the system settings screen and continues in onActivityResult.
               if(canWriteSettings()) {
                  requestSetSound(1, itemId);
               } else {
                  requestWriteSettings(1, itemId);
               }
            }
            break;
         case 2:
            if(notificationAllowed) {
               if(canWriteSettings()) {
                  requestSetSound(2, itemId);
               } else {
                  requestWriteSettings(2, itemId);
               }
            }
            break;
         case 3:
            if(alarmAllowed) {
               if(canWriteSettings()) {
                  requestSetSound(3, itemId);
               } else {
                  requestWriteSettings(3, itemId);
               }
            }
            break;
         case 4:
            if(shareAllowed) {
               Intent shareIntent = null;
               if(playlist != null) {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  if(selectedItem != null) {
                     String text = buildListeningText(selectedItem);
                     // Falls back to the app name in the listening_to text when the built text is
                     // empty.
                     if(text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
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
               if(shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         // Group 11 downloads one item and then plays it: the pending play intent carries the row,
         // player type 3, playlist id, manager prefix, title and a pending load intent. Without a
         // bound cache service the same request goes through a DOWNLOAD intent.
         case 11:
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                  // A fresh code from RequestCodes for the play PendingIntent, so it isn't merged
                  // with an earlier one.
                  int id = RequestCodes.next();
                  Playlist thePlaylist = playlist;
                  String title = audioItem.title;
                  final Intent autoPlayIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                  autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                  autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                  if(thePlaylist != null) {
                     autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", thePlaylist.id);
                  }
                  autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio100589_PlaylistManager.getPackagePrefix());
                  if(title != null && title.isEmpty() == false) {
                     autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio100589_PlaylistManager.createLoadIntent(this, "Radio100589_playlist.json");
                  // Each PendingIntent gets a new request code from RequestCodes, so it is not
                  // merged with an earlier one that has the same action and component.
                  PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                  autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                  final PendingIntent pendingPlayIntent = PendingIntent.getService(this, id, autoPlayIntent, 0);
                  if(pendingPlayIntent != null) {
                     // Download only this file, then play it
                     if(audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                     } else {
                        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(intent);
                     }
                     String eventName = getAnalyticsEvent();
                     String style = getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Group 12 downloads without playing afterwards, through the bound service or a DOWNLOAD
         // intent with AUTOPLAY false.
         case 12:
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                  if(audioCacheService != null) {
                     audioCacheService.download(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling a download needs the bound cache service; without it nothing happens.
            if(playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop act only when the row is the service's current track of this
            // playlist, so a long press on another row can't stop playback.
            if((audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent action = new Intent(audioService.getPauseAction(), null, this,
                                             audioService.getClass());
               startService(action);
            }
            break;
         case 17:
            if((audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
               audioService.playerType = 3;
               audioService.setAutoStart(false);
               Intent action = new Intent(audioService.getStopAction(), null, this,
                                             audioService.getClass());
               startService(action);
            }
            break;
         case 18:
            if((audioService != null && playlist != null)) {
               // Group 18 resets a row's saved progress to 0; for the playing row the service
               // position is reset as well, and without a cache service only that case redraws.
               boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
               boolean updateView = false;
               if((isPlaying)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  // For the playing row, the service's track is taken back to its start before
                  // the cache entry is reset.
                  audioService.resetPosition();
                  if(audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  }
                  updateView = true;
               } else if(audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                  updateView = true;
               }
               if(updateView) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if(audioItem != null) {
                  if(audioCacheService != null) {
                     // The cached file is deleted through the bound service, or through a DELETE
                     // intent when it isn't bound.
                     audioCacheService.deleteItem(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      // Every handled group reports true, even when a check inside skipped the action.
      return true;
   }

   /**
    * Sets up the control stub, buttons and list, restores the dialog and title state, reads the
    * auto-play request only on first creation, then either asks the manager for the playlist or
    * builds it directly from the resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio100589_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated root keeps the id from its own layout file instead of taking
         // the stub's id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         playButton.setOnClickListener(this);
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if(stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if(stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(com.zaldedex.Classic.Country.Music.R.id.recycler);
      // improve performance if you know that changes in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(accentColor == -1) {
         accentColor = AppUtils.getAccentColor(this);
      }
      boolean trackInfoPending = false;
      if(savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key must match the one written in onSaveInstanceState exactly.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingTrackItem != null) {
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
         if(statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      // Only a fresh start reads the auto-play extra, so recreation after rotation doesn't start
      // the track again.
      if(intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // When the manager isn't already expanding: an expandable playlist is loaded through the
      // manager, with age limit 0 instead of one day when a track info dialog was open or pending;
      // otherwise the playlist is built synchronously and shown at once.
      if(Radio100589_PlaylistManager.isExpanding(this) == false) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio100589_track_types, R.array.Radio100589_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist( (showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio100589/radio_playlist_401260_432666_100589";
            builder = builder.fromResources(this, R.array.Radio100589_track_files, R.array.Radio100589_track_titles,
                                         R.array.Radio100589_track_descriptions, R.array.Radio100589_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getCurrentPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = this.getClass().getName();
            playlist = builder.build();
            updatePlaylistView();
         }
      } else {
         // While the manager is busy no new request is sent; the flags are computed only on a
         // fresh start, and refresh progress is shown if a load is running.
         if(savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100589_track_types, R.array.Radio100589_track_files);
            needRefreshAction = playlistExpandable;
         }
         if(Radio100589_PlaylistManager.isLoading(this)) {
            updateRefreshMenu();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         screenRotation = display.getRotation();
      }
      // -1 makes applyToolbarTheme take the foreground color from the toolbar theme.
      applyToolbarTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch(id) {
         case DIALOG_TRACK_INFO_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState look up
            // its children.
            trackInfoView = factory.inflate((int)(R.layout.audio_track_info), null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                  // Cleared on OK or cancel so onSaveInstanceState doesn't restore a closed
                  // dialog.
                  showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
         case DIALOG_GETTING_TRACK_INFO_ID:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(((CharSequence)(getString(R.string.getting_track_info))));
            dialog.setIndeterminate((boolean)true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling stops the running fetch and discards the dialog with removeDialog,
                  // so the next showDialog builds it afresh.
                  if(pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
               }
            });
            return dialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu aMenu)
   {
      MenuInflater aInflater = getMenuInflater();
      aInflater.inflate(R.menu.radio_list_options_menu, aMenu);
      // The shuffleActionShown flag governs the share item: it is pinned as an always-visible
      // action with its icon when set, and removed otherwise.
      if(shuffleActionShown) {
         MenuItem menuShare = aMenu.findItem(R.id.share);
         if(menuShare != null) {
            menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(menuShare != null) {
               menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         aMenu.removeItem(R.id.share);
      }
      // The refresh item is kept only when a refresh action is needed; a progress request made
      // before the menu existed is applied here.
      if(needRefreshAction) {
         refreshMenuItem = aMenu.findItem(R.id.refresh);
         if(progressWhenReady) {
            updateRefreshMenu();
         }
      } else {
         refreshMenuItem = null;
         aMenu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(aInflater, aMenu, false);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves scroll and track state each time the screen leaves the foreground.
      savePlaybackState();
      configChanging = false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // A running fetch is cancelled and the service reference dropped so late callbacks find
      // nothing pending.
      if(pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * For the info dialog, each of the artist, album, year, stream status and description rows
    * shows its heading, divider and text when it has a value and hides all three when empty. For
    * the progress dialog, it starts the fetch that suits the pending item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if(id == DIALOG_TRACK_INFO_ID) {
         if(showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById((int)(R.id.title_text));
            if(titleText != null) {
               // A missing or empty title shows the track_has_no_title string.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById((int)(R.id.artist_heading));
            View artistLine = trackInfoView.findViewById((int)(R.id.artist_line));
            TextView artistText = (TextView)trackInfoView.findViewById((int)(R.id.artist_text));
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if(artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById((int)(R.id.album_heading));
            View albumLine = trackInfoView.findViewById((int)(R.id.album_line));
            TextView albumText = (TextView)trackInfoView.findViewById((int)(R.id.album_text));
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if(albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById((int)(R.id.year_heading));
            View yearLine = trackInfoView.findViewById((int)(R.id.year_line));
            TextView yearText = (TextView)trackInfoView.findViewById((int)(R.id.year_text));
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if(yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById((int)(R.id.shoutcast_heading));
            View shoutcastLine = trackInfoView.findViewById((int)(R.id.shoutcast_line));
            TextView shoutcastText = (TextView)trackInfoView.findViewById((int)(R.id.shoutcast_text));
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById((int)(R.id.description_heading));
            View descriptionLine = trackInfoView.findViewById((int)(R.id.description_line));
            TextView descriptionText = (TextView)trackInfoView.findViewById((int)(R.id.description_text));
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if(descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById((int)(R.id.scrollview));
                  if(scrollView != null) {
                     // Posted so the scroll runs after the text has been laid out; scrolling
                     // earlier has no content height to move through.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, Radio100589.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == DIALOG_GETTING_TRACK_INFO_ID) {
         // Live streams fetch stream info unless the link failed last time, in which case the
         // dialog shows without it; files use AssetInfoTask for assets and RemoteTrackInfoTask
         // otherwise. With no pending item, such as after recreation, the progress dialog is
         // removed at once.
         final AudioItem item = pendingTrackItem;
         String item_cacheUri;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(isNewBadHtml(item.uri)) {
                  item_cacheUri = item.uri;
                  pendingTrackItem = item;
                  StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                     @Override
                     public final void onResult(LoadResult trackInfo)
                     {
                        showTrackInfo(item, trackInfo);
                     }

                     @Override
                     public final void onError(String link, int error)
                     {
                        pendingTask = null;
                        pendingTrackItem = null;
                        // Records the failing link so a repeat request for the same stream skips
                        // the network fetch.
                        lastBadHtml = link;
                        if(handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public final void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                              }
                           });
                        }
                     }
                  };
                  StreamInfoTask task = new StreamInfoTask(listener);
                  pendingTask = task;
                  String[] params = new String[] { item_cacheUri };
                  task.execute(params);
               } else {
                  showTrackInfo(item, LoadResult.empty());
               }
            } else {
               item_cacheUri = item.uri;
               pendingTrackItem = item;
               TrackInfoCallback listener = new TrackInfoCallback() {
                  // A file has no stream status, so its dialog shows the item's own title and
                  // description; a file that cannot be read (null) only closes the progress.
                  @Override
                  public final void onTrackInfo(TrackInfo trackInfo)
                  {
                     if(trackInfo == null) {
                        onFail(item.uri, null);
                        return;
                     }
                     // Passing null takes the no-metadata branch of showTrackInfo, so the dialog
                     // shows the item's title and description.
                     showTrackInfo(item, null);
                  }

                  public final void onFail(String link, Exception error)
                  {
                     pendingTask = null;
                     pendingTrackItem = null;
                     if(handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run()
                           {
                              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                           }
                        });
                     }
                  }
               };
               if(item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  pendingTask = task;
                  try {
                     String assetFilePath = item_cacheUri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Example: folder tracks and URI a.mp3 give tracks/a.mp3; a null or empty
                     // folder leaves the URI as it is.
                     if(folder != null && "".equals(folder) == false) {
                        assetFilePath = folder + "/" + assetFilePath;
                     }
                     // AssetManager.openFd throws IOException for a missing asset and for one
                     // stored compressed in the package.
                     AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                     AssetFileDescriptor[] params = new AssetFileDescriptor[] { afd };
                     task.execute(params);
                  }
                  catch(IOException ioe) {
                     // Same cleanup as onFail: clear the pending fields and remove the progress
                     // dialog on the main thread.
                     ioe.printStackTrace();
                     pendingTask = null;
                     pendingTrackItem = null;
                     if(handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run()
                           {
                              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                  pendingTask = task;
                  String[] params = new String[] { item_cacheUri };
                  task.execute(params);
               }
            }
         } else if(handler != null) {
            handler.post(new Runnable() {
               @Override
               public final void run()
               {
                  removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shuffle items set the mode but leave handled false, so the base class sees them too; repeat
    * items count as handled only with a playlist. Share builds text from the service, the playlist
    * or the app name; refresh saves state then expands; other items go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;

      switch(item.getItemId()) {
         case R.id.shuffle_mode_off:
            handled = false;
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;
         case R.id.shuffle_mode_on:
            handled = false;
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;
         case R.id.repeat_mode_off:
            handled = false;
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            handled = false;
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            handled = false;
            if(playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.share: {
            String listeningToText = "";
            // Example: now-playing text Song A and a current item with shareable URI U give the
            // listening_to text for Song A, a space, then U; the no_track text is never shared.
            if(audioService != null && audioService.hasTrack()) {
               String currentName = audioService.getNowPlayingText();
               if(currentName != null && currentName.length() > 0) {
                  if(currentName.equals(getString(R.string.no_track)) == false) {
                     listeningToText = getString(R.string.listening_to, currentName);
                  }
               }
               AudioItem selectedItem = audioService.getCurrentItem();
               if(selectedItem != null) {
                  if(selectedItem.hasShareableUri()) {
                     if(listeningToText.length() > 0) {
                        listeningToText = listeningToText + " ";
                     }
                     listeningToText = listeningToText + selectedItem.uri;
                  }
               }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
               // With no track in the service, the playlist's current row is described instead,
               // when it has one.
               listeningToText = buildListeningText(playlist.getCurrentItem());
            }
            if(listeningToText.length() == 0) {
               listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(shareIntent);
            break;
         }
         case R.id.refresh: {
            // Saving first stores the current row, so updatePlaylistView can scroll back to it
            // after the expanded playlist arrives.
            savePlaybackState();
            refreshPlaylist();
            String eventName = getAnalyticsEvent();
            String style = getActivityTitleForAnalytics();
            break;
         }
         case R.id.stop:
            if(audioService != null) {
               Intent action = new Intent(audioService.getStopAction(), null, Radio100589.this,
                                             audioService.getClass());
               startService(action);
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         default:
            handled = false;
            break;
      }
      if(handled == false) {
         if(super.onOptionsItemSelected(item) == false) {
            return false;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Request codes 1 to 3 are the menu groups passed by requestSetSound; the sound is set only
    * when the first result is a grant. The pending pair is cleared afterwards on every path,
    * including denial and an empty result array.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionPosition = -1;
   }

   /**
    * On return from the write-settings screen the grant is checked again; if granted and a request
    * waits, requestSetSound runs again and may still ask for storage permission.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case WRITE_SETTINGS_REQUEST:
            boolean gotPermission = canWriteSettings();
            if(gotPermission) {
               if(pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                  requestSetSound(pendingPermissionRequest, pendingPermissionPosition);
               }
            } else {
               pendingPermissionRequest = -1;
               pendingPermissionPosition = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * For expandable playlists, ads refresh and the manager's last status decides the follow-up:
    * EXPANDED runs a fresh expand, SAVED loads the saved copy with a one-day limit, and any other
    * status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if(playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio100589_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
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
      // Marks a configuration change in progress until the next onPause.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys mirror those read in onCreate; the dialog's scroll position is read from its live view
    * only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if(pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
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
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service with a START intent and player type 3 unless a bind is already done
    * or pending, binds the cache service, and registers the three local receivers. Each receiver
    * is created only when null, and onStop nulls them, so every onStart registers them once.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if(serviceBound == false && serviceBinding == false) {
         serviceBinding = true;
         Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if(cacheConnected == false) {
         // bindService returns true once binding has started, before onServiceConnected runs;
         // onStop uses this flag to decide on unbinding.
         cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      if(audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
         }
      }
      if(ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }
      if(playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100589.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }
      // Shows the current state at once, without waiting for the next broadcast.
      updatePlaybackState();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds both services, unregisters the receivers, drops cached views so they are
    * looked up again, and collapses the refresh progress.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      boolean canSave = playlistExpandable && Radio100589_PlaylistManager.isSavingOrExpanding(this) == false;
      if(canSave) {
         savePlaylist();
      }
      if(cacheHandler != null) {
         cacheHandler.cancel(true);
         cacheHandler = null;
      }
      if(serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         // Resetting serviceBinding lets the next onStart bind again.
         serviceBinding = false;
      }
      if(cacheConnected) {
         unbindService(cacheConnection);
         cacheConnected = false;
         audioCacheService = null;
      }
      if(audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      titleView = null;
      seekBar = null;
      hideRefreshMenu();
   }

   @Override
   protected void onToolbarSwatchReady(int bgColor, int fgColor)
   {
      // -1 keeps the current background; any other color is applied to the control bar as well.
      if(bgColor != -1) {
         toolbarColor = bgColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(fgColor);
   }

   /**
    * With fgColor -1 the color comes from the toolbar theme's text color; otherwise the given
    * color is used. Play, pause and stop icons are tinted with SRC_IN, and the title and time
    * texts take the same color.
    */
   private void applyToolbarTheme(int fgColor) {
      int themeId;
      if(fgColor == -1) {
         themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            toolbarIconColor = fgColor;
         }
      } else {
         toolbarIconColor = fgColor;
      }
      iconCurrentColor = toolbarIconColor;
      themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         iconCurrentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarIconColor);
      }
      int color = toolbarIconColor;
      ImageView playIcon = (ImageView)findViewById(R.id.play);
      if(playIcon != null) {
         playIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if(pauseIcon != null) {
         pauseIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView)findViewById(R.id.track_title);
      if(titleText != null) {
         titleText.setTextColor(color);
      }
      TextView timeText = (TextView)findViewById(R.id.time_current);
      if(timeText != null) {
         timeText.setTextColor(color);
      }
      ImageView stopIcon = (ImageView)findViewById(R.id.stop);
      if(stopIcon != null) {
         stopIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static checker with the material key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void setContentView()
   {
      // audio_main must contain the views looked up by id elsewhere, including the control stub,
      // the list, the ad layout and the track title and time texts.
      setContentView(R.layout.audio_main);
   }

}
