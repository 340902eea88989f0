/*
 * Drives a radio-station screen: a RecyclerView of playlist tracks, a control bar with play, pause
 * and stop, and dialogs that show track details. Playback is handed to a bound AudioService and
 * downloads to a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Radio75573_PlaylistManager, which
 * passes playlists through its static current playlist and reports back by local broadcast to
 * PlaylistManagerReceiver. The playlist, audioService and audioCacheService fields are shared by
 * the UI thread, the receivers, both service connections and CacheSyncTask, which reads them on a
 * background thread. onStart binds and registers and onStop unbinds and unregisters, so the
 * receivers only hear broadcasts between those two calls.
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
 * The activity is its own listener for the control-bar buttons and for row clicks and context
 * menus from PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu all act on the same
 * playlist field.
 */
public class Radio75573
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Background pass that brings every playlist item's cache entry in line with the files on disk
   * and with the player's live state. It is created and started in
   * cacheConnection.onServiceConnected and cancelled in onStop. Its Boolean result tells
   * onPostExecute whether the list must be redrawn.
   */
  final class CacheSyncTask
  extends AsyncTask<Object, Object, Object>
  {
    /**
     * Must be set before execute, because doInBackground and onPostExecute dereference it without
     * a null check.
     */
    Radio75573 activity;
    
    @Override
    protected final void onCancelled()
    {
      // Nothing to do.
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the UI thread, so playlist, audioCacheService and audioService, which the UI
      // thread can replace or set to null, are read once here. It returns TRUE only if at least
      // one cache entry or item status was changed.
      Playlist playlist = activity.playlist;
      AudioCacheService cache = activity.audioCacheService;
      AudioService audioService = activity.audioService;
      boolean refresh = false;
      String uri;
      // Both the playlist and the bound cache service are needed. Without either one nothing is
      // checked and FALSE is returned, so the list is not redrawn.
      if (playlist != null && cache != null)
      {
        // Read once per run, so a network change during the loop is only seen by the next sync
        // task.
        boolean allowAutoDownload = NetworkState.isDownloadAllowed();
        if (audioService != null)
        {
          // When the service holds some other playlist, currentItem is the empty item and
          // isThisPlaylist is false, so the PLAYING/STREAMING cleanup below treats every row as
          // not current and the live-state block at the loop's end is skipped.
          boolean isThisPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem =
            (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          // The size is read once. The loop checks isCancelled on each step, so a cancel(true)
          // from onStop ends it early, and the result then only covers the changes made so far.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount; i += 1)
          {
            if (isCancelled())
            {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              
              // Only uris that already have a cache entry get their flag and status reconciled.
              // The current-item status update further down runs whether or not this was true.
              if (cache.hasItem(uri))
              {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.cached)
                {
                  // A cached item is marked not cached only when its file is no longer on disk.
                  if (! activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    // Clear the cached flag because the file doesn't exist.
                    cache.setItemFlag(uri, false);
                    refresh = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED item becomes cached only when the file exists. Otherwise its
                  // status falls back to NONE. Either way the list is refreshed.
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    cache.setItemFlag(uri, true);
                  }
                  else
                  {
                    // Set the status to none because it's not in the cache.
                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  refresh = true;
                }
                // Start a queued download if downloading is allowed; otherwise
                // stop any playing state that doesn't belong to the current item.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Example: an entry is QUEUED, downloads are allowed, and the item is downloadable
                // and not a live stream, so cache.download starts it. This branch does not set
                // refresh. When downloads are not allowed, a QUEUED entry falls to the else-if,
                // which only matches PLAYING or STREAMING, so the entry stays queued.
                if (allowAutoDownload &&
                    cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && ! item.type.isLiveStream())
                  {
                    cache.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                          cacheState == CacheItem.CacheState.STREAMING) &&
                         (! isThisPlaylist || ! isCurrentItem))
                {
                  cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  refresh = true;
                }
              }
              // The current row's status comes from the service itself. A service that is neither
              // playing nor paused leaves cacheState null and writes nothing. While playing or
              // paused, refresh is set on every run, so each sync redraws the list.
              if (isThisPlaylist && isCurrentItem)
              {
                CacheItem.CacheState cacheState = null;
                // STREAMING is chosen over PLAYING when the service reports it is streaming. Both
                // count as playing here.
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    cacheState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (audioService.isPaused())
                {
                  cacheState = CacheItem.CacheState.PAUSED;
                }
                if (cacheState != null)
                {
                  cache.setItemStatus(uri, cacheState);
                  refresh = true;
                }
              }
            }
          }
        }
        else
        {
          // Only update cache attributes, because no track is playing or paused.
          int trackCount = playlist.size();
          // Same disk reconciliation as the branch above, but with no service there is no current
          // item to mark and no queued download is started.
          for (int i = 0; i < trackCount; i += 1)
          {
            if (isCancelled())
            {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              uri = item.uri;
              if (cache.hasItem(uri))
              {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.cached)
                {
                  // A cached entry whose file is still present needs no change and does not set
                  // refresh.
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  // Clear the cached flag because the file doesn't exist.
                  cache.setItemFlag(uri, false);
                }
                else
                {
                  // Entries that are neither cached nor DOWNLOADED are left as they are and do not
                  // set refresh.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    cache.setItemFlag(uri, true);
                  }
                  else
                  {
                    // Set the status to none because it's not in the cache.
                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after a flag or status was actually written, either by clearing the
                // cached flag or by settling a DOWNLOADED entry.
                refresh = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      // Always returns a non-null Boolean, which onPostExecute unboxes.
      return new Boolean(refresh);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean refresh = (Boolean) result;
      // Skipped after cancel, and when the activity has no list view or adapter, so a cancelled or
      // finished screen is not redrawn.
      if (! isCancelled() && refresh && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
  extends BroadcastReceiver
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
  
  /**
   * Handles the results that Radio75573_PlaylistManager broadcasts for load, expand, save and
   * error, and installs any new playlist into the activity, the adapter and, when allowed, the
   * service.
   */
  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field is replaced. The service follows the new playlist only
        // if it had no playlist or was holding this activity's old one, so playback of another
        // screen's playlist is left alone.
        boolean updateService = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = true;
        }
        // A loaded playlist is forced to repeat OFF, and its shuffle mode is taken from
        // getPlaybackMode, the stored one.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        // The loaded playlist is not carried in the intent. It is read from the manager's static
        // current playlist, the same slot savePlaylist and expandPlaylist fill.
        Playlist loadedPlaylist = Radio75573_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          loadedPlaylist.repeatMode = repeatMode;
          loadedPlaylist.shuffleMode = shuffleMode;
          // Called before the field is reassigned, so syncPlaylistWithService compares the
          // service's playlist against the old playlist when it decides whether to carry the
          // current track over.
          syncPlaylistWithService(loadedPlaylist);
          playlist = loadedPlaylist;
          refreshAdapter();
          // The loaded playlist, now with this screen's repeat and shuffle settings, is written
          // straight back through the manager.
          savePlaylist();
          if (updateService)
          {
            // Update the service with the loaded playlist.
            audioService.setPlaylist(playlist);
            // The same player type 3 that each hand-off of this playlist to the service in this
            // class sets.
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // If the service is paused on this playlist, the time text starts blinking at once, just
          // as a Paused broadcast would make it.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When there is no saved playlist to load, the playlist is rebuilt from the resource
        // arrays instead.
        expandPlaylist();
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same hand-over as PLAYLIST_LOADED, but here the field is replaced before
        // syncPlaylistWithService runs, so the comparison there is made against the expanded
        // playlist. No save follows, because expandPlaylist already asks the manager to save after
        // expanding.
        boolean updateService = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist expandedPlaylist = Radio75573_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          if (updateService)
          {
            // Update the service with the expanded playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when no playlist came back, so the refresh animation started by expandPlaylist
        // ends in every case.
        stopRefreshAnimation();
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must be a PlaylistStatus name, since valueOf throws
        // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an effect: it
        // stops the refresh animation that expandPlaylist started.
        String statusString =
          intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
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
  
  /**
   * Updates the control bar and the rows from AudioService broadcasts, but only while the service
   * is playing this activity's playlist.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about any other playlist are dropped entirely, so the control bar never shows
      // another screen's track or time.
      if (! isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString =
          intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
        intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and be a PlaybackState name: a null string makes
        // Enum.valueOf throw NullPointerException and an unknown one IllegalArgumentException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
          // Preparing shows the pause button, stops any blinking and starts the seek bar and time
          // at 0:00 for the new track.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          // On Stopped the title is cleared, unless it already shows the no-track text.
          case Stopped:
          {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                ! statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          // Paused shows the play button and makes the time blink, the state that
          // onServiceConnected and PLAYLIST_LOADED also restore.
          case Paused:
          {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }
          default:
          {
            break;
          }
        }
        // Every state change redraws the rows so their per-track state indicators follow the
        // service.
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter != null)
        {
          rawAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
      {
        // Both branches show the position as text. Only the seek bar branch also moves the bar,
        // because the bar may not exist in the control layout.
        if (seekBar != null)
        {
          int seekPosition =
            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          int seekPosition =
            intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Example: an empty or missing text shows no_track. A real text arriving while the service
        // is stopped, with any title other than no_track on screen, becomes "", so a stopped
        // player shows no stale track name.
        String nowPlayingText =
          intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              ! statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
      {
        // The service's error message takes the place of the track title. A missing message leaves
        // the title unchanged.
        String errorMessage =
          intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  } // AudioServiceReceiver class.
  
  /**
   * Builds the text used when sharing a track. Example: title "Song", album "A", no artist, year
   * "1999" gives "Song (A, 1999)", then a space and the uri if the item has a shareable uri. With
   * no title the uri alone is used. The result is always wrapped in the listening_to string, even
   * for a null item.
   */
  private String getListeningText(AudioItem item)
  {
    String listeningText = "";
    if (item != null)
    {
      String name = item.title;
      if (name == null || name.length() == 0)
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          listeningText = item.uri;
        }
      }
      else
      {
        listeningText = name;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          listeningText += " (";
          if (hasAlbum)
          {
            listeningText += album;
            if (hasArtist)
            {
              listeningText += ", " + artist;
            }
            if (hasYear)
            {
              listeningText += ", " + year;
            }
          }
          else if (hasArtist)
          {
            listeningText += artist;
            if (hasYear)
            {
              listeningText += ", " + year;
            }
          }
          else if (hasYear)
          {
            listeningText += year;
          }
          listeningText += ")";
        }
        if (item.hasShareableUri())
        {
          if (listeningText.length() > 0)
          {
            listeningText += " ";
          }
          listeningText += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, listeningText);
  }
  
  /**
   * Lowercases "Radio" and appends "_event", giving radio_event.
   */
  static private String getAnalyticsEventName()
  {
    return ("Radio".toLowerCase()) + "_event";
  }
  
  /**
   * -1 marks the accent colour as not yet read. onCreate fills it from AppUtils, and it is later
   * passed to AppUtils.getAppName for share text.
   */
  int accentColor = -1;
  private String statusText;
  private int toolbarColor;
  /**
   * -1 in both pending fields means no ringtone request is waiting. They hold the request code and
   * track across the permission dialogs and the settings screen, and each path that ends a request
   * sets them back to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting values, replaced when applyToolbarTheme runs, which onCreate calls with -1.
   */
  private int toolbarTextColor = -536870913;
  private int toolbarTint = -536870913;
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio75573_activity_title);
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
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  /**
   * Delegates to the single static ParentChecker shared by every instance, asking about
   * "material".
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  private static boolean flagEnabled = true;
  
  private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();
  
  /**
   * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog: the track info view
   * and the progress dialog shown while it loads.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Inflated once in onCreateDialog and reused by onPrepareDialog to fill the fields, and by
   * onSaveInstanceState to read the scroll position.
   */
  private View trackInfoView;
  /**
   * The track info fields are filled by setTrackInfo, shown by onPrepareDialog, and saved and
   * restored through the instance state so the dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * True while the track info dialog is up. Its OK button and cancel clear it, and
   * onTrackInfoReady sets it.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched and the task fetching it. They are set and cleared
   * together, and the item is saved in the instance state so a fetch can start again after
   * recreation.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  /**
   * Compared against a live-stream uri by isNewBadHtml, and saved and restored across recreation.
   * It is volatile because it may be read off the UI thread.
   */
  volatile String lastBadHtml;
  
  /**
   * bindRequested stops onStart from binding a second time before the first connection arrives.
   * Both flags are reset in onStop after unbinding.
   */
  private boolean playerBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  /**
   * Holds bindService's return value and then the connection status, so a failed bind is tried
   * again on the next onStart.
   */
  private boolean cacheConnected;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  
  private LocalBroadcastManager broadcastManager;
  
  private boolean playlistExpandable;
  /**
   * autoPlayTrack -1 means no track was requested. Whichever of playbackConnection and
   * refreshAdapter first sees both a playlist and a service uses and clears these.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
   */
  private boolean retainedInstance;
  
  private CacheListener cacheListener;
  
  /**
   * True while the refresh animation should run. If the menu item does not exist yet,
   * onCreateOptionsMenu starts it later. It is saved across recreation.
   */
  private boolean refreshInProgress;
  
  private CacheSyncTask cacheSyncTask;

  /**
   * Whether the refresh menu item is kept, which only happens for expandable playlists.
   */
  private boolean needsRefresh;
  
  private boolean shareVisible = true;
  
  private MenuItem refreshMenuItem;
  
  /**
   * The playlist shown here. It may be replaced by the manager receiver or by the service's own
   * instance in onServiceConnected, and CacheSyncTask reads it from its background thread.
   */
  private Playlist playlist;
  
  /**
   * Created with the activity on the UI thread, so the runnables posted to it run on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  /**
   * A swatch equal to 0xffffffff leaves the control bar colour unchanged. The text colour is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != 0xffffffff)
    {
      toolbarColor = swatchColor;
      LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
      if (controlBar != null)
      {
        controlBar.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }
  private boolean timeBlinkOn = false;
  /**
   * Each run of the blinker flips the time view between visible and invisible, with timeBlinkOn
   * holding the next state. stopBlinking forces it back to visible.
   */
  private Blinker progressBlinker =
    new Blinker(new Runnable()
    {
      @Override
      public final void run()
      {
        if (timeView != null)
        {
          timeView.setVisibility(timeBlinkOn?
            View.VISIBLE:
            View.INVISIBLE);
          timeBlinkOn = ! timeBlinkOn;
        }
      }
    });
  /**
   * Builds each managed dialog the first time its id is shown. The progress dialog is removed
   * after each use, so it is rebuilt every time. The info dialog's OK button and cancel both clear
   * showingTrackInfo, and cancelling the progress dialog cancels the fetch task and drops the
   * pending item.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog dialog = null;
    switch (dialogId)
    {
    case TRACK_INFO_DIALOG_ID:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog =
        new AlertDialog.Builder(this).
        setTitle(R.string.track_info_dialog_title).
        setView(trackInfoView).
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).
        setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).
        create();
      break;
    case GETTING_TRACK_INFO_DIALOG_ID:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancel the task.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
        });
      dialog = progress;
      break;
    default:
      // Use the default Dialog implementation.
      dialog = super.onCreateDialog(dialogId);
      break;
    }
    return dialog;
  }
  /**
   * Sets up the control bar, the list and the restored state, then decides how to get a playlist:
   * load it through the manager, build it from resources, or wait for a manager run already in
   * progress.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio75573_activity_title);
    
    // Inflate the optional permanent toolbar.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is replaced by the radio_controls layout. With NO_ID the inflated root keeps its
    // own layout id rather than taking one from the stub.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        // Inflating failed. Hide the ViewStub.
        stub.setVisibility(View.GONE);
      }      
    }
    
    // Setup the play button.
    if (playButton == null)
    {
      // The button may have been inflated at this point.
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      // The button may have been inflated at this point.
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      // The button may have been inflated at this point.
      stopButton =
        (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    
    // The recycler view must exist in audio_main, since it is used without a null check here and
    // in many later methods.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1)
    {
      // Get the requested station.
      accentColor = AppUtils.getAccentColor(this);
    }
    // The local flag is also set when an info fetch was pending, while the field only takes the
    // saved dialog flag. Both feed the playlist age limit chosen below.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo =
        savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The keys must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem =
        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
      {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      refreshInProgress =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Read only on a fresh launch, so a recreated activity does not auto-play the requested track
    // again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack =
        intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager is already loading or expanding, no new request is made, and its result is
    // left to the PlaylistManagerReceiver registered in onStart.
    if (! Radio75573_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio75573_track_types, R.array.Radio75573_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        // Load the playlist.
        long maxAgeMS = 0;
        // Example: on a fresh start maxAgeMS is 86400 * 1000 = 86,400,000 ms, one day. When
        // recreated with the info dialog showing or a fetch pending, 0 is passed instead.
        if (! this.showingTrackInfo && ! showingTrackInfo)
        {
          maxAgeMS = 86400 * 1000;
        }
        loadPlaylist(maxAgeMS);
      }
      else
      {
        // A playlist that is not expandable is built here from the resource arrays, synchronously
        // and without the manager.
        Playlist.PlaylistExpander expander =
          new Playlist.PlaylistExpander(this);
        // This name must match the one in expandPlaylist, because Playlist.isSameAs may compare
        // playlists built by either path.
        expander.path = "Radio75573/radio_playlist_401260_432666_75573";
        Playlist.PlaylistExpander tracksExpander =
          expander.fromResources(this,
                   R.array.Radio75573_track_files, R.array.Radio75573_track_titles,
                   R.array.Radio75573_track_descriptions, R.array.Radio75573_track_types);
        tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaybackMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.ownerClassName = getClass().getName();
        playlist = tracksExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      // Only on a fresh launch. Otherwise both flags came back from the saved state.
      if (savedInstanceState == null)
      {
        // Figure out if the playlist is expandable or not.
        needsRefresh = playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio75573_track_types, R.array.Radio75573_track_files);
      }
      // Keeps the refresh animation going while an expansion started earlier is still running.
      if (Radio75573_PlaylistManager.isExpanding(this))
      {
        updateRefreshMenuItem();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this,
               (LinearLayout) findViewById(R.id.contentAdLayout));
    // The current display rotation is recorded in lastRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
    
    // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
    applyToolbarTheme(-1);
  }
  /**
   * Applies one text colour to the play, pause and stop icons and to the title and time texts.
   * onCreate calls it with -1, and onToolbarSwatchReady calls it with the swatch's text colour.
   */
  private void applyToolbarTheme(int textColor)
  {
    // -1 (0xffffffff) means no text color was supplied, so the popup theme's text color is used.
    // If the theme cannot be resolved, the previous color is kept.
    if (textColor == 0xffffffff)
    {
      int themeResId =
        ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        // Set the default text color to the theme color.
        textColor =
            ThemeUtils.getTextColor(ThemeUtils.
                getThemedContext(this, themeResId));
        this.toolbarTextColor = textColor;
      }
    }
    else
    {
      this.toolbarTextColor = textColor;
    }
    
    // The tint starts as the text colour and is replaced by the theme's tint when a toolbar theme
    // exists.
    toolbarTint = this.toolbarTextColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      // The tint is computed and stored in toolbarTint, while the buttons and texts below use
      // toolbarTextColor.
      toolbarTint =
        ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
    }
    
    // Set the colors of the image buttons.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null)
    {
      view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
    {
      view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarTextColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(this.toolbarTextColor);
    }
    view = (ImageView) findViewById(R.id.stop);
    if (view != null)
    {
      view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean success = super.onPrepareOptionsMenu(menu);
    return success;
  }
  /**
   * Menu handler. A case that leaves success false also passes the item to the superclass, which
   * the two shuffle cases do even after changing the mode. The method returns true only for items
   * fully handled here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean success = true;
    switch (item.getItemId())
    {
      case R.id.shuffle_mode_on:
      {
        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
        success = false;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        success = false;
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          success = false;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          success = false;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          success = false;
        }
        break;
      }
      // Always shows the no-current-track message, whatever is playing.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // The share text is chosen in order: the service's now-playing text plus a shareable uri,
      // then the playlist's current item, then the app name. Example: when the service has no
      // track and the playlist index is -1, the app name is shared.
      case R.id.share:
      {
        String trackName = "";
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              ! nowPlaying.equals(getString(R.string.no_track)))
          {
            trackName = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri())
          {
            if (trackName.length() > 0)
            {
              trackName += " ";
            }
            trackName += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          trackName = getListeningText(playlist.getCurrentItem());
        }
        if (trackName.length() == 0)
        {
          // Get the station name.
          trackName =
            getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
        startActivity(shareIntent);
        break;
      }
      // The list position and player state are saved before the playlist is rebuilt.
      case R.id.refresh:
      {
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      default:
      {
        success = false;
        break;
      }
    }
    if (! success)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  /**
   * Binds both services and registers the three receivers. onStop undoes all of this, so each
   * start registers them again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Read the play mode preference for this application.
    playerType =
      PodcastPreferences.getPlayerType(this);
    if (! playerBound && ! bindRequested)
    {
      bindRequested = true;
      // The START action and the player type extra travel with the bind intent. BIND_AUTO_CREATE
      // creates the service if it is not running.
      Intent serviceIntent =
        new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (! cacheConnected)
    {
      cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // The null checks stop a second registration if onStart runs again without an onStop between.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
      filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
      filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
      filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Updates the control bar from whatever is bound now. onServiceConnected repeats this once the
    // service arrives.
    refreshPlaybackUi();
  }
  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and player state are stored on every pause, so refreshAdapter and later
    // launches can restore them.
    savePlaybackState();
    retainedInstance = false;
  }
  /**
   * Called after onStop. The receivers were gone while the activity was stopped, so the manager's
   * status is read back: an expanded result is installed through expandPlaylist, and a saved one
   * is reloaded if older than a day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      
      // Receivers are removed in onStop(), so the status must be read again.
      PlaylistStatus status =
        Radio75573_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        // Expand the playlist now.
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        // Reload the playlist if it's older than a day.
        loadPlaylist(86400 * 1000);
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
  protected void onStop()
  {
    // Saves the playlist unless the manager is already saving or expanding. The sync task is
    // cancelled before unbinding, then both services are unbound and the receivers removed.
    // audioCacheService is cleared here, while audioService stays set until onDestroy.
    super.onStop();
    
    if (playlistExpandable &&
        ! Radio75573_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (playerBound)
    {
      unbindService(playbackConnection);
      playerBound = false;
      bindRequested = false;
    }
    if (cacheConnected)
    {
      unbindService(cacheConnection);
      cacheConnected = false;
      audioCacheService = null;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // progressUpdater may be posted on either view, so its callbacks are removed from both.
    if (timeView != null)
    {
      timeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null)
    {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Dropping these references makes the next title or progress update look the views up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  /**
   * Builds the options menu, keeping share and refresh only when enabled, and starts the refresh
   * animation if it was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is kept for updateRefreshMenuItem and stopRefreshAnimation. When refresh is
    // not needed it is nulled, so those methods leave the removed item alone.
    if (needsRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
      {
        updateRefreshMenuItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Uses the superclass's three-argument overload with the already-inflated menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this,
               (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  /**
   * Writes the same keys that onCreate reads back. The pending item is only written when one
   * exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the info dialog is showing.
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
    
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  /**
   * A running track info task is cancelled, so its callback does not reach this activity after it
   * is gone.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  @Override
  protected void onUserLeaveHint()
  {
  }
  /**
   * Marks this instance as retained across a configuration change. onPause clears the mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
    // If writing is now allowed and a request is waiting, the ringtone flow continues with the
    // saved type and track. Otherwise the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
        {
          requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else
      {
        // Reset the pending request because the user probably denied the permission.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * On connect the concrete service is taken from the ServiceBinder's reference. The shared cache
   * file is selected before this screen's file is merged into it, and the sync pass then starts.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Get the real service because we didn't bind to it with AIDL.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheConnected = true;
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Radio75573_cache.dat");
      // Brings the list's cache states in line with the files and the player.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio75573.this;
      cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheConnected = false;
      cacheListener = null;
    }
  };
  /**
   * Adopts or fills the service's playlist when it connects, then runs any auto-play that was
   * waiting for the service.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Get the real service because we didn't bind to it with AIDL.
      audioService =
        (AudioService) ((ServiceBinder) service).serviceReference.get();
      playerBound = true;
      refreshPlaybackUi();
      
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same as this one replaces the local instance,
        // so the activity and the service share one current index and state. A different non-empty
        // one belongs to another screen and is left alone. A null or empty one is replaced with
        // this playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Synchronize the service playlist with this playlist.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter =
              (PlaylistAdapter) recyclerView.getAdapter();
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
        
        // See if the playlist needs to auto play a track.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
  
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      playerBound = false;
    }
  };
  /**
   * Shows the service position once and posts itself again 1000 ms later while the service is
   * playing, so updates end when playback pauses or stops. A position of -1 shows 0:00. It reposts
   * on the seek bar when there is one, otherwise on the time view, and onStop removes it from
   * both.
   */
  private Runnable progressUpdater =
    new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService != null)
        {
          int seekPosition = 0;
          if (seekBar != null)
          {
            seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
              seekBar.setProgress(seekPosition);
              setTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
              seekBar.setProgress(seekPosition);
              setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
          else
          {
            seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
              setTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
              setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
              timeView.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };
  /**
   * Runs on every showDialog. For the info dialog it fills each section from the saved fields. For
   * the progress dialog it starts the fetch that ends in onTrackInfoReady.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == TRACK_INFO_DIALOG_ID)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView = null;
        TextView titleTextView =
          (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          // An empty or missing title shows the track_has_no_title text instead.
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle :
            getString(R.string.track_has_no_title));
        }
        
        View artistHeadingView =
          trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView =
          trackInfoView.findViewById(R.id.artist_line);
        textView =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, shoutcast and description each show their heading, divider and text
        // only when the value is non-empty, and all three are hidden otherwise. setTrackInfo sets
        // artist, album and year to "", so those three stay hidden.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null)
          {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null)
          {
            artistLineView.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View albumHeadingView =
          trackInfoView.findViewById(R.id.album_heading);
        View albumLineView =
          trackInfoView.findViewById(R.id.album_line);
        textView =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null)
          {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null)
          {
            albumLineView.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView =
          trackInfoView.findViewById(R.id.year_heading);
        View yearLineView =
          trackInfoView.findViewById(R.id.year_line);
        textView =
          (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null)
          {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null)
          {
            yearLineView.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeadingView =
          trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView =
          trackInfoView.findViewById(R.id.shoutcast_line);
        textView =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null)
          {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null)
          {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeadingView =
          trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView =
          trackInfoView.findViewById(R.id.description_line);
        textView =
          (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null)
          {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            
            // Restore the saved scroll position.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll happens after the dialog is laid out, since scrolling before
              // layout would have no content height to move within.
              scrollView.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        }
        else
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null)
          {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID)
    {
      // The fetch is chosen by item kind: a StreamInfoTask for a live stream, an AssetInfoTask for
      // an asset, and a RemoteTrackInfoTask for anything else. Each task is kept in pendingTask so
      // cancelling the dialog can stop it.
      AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // Live stream
          if (isNewBadHtml(item.uri))
          {
            pendingTrackItem = item;
            StreamInfoTask task =
              new StreamInfoTask(new Radio75573TrackInfoResultListener(this, item));
            pendingTask = task;
            task.execute(new String[] {item.uri});
          }
          else
          {
            onTrackInfoReady(item, LoadResult.empty());
          }
        }
        else
        {
          pendingTrackItem = item;
          Radio75573ShowTrackInfoCallback callback = new Radio75573ShowTrackInfoCallback(this, item);
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try
            {
              String uri = item.uri;
              String directory = (playlist != null) ? playlist.folder : null;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3" from the assets. A null
              // or empty folder opens the uri as it is.
              if (directory != null && ! "".equals(directory))
              {
                uri = directory + "/" + uri;
              }
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the pending state is cleared and a blank info
              // runnable is posted instead of a task result.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                handler.post(new Radio75573ShowBlankTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      }
      else if (handler != null)
      {
        // With no pending item, for example after recreation without one, the error runnable is
        // posted.
        handler.post(new Radio75573TrackInfoErrorRunnable(this));
      }
    }
  }
  /**
   * True only for a non-null string different from lastBadHtml. Example: with lastBadHtml null,
   * any non-null uri is new.
   */
  private boolean isNewBadHtml(String html)
  {
    return html != null && ! html.equals(lastBadHtml);
  }
  /**
   * Clears the pending fetch and posts the dialog switch to the UI handler, so it can be called
   * from a task callback. The progress dialog is removed before the info fields are set, the
   * scroll reset and the info dialog shown.
   */
  private void onTrackInfoReady(final AudioItem item, final LoadResult info)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  /**
   * Fills the info fields from the item and an optional stream result. Example: title "X" with
   * stream title "Y" gives "X", two line separators, then "Y". A nonzero status gives the online
   * text, followed by listener counts, peak, maximum and bitrate on separate lines. A null or
   * empty result keeps only the title and description.
   */
  private void setTrackInfo(AudioItem item, LoadResult info)
  {
    String shoutcastText;
    if (info != null && info != LoadResult.empty())
    {
      String newline = System.getProperty("line.separator");
      if (info.getStreamTitle().length() > 0)
      {
        trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      int resId = info.status != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline;
      shoutcastText =
        getString(resId) + newline +
          getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline +
          getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
          getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
          getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  /**
   * True only when the service is bound, a playlist exists and the service holds the same
   * playlist.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }
  /**
   * The field is copied to a local because CacheSyncTask calls this from its background thread,
   * while onStop can null the field. A null or empty file name counts as missing.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null && fileName != null && fileName.length() > 0 &&
      new File(cacheService.getItemPath(fileName)).exists();
  }
  /**
   * Gives the service newPlaylist, carrying over its current track. When the service's playlist
   * matches the current one, only the player state is copied. When it matches neither that nor
   * newPlaylist, the method returns without touching the service.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        if (! servicePlaylist.matches(playlist))
        {
          if (! servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // Keep the service's current track selected in the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state, so rows and saved state show the
        // same state the player has.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  /**
   * Sends control-bar taps to the service as started-service actions, or moves the local selection
   * when the service is not on this playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The full playlist must be used to move to the next and previous item.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
                                     null, this, audioService.getClass());
          // Defaults to 0 with no playlist. With a playlist the current index is sent as it is,
          // which may be -1 when nothing is selected.
          int trackId = 0;
          if (playlist != null)
          {
            trackId = playlist.getCurrentIndex();
          }
          intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackId);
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
          Intent intent = new Intent(audioService.getPauseAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // Previous and next go to the service only while it plays this playlist. Otherwise they
        // only move the local selection and redraw the rows, without starting playback.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter rawAdapter =
              recyclerView.getAdapter();
            if (rawAdapter != null)
            {
              rawAdapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter rawAdapter =
              recyclerView.getAdapter();
            if (rawAdapter != null)
            {
              rawAdapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles shuffle based on the stored mode, not the playlist's field, and shows a toast
        // naming the new mode.
        if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                          getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
  
  /**
   * Shows exactly one of play and pause. Pause appears only when playing is true and the service
   * is on this playlist. Each button is looked up again if it was not found before.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPauseButton = (playing && isPlayingThisPlaylist());
    if (playButton == null)
    {
      // The button may have been inflated at this point.
      playButton =
        (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPauseButton)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
    {
      // The button may have been inflated at this point.
      pauseButton =
        (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPauseButton)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  /**
   * statusText is stored even when the title view is missing, so the saved state and later checks
   * still see the latest title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }
  private void setTimeText(String text)
  {
    if (timeView == null)
    {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null)
    {
      timeView.setText(text);
    }
  }
  private void startBlinking()
  {
    if (progressBlinker != null)
    {
      progressBlinker.start();
    }
  }
  /**
   * Stops the blinker and forces the time visible only when the time view is known.
   */
  private void stopBlinking()
  {
    if (progressBlinker != null && timeView != null)
    {
      progressBlinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Puts the seek bar and time back to zero, looking the seek bar up again after onStop has
   * dropped it.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  /**
   * Applies the shuffle mode to both this playlist and the service's playlist, which may be
   * different objects, and stores it under PLAYLIST_MODE with a synchronous commit for
   * getPlaybackMode. A null or empty message shows no toast.
   */
  private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  /**
   * Sets the repeat mode on the service and on this playlist and stores it under REPEAT_MODE.
   * Loading or expanding a playlist sets repeat back to OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }
  private int lastRotation = -1;
  /**
   * One Toast is reused, so quick taps replace its text instead of queueing several messages.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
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
   * A stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaybackMode()
  {
    // The mode that setPlaybackMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
    Playlist.ShuffleMode shuffleMode =
      Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  /**
   * A named preferences file, separate from the getPreferences file that holds listIndex,
   * playerState and currentTrack.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * Selects the track, gives the service this playlist, and sends a play action with the index.
   * The item comes from the adapter, so adapter positions must match playlist indexes. Nothing is
   * sent when the adapter has no item there or no service is bound.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null, this, audioService.getClass());
      intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the title view makes refreshPlaybackUi set the title again from the service.
      titleView = null;
      // If the service was not bound yet, the same play intent is used to bind. onServiceConnected
      // then updates the control bar.
      if (! playerBound)
      {
        bindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions from the adapter are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Creates the adapter the first time, otherwise swaps its playlist, then scrolls to the
   * listIndex saved by savePlaybackState. With a service bound, any waiting auto-play then runs.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_radio75573));
    }
    else
    {
      PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex =
        prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // If auto play track was set, play the track.
    if (playlist != null && audioService != null)
    {
      // Example: with autoPlayTrack 2 and the service stopped, or paused on a different playlist,
      // track 2 plays. Paused on this playlist, nothing plays, but the request is still cleared.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist =
          playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && ! samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (! autoPlayPending)
        {
          // Returns without clearing anything, so a later call or onServiceConnected can still run
          // the pending play.
          return;
        }
        boolean samePlaylist =
          playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && ! samePlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Asks the manager to load the saved playlist file. The age limit goes with the request, and the
   * result comes back as a broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeInMS)
  {
    Intent intent =
      new Intent("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.action.LOAD", null,
                 this, Radio75573_PlaylistManager.class);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                    "Radio75573_playlist.json");
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
    startService(intent);
  }
  /**
   * The playlist is placed in the manager's static slot before the SAVE request starts, so the
   * manager saves this instance.
   */
  private void savePlaylist()
  {
    Intent intent =
      new Intent("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.action.SAVE", null,
                 this, Radio75573_PlaylistManager.class);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                    "Radio75573_playlist.json");
    // Pass the playlist directly instead of through the intent.
    Radio75573_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Places a freshly built playlist with this screen's settings in the manager's static slot, then
   * asks the manager to expand it from the resource arrays and save afterwards. It uses the
   * application context and starts the refresh animation, which the EXPANDED or ERROR broadcast
   * stops.
   */
  private void expandPlaylist()
  {
    Intent intent =
      new Intent("com.zaldedex.Classic.Country.Music.Radio75573.PlaylistManager.action.EXPAND", null,
                 getApplicationContext(), Radio75573_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander(this);
    // This name must match the one onCreate uses for non-expandable playlists.
    expander.path = "Radio75573/radio_playlist_401260_432666_75573";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaybackMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio75573_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio75573_track_files);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio75573_track_titles);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio75573_track_descriptions);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio75573_track_types);
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                    "Radio75573_playlist.json");
    intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshMenuItem();
  }
  /**
   * Before Android M the permission is granted at install time, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  /**
   * Stores the pending request, then asks for confirmation. OK opens the system write-settings
   * screen for this package with request code 50, which onActivityResult handles. Cancel, the
   * negative button or dismissing clears the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackId)
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackId;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent =
                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
              startActivityForResult(intent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
            {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      });
  }
  /**
   * Sets the selected track as a ringtone, notification or alarm sound once storage permission is
   * granted. Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Without permission it asks,
   * with an explanation first when Android advises one, and onRequestPermissionsResult finishes
   * the work.
   */
  private void requestRingtonePermission(int requestCode, int trackId)
  {
    pendingPermissionType = requestCode;
    pendingPermissionTrack = trackId;
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {
        // Show the message.
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // Request the WRITE_EXTERNAL_STORAGE permission.
                  ActivityCompat.requestPermissions(Radio75573.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingPermissionType);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          });
        // The onRequestPermissionsResult() method handles the user's response.
      }
      else
      {
        // Request the permission directly.
        ActivityCompat.requestPermissions(this,
          new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
          requestCode);
        // The onRequestPermissionsResult()
        // method handles the user's response.
      }
    }
    else
    {
      // The application already has the permission.
      switch (requestCode)
      {
        case 1:
        {
          setAsRingtoneOrSound(trackId, 1);
          break;
        }
        case 2:
        {
          setAsRingtoneOrSound(trackId, 2);
          break;
        }
        case 3:
        {
          setAsRingtoneOrSound(trackId, 4);
          break;
        }
        default:
        {
          break;
        }
      }
      // Cleared only on the granted path. The asking paths keep the pending values for the
      // permission answer.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }
  /**
   * Uses the same mapping of codes to sound types and the track saved in pendingPermissionTrack.
   * Example: code 3 granted sets track pendingPermissionTrack as the alarm sound (type 4). Both
   * pending fields are cleared whatever the answer.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingPermissionTrack, 1);
        }
        break;
      }
      case 2:
      {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingPermissionTrack, 2);
        }
        break;
      }
      case 3:
      {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingPermissionTrack, 4);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  /**
   * One listener serves both buttons, and the which argument tells them apart.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener buttonClickListener,
                                 DialogInterface.OnCancelListener dialogCancelListener)
  {
    new AlertDialog.Builder(this).
      setMessage(message).
      setPositiveButton(android.R.string.ok, buttonClickListener).
      setNegativeButton(android.R.string.cancel, buttonClickListener).
      setOnCancelListener(dialogCancelListener).
      create().
      show();
  }
  /**
   * Checks that external storage is mounted, that the index is valid and not a live stream, and,
   * for a ringtone (type 1), that the device has phone service. Each failed check shows a message
   * and returns. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtoneOrSound(int trackId, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      // An external storage device is available.
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackId))
        {
          item = playlist.getItem(trackId);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
          }
          if (! hasPhoneService() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // No external storage device is available.
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
   * phone service.
   */
  private boolean hasPhoneService()
  {
    boolean hasService = true;
    TelephonyManager telephonyManager =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
        hasService = false;
      }
    } 
    return hasService;
  }
  /**
   * Accepts only the types 1, 2 and 4 that setAsRingtoneOrSound is given, and throws
   * IllegalArgumentException for any other value.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case 1:
      {
        resId = R.string.ringtone;
        break;
      }
      case 2:
      {
        resId = R.string.notification_sound;
        break;
      }
      case 4:
      {
        resId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  /**
   * Each menu entry's group id carries the action and its item id carries the row position, which
   * onContextItemSelected reads back. Example: long-pressing row 5 with sharing allowed adds an
   * entry with group 4 and id 5. Invalid positions get no entries.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the ringtone flag and phone service.
      if (ringtoneAllowed &&
          hasPhoneService())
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
  
  /**
   * Dispatches on the group id, using the item id as the playlist index. Unknown groups and an id
   * of -1 go to the superclass, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    boolean sendAnalytics = false;
    switch (groupId)
    {
      case 6:
      {
        // Show the track info.
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null)
          {
            selectedItem.type.isLiveStream();
            // Showing the progress dialog leads to onPrepareDialog, which starts the fetch for
            // this item.
            pendingTrackItem = selectedItem;
            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
          }
        }
        break;
      }
      case 1:
      {
        // Sound requests first need write-settings permission and then storage permission, each
        // step keeping the request in the pending fields.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(1, itemId);
          }
          else
          {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      }
      case 2:
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(2, itemId);
          }
          else
          {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      }
      case 3:
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(3, itemId);
          }
          else
          {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      }
      case 4:
      {
        Intent intent = null;
        if (shareAllowed)
        {
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null)
            {
              String trackName = getListeningText(selectedItem);
              if (trackName.length() == 0)
              {
                // Get the station name.
                trackName =
                  getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackName);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      }
      // Downloads the track and plays it when ready. The play intent is wrapped in a PendingIntent
      // with its own request code from RequestCodes.next, so separate requests stay separate, and
      // it carries a load intent so the playlist can be rebuilt during the download. A null
      // PendingIntent shows an error and stops here.
      case 11:
      {
        // Download the track and play it when it's ready.
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() &&
              ! selectedItem.type.isLiveStream())
          {
            int pendingIntentId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;
            Intent intent =
              new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null,
                         this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
            {
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio75573_PlaylistManager.getActionPrefix());
            if (title != null && ! title.isEmpty())
            {
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
            }
            // Add the load intent so that the playlist can be restored
            // while the track is downloading.
            Intent loadIntent =
                Radio75573_PlaylistManager.createLoadIntent(this, "Radio75573_playlist.json");
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingIntent =
              PendingIntent.getService(this, pendingIntentId, intent, 0);
            if (pendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
              return true;
            }
            // The bound cache service is called directly. Without it, the same request goes as a
            // DOWNLOAD intent that starts the service.
            if (audioCacheService != null)
            {
              // Start downloading the file and auto-play it.
              audioCacheService.startDownload(selectedItem.uri, false, true,
                                              pendingIntent);
            }
            else
            {
              Intent cacheIntent =
                  new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
              cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            sendAnalytics = true;
          }
        }
        break;
      }
      case 12:
      {
        // Download the track without playing it.
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() &&
              ! selectedItem.type.isLiveStream())
          {
            // Downloads without auto-play, directly through the bound service or through a
            // DOWNLOAD intent.
            if (audioCacheService != null)
            {
              audioCacheService.download(selectedItem.uri);
            }
            else
            {
              Intent intent =
                  new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13:
      {
        // Cancelling needs the bound cache service, and there is no intent path here.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null)
          {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15:
      {
        playTrack(itemId);
        sendAnalytics = true;
        break;
      }
      case 16:
      {
        // Pause and stop apply only when the chosen row is the current track of the playlist the
        // service holds.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent =
            new Intent(audioService.getPauseAction(),
                       null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17:
      {
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent =
            new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18:
      {
        if (audioService != null && playlist != null)
        {
          boolean updated = false;
          // Resetting the current track takes it back to its start. For any other track only the
          // saved position is cleared.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
            }
            updated = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
            updated = true;
          }
          if (updated)
          {
            RecyclerView.Adapter rawAdapter =
              recyclerView.getAdapter();
            if (rawAdapter != null)
            {
              rawAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19:
      {
        // Delete the track from the cache.
        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null)
          {
            // Deletion goes to the bound service or, when it is not bound, through a DELETE
            // intent.
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(selectedItem.uri);
            }
            else
            {
              Intent intent =
                new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }
    if (sendAnalytics)
    {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }
  
  /**
   * Saves the first fully visible row (0 when none is) and the playlist's player state and current
   * index in the activity's preferences with a synchronous commit. Nothing is saved before the
   * layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int position =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences prefs =
          getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
          edit.putInt("listIndex", position);
          if (playlist != null)
          {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }
  
  /**
   * Starts the refresh animation by expanding the menu item's action view. Without the item, it
   * marks the animation pending for onCreateOptionsMenu.
   */
  private void updateRefreshMenuItem()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      // Start the animation once the menu item exists.
      pending = true;
    }
    refreshInProgress = pending;
  }
  /**
   * Collapses the action view if the item exists and clears the pending flag either way.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }
  /**
   * Updates the control bar only while the service holds this playlist. The time text always
   * follows the service position, and periodic updates start only while it plays.
   */
  private void refreshPlaybackUi()
  {
    // Don't refresh the UI if the service's Playlist is not this Playlist.
    if (audioService != null &&
        isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        // The title is only set here when the view has not been looked up yet, as after onStop or
        // playTrack drop it. Broadcasts keep it current otherwise.
        if (titleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition =
          audioService.getPosition();
        setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
        if (audioService.isPlaying() && timeView != null)
        {
          // Update the time periodically.
          timeView.removeCallbacks(progressUpdater);
          timeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }      
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Static helpers let other classes change this activity's private state. Each clear method
   * resets its field and returns the value it stored.
   */
  static CacheListener clearCacheListener(Radio75573 radio)
  {
    radio.cacheListener = null;
    return null;
  }
  /**
   * Static bridges to the private setTrackInfo, isCachedFileAvailable, onTrackInfoReady and
   * syncPlaylistWithService, so callbacks outside this class can reach them.
   */
  static void setTrackInfo(Radio75573 radio, AudioItem item, LoadResult info)
  {
    radio.setTrackInfo(item, info);
  }
  static boolean access$2600()
  {
    return false;
  }
  static boolean isCachedFilePresent(Radio75573 radio, String fileName)
  {
    return radio.isCachedFileAvailable(fileName);
  }
  static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }
  static void showTrackInfo(Radio75573 radio, AudioItem item, LoadResult info)
  {
    radio.onTrackInfoReady(item, info);
  }
  static void setPlaylistOnService(Radio75573 radio, Playlist playlist)
  {
    radio.syncPlaylistWithService(playlist);
  }
  static boolean access$3400()
  {
    return true;
  }
  static boolean access$3800()
  {
    return true;
  }
  static boolean access$4200()
  {
    return false;
  }
  static int clearPendingPermissionType(Radio75573 radio)
  {
    radio.pendingPermissionType = -1;
    return -1;
  }
  static Playlist.RepeatMode access$4500()
  {
    return Playlist.RepeatMode.OFF;
  }
  static int clearPendingPermissionTrack(Radio75573 radio)
  {
    radio.pendingPermissionTrack = -1;
    return -1;
  }
  static int resetTrackInfoScroll(Radio75573 radio)
  {
    radio.trackInfoScrollY = 0;
    return 0;
  }
  static AudioItem clearPendingTrackInfoItem(Radio75573 radio)
  {
    radio.pendingTrackItem = null;
    return null;
  }
  static TrackInfoTask clearTrackInfoTask(Radio75573 radio)
  {
    radio.pendingTask = null;
    return null;
  }
  /**
   * Static bridges to the private blink and progress helpers for callers outside this class.
   */
  static void stopBlinking(Radio75573 radio)
  {
    radio.stopBlinking();
  }
  static void resetProgress(Radio75573 radio)
  {
    radio.resetProgress();
  }
  static void startBlinking(Radio75573 radio)
  {
    radio.startBlinking();
  }
  static int clearAutoPlayTrack(Radio75573 radio)
  {
    radio.autoPlayTrack = -1;
    return -1;
  }
  static boolean clearAutoPlayPending(Radio75573 radio)
  {
    radio.autoPlayPending = false;
    return false;
  }
}
