/*
 * Shows one radio playlist as a list and drives a separately bound audio service and audio cache
 * service through intents, reflecting their state back into transport buttons, a title, a time
 * display and an optional seek bar. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by a playlist manager service, whose results come back as local
 * broadcasts and replace the playlist field. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist and unbinds and unregisters them, so the fields
 * audioService, cacheService and playlist are shared by every handler and many are null outside
 * that window. Row long-presses open a context menu whose group ids select actions such as
 * ringtone setting, sharing, caching and a track-info dialog fetched by background tasks.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the rows; refreshPlaylistView passes this activity three times when it creates the
 * PlaylistAdapter.
 */
public class Radio100590 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker is shared by every instance of this activity; isParentReachable queries it with
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sIsAnalyticsEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The displayed playlist; null until built in onCreate or delivered by the manager, and
     * replaced by the service's own copy in onServiceConnected when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private Radio100590.PlaylistManagerReceiver playlistReceiver;
    private Radio100590.AudioServiceReceiver audioReceiver;
    private Radio100590.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created and started each time the cache service connects, and cancelled and dropped in
     * onStop.
     */
    private Radio100590.CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set when the player connection reports the service and cleared in onDestroy; almost every
     * handler checks it for null before use.
     */
    private AudioService audioService;
    private int toolbarSwatchColor;
    /**
     * -1 marks "not yet chosen"; onCreate replaces it with the app accent colour, and it is later
     * passed to AppUtils.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex this remembers a ringtone request across a permission prompt
     * or the system settings screen; type 1 is ringtone, 2 notification, 3 alarm, and -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starting values only; applyToolbarTheme, which onCreate calls, overwrites both colours
     * before they are used on icons and text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only when the connection callback arrives, while serviceStarted is
     * set as soon as a bind is requested so onStart does not issue a second bind in between;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Read from preferences on every onStart, while the intents and service fields in this class
     * carry the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * the playlist is loaded on create, saved on stop and re-read on restart, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or after a playlist refresh, track 0 starts playing;
     * onCreate resets it to false.
     */
    private boolean resumePlayback;
    private boolean shareAllowed = true;
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * whichever of onServiceConnected or refreshPlaylistView sees it first plays it and resets it
     * to -1, so it fires once.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressStartPending;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved in the instance state and restored in onCreate.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private CacheListener cacheListener;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Each tick flips the current-time view between shown and hidden, giving a blinking time while
     * playback is paused; it is started on Paused and stopped on Preparing, Playing and Stopped.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is looked up lazily by setCurrentTimeText, so it can still be null on
            // the first ticks.
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // With titleBlinkVisible false the view is hidden and the flag becomes true, so
                // the next tick shows it again; the flag simply alternates per tick.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition reports -1 when there is no position; the seek bar then gets -1
                    // and the text shows "0:00" instead of a formatted time.
                    int trackPosition = audioService.getPosition();

                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reschedules itself every 1000 ms only while playing; once
                    // paused or stopped it lapses until refreshPlaybackUi posts it again.
                    if (audioService.isPlaying())
                    {
                        // Keep updating until the playback stops or is paused.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    // No seek bar available in layout. Just update the current time position
                    // instead.
                    int trackPosition = audioService.getPosition();

                    if (trackPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Without a seek bar the same once-a-second loop is driven through the time
                    // view's message queue instead.
                    if (audioService.isPlaying())
                    {
                        // Keep updating until the playback stops or is paused.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop, so the progress
     * runnable often takes the no-seek-bar branch.
     */
    private SeekBar seekBar;
    /**
     * Set from the return value of bindService in onStart, set again when the connection arrives,
     * and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;
    /**
     * These three flags gate both the context-menu entries and their handlers; with them false
     * here only the share and track-info actions appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean showShareAction = true;

    // Handles initial interaction with the audio service.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each bind: stores the service, refreshes the controls, starts the blink if this
        // playlist is paused, then reconciles the activity's playlist with the one the service
        // holds before honouring a pending auto-play or resume.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceReference. The connection is treated as bound
            // even though the retrieved reference may be null; the following steps check for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The title, time and buttons are refreshed before the playlist reconciliation so they
            // reflect whatever the service was already doing.
            refreshPlaybackUi();

            // Set blinking if paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused service gives no further state broadcast on rebinding, so the blink has
                // to be started here.
                if (blinkController != null)
                    blinkController.start();
            }

            // Both a playlist and the service are needed; without a playlist, any pending
            // auto-play stays pending for refreshPlaylistView.
            if ((playlist != null) && (audioService != null))
            {
                Playlist oldPlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only if it is the same playlist; a
                // different one is left playing in the service and the activity keeps its own
                // copy.
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(oldPlaylist))
                    {
                        // Use the service's copy so both refer to the same items.
                        playlist = oldPlaylist;
                        // Each place in this class that hands the service this activity's playlist
                        // also sets player type 3 and turns auto-start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is rebound to the service's copy so the rows show its
                        // current index and player state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // This will be >= 0 if a track was requested to play on start.
                if (autoPlayTrack >= 0)
                {
                    // A requested track wins over resume: the return skips the resume branch and
                    // resumePlayback is cleared as well.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                    return;
                }

                if (resumePlayback)
                {
                    // Resuming always restarts from the first track, index 0.
                    playTrack(0);
                    resumePlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service selects the shared cache file, merges this activity's own
     * cache file into the state, and then a CacheSyncTask reconciles every playlist item against
     * the cache in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared file is selected before the activity-specific file is merged, and the
            // sync task is started only after both calls.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio100590_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its worker
            // thread.
            cacheTask.radio = Radio100590.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is kept until onStop clears it, so context-menu actions may
            // still call the old reference after a disconnect.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog: saved while the dialog shows, restored in onCreate,
     * applied after layout in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six track-info strings are filled by applyTrackInfo, displayed by onPrepareDialog and
     * round-tripped through the saved state; a null or empty string hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog is shown and saved as a
     * parcelable, and a non-null value on restore counts as track info still pending.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    private AudioCacheService cacheService;

    /**
     * Compared by hasNewHtml against a stream URI and saved under the key "LastBad7Html"; volatile
     * so a write on any thread is visible to the UI thread.
     */
    volatile String lastPageHtml;

    /**
     * Static entry point for code that holds only an activity reference; it forwards a finished
     * lookup to the instance method that posts the dialog.
     */
    static void showTrackInfo(Radio100590 radio, AudioItem item, LoadResult result)
    {
        radio.showTrackInfo(item, result);
    }

    /**
     * This and the two helpers below reset one piece of track-info state on the given activity and
     * return the value they stored (0 or null).
     */
    static int resetTrackInfoScroll(Radio100590 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio100590 radio)
    {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio100590 radio)
    {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
     * write-settings screen, so this resumes a ringtone request once the user returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // After requesting write permission, start back up where we left off
                if (canWriteSettings())
                {
                    // Both pending values must still be set; setRingtoneOrSound then goes on to
                    // check the storage permission.
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                        setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
                }
                else // no write settings permission
                {
                    // Permission still missing, so the request is dropped rather than retried.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport commands are sent as intents to the bound service's class, so each waits until the
     * service is known; previous and next only move the local index when the service is busy with
     * another playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // The service is given this playlist first, then a play intent carries the playlist's
            // current index (0 without a playlist) and player type 3.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop use the action strings the service itself supplies.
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
            // Only when the service plays this playlist is the previous track requested from it;
            // otherwise just the local selection moves and the rows redraw so the next play starts
            // there.
            case R.id.prev:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // With no playlist there is nothing to move, so the user gets an error toast.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // The move is flagged as a manual advance, the same as a user pressing
                        // next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                // Toggle shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the mode
            // counts as OFF, so the first press selects ONE_TRACK.
            case R.id.indicator_repeat:
            {
                // Toggle repeat
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Rows add their entries with the track index as item id and the action as group id, so both
     * are decoded here; actions that are not allowed or find no item fall through to the final
     * return and still report the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int optionId = item.getItemId();

        if (optionId == -1)
            return super.onContextItemSelected(item);

        // The item id is the row position given to menu.add in onCreateContextMenu.
        int trackIndex = optionId;
        int groupId = item.getGroupId();

        Intent shareIntent = null;

        // Group ids 1 to 4 and 6 come from onCreateContextMenu; the remaining ids are handled here
        // as well, and any unknown group goes to the base class.
        switch (groupId)
        {
        case 1: // ringtone
        {
            // Changing a system sound needs the write-settings permission; without it the request
            // is parked and the system screen is offered, continuing in onActivityResult.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    setRingtoneOrSound(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
                return true;
            }
            break;
        }
        case 2: // notification sound
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    setRingtoneOrSound(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                return true;
            }
            break;
        }
        case 3: // alarm sound
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    setRingtoneOrSound(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
                return true;
            }
            break;
        }
        case 6: // track info
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for this
                    // stored item.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        // Builds a plain-text send intent from the item's description, falling back to the app
        // name; errors only show a toast.
        case 4: // share
        {
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        String shareText = describeTrack(audioItem);

                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));
                        }

                        // Sent without a chooser, so the system picks or asks for the receiving
                        // app.
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; otherwise nothing happens and the selection is
        // still consumed.
        case 13: // remove file from cache database
        {
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        }
        // Only downloadable, non-live items are cached; with the cache service bound the download
        // starts directly, otherwise a DOWNLOAD intent starts the service without auto-play.
        case 12: // add file to cache
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // Live streams can't be cached.
                if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                {
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri);
                        return true;
                    }

                    // The URI doubles as the cache key in every cache call in this class.
                    String fileUri = audioItem.uri;

                    Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fileUri);
                    serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);

                    startService(serviceIntent);
                    return true;
                }
            }
            break;
        }
        // Downloads the item and arranges for it to play afterwards: a play intent naming this
        // track, playlist id, manager prefix, title and a playlist-load intent is wrapped in a
        // PendingIntent that the cache service fires when it is done.
        case 11: // download and play
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // Live streams can't be cached.
                if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so the
                    // play and load intents stay distinct instead of one replacing the other.
                    int requestCode = RequestCodes.next();

                    Playlist thisPlaylist = playlist;

                    String audioName = audioItem.title;

                    // Tells the audio service what to play once the download completes.
                    Intent autoPlayIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                            null, this, AudioService.class);

                    autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                    if (thisPlaylist != null)
                        autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                thisPlaylist.id);

                    // The manager prefix and the load intent let the audio service reload this
                    // playlist through the manager if it no longer holds it.
                    autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100590_PlaylistManager.getActionPrefix());

                    if ((audioName != null) && !audioName.isEmpty())
                        autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", audioName);

                    // Lets the service reload the playlist if necessary.
                    Intent loadIntent = Radio100590_PlaylistManager.createLoadIntent(this,
                            "Radio100590_playlist.json");

                    autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            autoPlayIntent, 0);

                    // Without a PendingIntent the user is told, and the selection still counts as
                    // handled.
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service gets the PendingIntent directly; otherwise it travels
                    // inside a DOWNLOAD intent with auto-play set to true.
                    if (cacheService != null)
                    {
                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                pendingIntent);

                        startService(serviceIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        }
        // Deleting works the same way as caching: directly on the bound service, otherwise through
        // a DELETE intent carrying the URI.
        case 19: // delete file from cache
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    String fileUri = audioItem.uri;

                    if (cacheService != null)
                    {
                        cacheService.deleteItem(fileUri);
                        return true;
                    }

                    Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", fileUri);
                    startService(serviceIntent);
                    return true;
                }
            }
            break;
        }
        // Groups 14 and 15 both play the chosen row.
        case 14: // play
        case 15:
        {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Resets the saved progress of a track to zero: the service position too when it is the
        // service's current track, and the cache entry whenever the cache service is bound; the
        // rows redraw only if one of these changed.
        case 18:
        {
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;

                // A track counts as the service's current one only if the service holds the same
                // playlist and this index is its current index.
                boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex));

                if (isPlayingThisTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();

                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    }

                    changed = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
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
        }
        // Stop and pause act only on the row the service is currently playing; for any other row
        // the selection is consumed without effect.
        case 17: // stop
        {
            if ((audioService != null) && (playlist != null))
            {
                boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex));

                if (isPlayingThisTrack)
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
        case 16: // pause
        {
            if ((audioService != null) && (playlist != null))
            {
                boolean isPlayingThisTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex));

                if (isPlayingThisTrack)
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
        // Only here is an unknown group left to the base class; every other path returns true.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores dialog and toolbar state from a previous instance,
     * reads an auto-play request on a fresh launch, and then either builds the playlist from
     * resources or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered on this in-process broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100590_activity_title);

        // The radio controls are inflated into the stub; passing NO_ID keeps the id that the
        // inflated layout gives its own root.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(View.NO_ID);

            View result = stub.inflate();

            if (result == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated so controls from the inflated
        // layout can be found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list is given a fixed size and a linear layout here, but its adapter only in
        // refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getAccentColor(this);

        boolean needToShowTrackInfo = false;

        // If we have saved instance state, restore it here.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info counts as pending if its dialog was open or a lookup was under way when
            // the state was saved.
            needToShowTrackInfo = showingTrackInfo || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Toolbar stuff
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores the refresh-item state that onCreateOptionsMenu reads later.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play request, so recreating the activity does not
        // start the track again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;

        // When the manager is already loading, expanding or saving, no new request is made; the
        // result arrives later as a broadcast.
        if (!Radio100590_PlaylistManager.isLoading(this))
        {
            // For an expandable playlist the saved JSON is loaded with a maximum age of 24 h (24 ×
            // 60 × 60 × 1000 = 86,400,000 ms), or 0 when track info is being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100590_track_types,
                    R.array.Radio100590_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                long interval = showingTrackInfo || needToShowTrackInfo ?
                        0 : (24 * 60 * 60 * 1000L);

                loadPlaylist(interval);
            }
            else
            {
                // A non-expandable playlist is built in place from the four resource arrays with
                // automatic expansion, the stored shuffle mode, repeat off and this class as
                // owner, and shown straight away.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Radio100590/radio_playlist_401260_432666_100590";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio100590_track_files,
                        R.array.Radio100590_track_titles,
                        R.array.Radio100590_track_descriptions,
                        R.array.Radio100590_track_types);

                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Running, whether expanding or saving
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag is computed now; after recreation the saved
                // value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio100590_track_types,
                        R.array.Radio100590_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Only an expansion in progress shows the refresh spinner; loading and saving do not.
            if (Radio100590_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: each id is created here once until removeDialog discards it, and
     * onPrepareDialog refreshes it before every show; id 2 shows track info and id 3 is the
     * indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read from it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both mark the dialog as closed so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: // getting track info
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));

                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes dialog 3, so the next lookup
                        // builds a fresh progress dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * pending refresh animation now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is offered the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without an expandable playlist there is nothing to refresh, so the item is removed and
        // its reference cleared.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater as well; false is passed through unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again once the base class reports that delayed ad loading may start.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled so its callback does not post to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions; anything left unhandled is passed to the base class, whose answer
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
        // The scroll position is saved before expanding so refreshPlaylistView can scroll back to
        // it.
        case R.id.refresh:
        {
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // The share text prefers what the service is playing, adding the item URI when it may be
        // shared, then the local current item, and finally the app name.
        case R.id.share:
        {
            String shareText = "";
            String title;

            // The service's text is used whenever it has a track, even if that track belongs to
            // another playlist.
            if ((audioService != null) && (audioService.hasTrack()))
            {
                title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                {
                    shareText = getString(R.string.listening_to, title);
                }

                // Worked case: now-playing text "Song" with a shareable URI gives the listening_to
                // text for "Song", a space, then the URI.
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null)
                {
                    if (audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                // With no service track, the local current item is described instead, when one is
                // selected.
                shareText = describeTrack(playlist.getCurrentItem());
            }

            // An empty text falls back to naming the app.
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
            }

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            handled = true;
            break;
        }
        // This entry always answers with the "no current track" toast.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.repeat_mode_off:
        {
            // The repeat items count as handled only when a playlist exists; otherwise the base
            // class receives them.
            handled = false;

            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;
        }
        case R.id.repeat_mode_single:
        {
            handled = false;

            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        }
        case R.id.repeat_mode_all:
        {
            handled = false;

            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        }
        // Both shuffle items apply the mode without a toast and leave handled false, so the base
        // class still receives them.
        case R.id.shuffle_mode_off:
        {
            handled = false;

            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on:
        {
            handled = false;

            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        // Stop is reported as handled even when the service is not bound.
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
        default:
            handled = false;
            break;
        }

        // Unhandled items are returned as the base class answers.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * The list scroll position and playback state are stored each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track-info strings, or for dialog 3 starts the lookup that
     * matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
            {
                // The fields are only applied while the dialog is flagged as showing and its view
                // exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(
                            R.id.title_text);

                    if (titleView != null)
                    {
                        // An empty title shows a placeholder string instead of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each section's heading and line are hidden together with its text.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // The artist pattern repeats for album, year, stream statistics and
                    // description: each section's heading, line and text are shown together when
                    // the string is non-empty and hidden otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Only the description branch restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out with its new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Picks the lookup by item kind: live streams query the stream, assets are read from
            // the app package, and other items are fetched remotely; every path ends in
            // showTrackInfo or a posted runnable.
            case 3: // getting track info
            {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream is queried only if its URI differs from lastPageHtml; otherwise
                        // the dialog opens with an empty result.
                        if (hasNewHtml(audioItem.uri))
                        {
                            // Get track info from the stream
                            pendingItem = audioItem;
                            // The stream task reports back through a listener that holds this
                            // activity and the item.
                            Radio100590TrackInfoResultListener callback = new Radio100590TrackInfoResultListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // An empty result makes applyTrackInfo show the item title alone and
                            // leave the stream section blank.
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        // Get track info from the file itself
                        pendingItem = audioItem;

                        // The asset and remote lookups share one callback holding this activity
                        // and the item.
                        Radio100590ShowTrackInfoCallback callback = new Radio100590ShowTrackInfoCallback(this, audioItem);

                        // Asset items are opened from the app package as a file descriptor; the
                        // task reads the metadata from it.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try
                            {
                                // Asset paths are relative to the playlist folder, if any.
                                String absolutePath = audioItem.uri;
                                String assetPath;

                                // Example: folder "music" and URI "intro.mp3" open
                                // "music/intro.mp3"; a null or empty folder opens the URI as it
                                // is.
                                String playlistFolder = (playlist != null) ? playlist.folder : null;

                                if ((playlistFolder == null) || ("".equals(playlistFolder)))
                                    assetPath = absolutePath;
                                else
                                    assetPath = playlistFolder + "/" + absolutePath;

                                assetTask.execute(new AssetFileDescriptor[] {
                                        this.getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the pending state is dropped and
                                // a blank info dialog is posted instead.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio100590ShowBlankTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other item is looked up by its URI in a background task.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example once a lookup was cancelled, an error
                    // runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Radio100590TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * setRingtoneOrSound uses the request type 1, 2 or 3 as the permission request code, so the
     * code alone chooses the ringtone, notification or alarm target; an empty result array means
     * the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The track index is the one parked before the prompt appeared.
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes left
        // to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * stored status; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // EXPANDED triggers a new expansion, while SAVED reloads the saved file with the 24 h
            // maximum age.
            PlaylistStatus status = Radio100590_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long interval = 24 * 60 * 60 * 1000L;

                loadPlaylist(interval);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate, so both must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is only written when present; onCreate then reads null, meaning no
        // lookup was under way.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset comes from the live view only while the dialog shows; otherwise it is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Strings are written even when null; Bundle keeps nulls, so onCreate reads them back as
        // null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Toolbar stuff
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent, binds the cache service, registers the audio,
     * ringtone and playlist receivers once each, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read here on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // must bind to the service to get information from it
        if (!serviceBound)
        {
            // serviceStarted blocks a second bind while the first connection callback is still
            // outstanding.
            if (!serviceStarted)
            {
                serviceStarted = true;

                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null,
                        this, AudioService.class);

                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound)
        {
            // bindService reports whether a bind was requested, which also makes onStop unbind
            // when the service never connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Filters for the audio service's state, text, position, track and error broadcasts.
            IntentFilter audioIntentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            // Only intents carrying the default category match these filters.
            audioIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        // register ringtone service events
        if (ringtoneReceiver == null)
        {
            // Listens for the ringtone service reporting success or failure.
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");

            ringtoneIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // register playlist manager service events
        if (playlistReceiver == null)
        {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this playlist.
            IntentFilter playlistIntentFilter =
                    new IntentFilter("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.ERROR");

            playlistIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        // Shows the current state at once if the service was already bound.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in order: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters the receivers and clears cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save the playlist unless the manager is already saving it.
            if (!Radio100590_PlaylistManager.isSaving(this))
            {
                // The playlist is saved only when the manager is not saving it already.
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks for
        // cancellation before each track.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing serviceStarted lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // cacheService is nulled only here, so cache actions fall back to service intents after
        // the activity stops.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Setting each receiver to null lets onStart create and register a new one.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are found again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls' background; the text swatch is always passed on, and -1
     * makes applyToolbarTheme use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch)
    {
        if (swatch != -1)
        {
            toolbarSwatchColor = swatch;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);

            if (container != null)
                container.setBackgroundColor(toolbarSwatchColor);
        }

        // The text swatch becomes the colour of the transport icons and texts.
        applyToolbarTheme(textSwatch);
    }

    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the long-press menu for one row: the row position becomes each entry's item id and
     * the group id names the action that onContextItemSelected will perform.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Invalid positions produce an empty menu.
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);

                    // Track info is offered only when the row's item exists; otherwise a generic
                    // header is shown.
                    menu.add(6/*groupId*/, position/*itemId*/, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a telephony-capable device.
                if (ringtoneAllowed && hasTelephony())
                    menu.add(1/*groupId*/, position/*itemId*/, 0, R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(2/*groupId*/, position/*itemId*/, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3/*groupId*/, position/*itemId*/, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(4/*groupId*/, position/*itemId*/, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Parent classes are read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio100590_activity_title);
    }

    /**
     * Asks the shared checker whether the parent can be reached, keyed by "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line "title (artist, album, year) uri", leaving out empty parts, and wraps
     * it in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String name = item.title;

            // Without a title only the URI is used, or an empty string if that is empty too.
            if ((name != null) && (name.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Worked case: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with only a year it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";

                    if (hasArtist)
                    {
                        name += artist;

                        if (hasAlbum)
                        {
                            name += ", " + album;

                            if (hasYear)
                            {
                                name += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        name += album;

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                // The URI is appended only when the item says it may be shared, separated by a
                // space.
                if (item.hasShareableUri())
                {
                    if (name.length() > 0)
                        name += " ";

                    name += item.uri;
                }

                text = name;
            }
            else
            {
                String fileName = item.uri;

                if ((fileName != null) && (fileName.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // The result always passes through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Parks the request, then makes sure external storage may be written, asking first if needed,
     * before dispatching to setAsRingtoneOrSound with the matching RingtoneManager type.
     */
    private void setRingtoneOrSound(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request stays parked and continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, the explanation is shown first and only its OK
            // button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The pending type is used as the request code, so the result
                                    // handler knows which sound to set.
                                    ActivityCompat.requestPermissions(Radio100590.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                }
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // The request code is the request type, 1, 2 or 3.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // A type other than 1, 2 or 3 matches no case and is dropped.
        switch (requestType)
        {
        case 1:
        {
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        }
        case 2:
        {
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }
        case 3:
        {
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        }

        // Once dispatched, the pending values are cleared.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON file; the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long minExpandIntervalMillis)
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.action.LOAD",
                null, this, Radio100590_PlaylistManager.class);

        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio100590_playlist.json");

        // The given age limit is forwarded unchanged; callers pass 0 or 24 h.
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minExpandIntervalMillis);

        startService(intent);
    }

    /**
     * Clears the pending lookup at once, then on the main thread swaps the progress dialog for the
     * info dialog filled from the item and result.
     */
    private void showTrackInfo(final AudioItem audioItem,
            final LoadResult result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posting lets the lookup callbacks call this from any thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * From API 23 changing system sounds needs Settings.System.canWrite; earlier versions always
     * report true.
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
     * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyService =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephonyService != null) &&
                telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Parks the request and offers the system write-settings screen for this package; the result
     * returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestType,
            final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The screen is opened for this app's own package.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track selected
     * when the service was on the same playlist in an older form, and copying its playback state.
     */
    private void setServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist oldPlaylist = audioService.getPlaylist();

        // A service without a playlist simply receives the new one.
        if (oldPlaylist != null)
        {
            Playlist.ensureInitialized();

            // Matching the activity's playlist skips the index repair, but the player state is
            // still copied.
            if (!oldPlaylist.matches(playlist))
            {
                // A service playing a different playlist is left untouched.
                if (!oldPlaylist.isSameAs(newPlaylist))
                    return;

                // Keep the service's current track selected in the new playlist.
                int currentTrack = oldPlaylist.getCurrentIndex();

                // Worked case: old index 2 whose item equals the service's current item keeps 2;
                // otherwise the service's current item is searched in the new playlist by item,
                // then by URI, giving -1 if absent.
                if ((currentTrack == -1) ||
                        (!AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
                {
                    AudioItem tempItem = audioService.getCurrentItem();

                    if (tempItem != null)
                    {
                        currentTrack = newPlaylist.indexOf(tempItem);

                        // If not found, try matching by URI.
                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOfUri(tempItem.uri);
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }

                // An index of -1 or one outside the new playlist leaves its current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
            }

            // The new playlist takes over the service's playing or paused state.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached on each path that did not return early above, so the service then holds this
        // playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service is known,
     * hands the service this playlist and sends a play intent for that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter only to confirm the index holds an item.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null) ?
                (AudioItem)adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);

            startService(intent);

            trackTitleView = null;

            // If the connection was lost the play intent also rebinds, and the controls refresh
            // from onServiceConnected instead.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Looks the time view up once and reuses it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Refuses with a toast when storage is not mounted, there is no playlist or item, or the item
     * is a live stream; otherwise the ringtone service receives the item, its folder and the sound
     * type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem;

        if (playlist.isValidIndex(trackIndex))
            selectedItem = playlist.getItem(trackIndex);
        else
            selectedItem = null;

        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need telephony; notification and alarm sounds are set regardless.
        if (hasTelephony() ||
                (type != RingtoneManager.TYPE_RINGTONE))
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The parameter holds the title text; it is stored first so the saved state keeps it even
     * without a view.
     */
    private void setTrackTitle(final String timeText)
    {
        statusText = timeText;

        if (trackTitleView == null)
            trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(timeText);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
        {
            resourceId = R.string.alarm_sound;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            resourceId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_RINGTONE:
        {
            resourceId = R.string.ringtone;
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }

        return getString(resourceId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's path and modes, then asks
     * it to expand the four resource arrays and save the result; the playlist arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100590_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path = "Radio100590/radio_playlist_401260_432666_100590";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager holds the current playlist statically; it is set before the intent is sent.
        Radio100590_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100590_track_files);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100590_track_titles);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100590_track_descriptions);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100590_track_types);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio100590_playlist.json");

        // Saving after expanding lets the next start load the file instead of expanding again.
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or refreshes the adapter, scrolls to the saved position, and then plays a pending
     * auto-play or resume track if the service is free for it.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio100590));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity-private preferences that savePlaybackState
        // writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int trackIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(trackIndex);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // The auto-play track plays only when the service is stopped, or paused on a
                // different playlist; either way the request is consumed.
                if (autoPlayTrack >= 0)
                {
                    boolean matched = playlist.isSameAs(audioService.getPlaylist());

                    // A service paused on this same playlist is left paused.
                    if (audioService.isStopped() || ((audioService.isPaused()) && (!matched)))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                }
                else if (!resumePlayback)
                {
                    // With nothing to play the method ends here and resumePlayback stays false.
                    return;
                }
                else
                {
                    boolean matched = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || ((audioService.isPaused()) && (!matched)))
                        playTrack(0);
                }

                resumePlayback = false;
            }
        }
    }

    /**
     * The shared mode preferences use a fixed file name, separate from the activity-private
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(
                "com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored; an unrecognised stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Stores the first fully visible row, with the playlist's player state and current index, in
     * the activity-private preferences; commit writes synchronously.
     */
    private void savePlaybackState()
    {
        int index;

        if (layoutManager != null)
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
        else
            return;

        // An empty or partly visible list reports -1, which is saved as 0.
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Nothing is written when there is no layout manager.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        Playlist backingPlaylist;

        if (audioService != null)
            backingPlaylist = audioService.getPlaylist();
        else
            backingPlaylist = null;

        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(backingPlaylist)));
    }

    /**
     * Fills the track-info strings: title plus stream title, listener statistics for streams, the
     * item description, and always-empty artist, album and year so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem audioItem, LoadResult result)
    {
        if ((result == null) || (result == LoadResult.empty()))
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");

            // Worked case: title "News" and stream title "Live" give "News", two line breaks, then
            // "Live".
            if (result.getStreamTitle().length() > 0)
                trackInfoTitle = audioItem.title + newLine + newLine + result.getStreamTitle();
            else
                trackInfoTitle = audioItem.title;

            // A non-zero status reads as online and zero as offline.
            String statusText = getString(
                    (result.status != 0) ? R.string.metadata_status_online :
                                           R.string.metadata_status_offline);

            trackInfoShoutcast = statusText + newLine +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners)) + newLine +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }

        // These three are always blanked, so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * One click listener serves both buttons, so it must tell them apart by the which argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item as a progress view, or remembers the request until the menu exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Also drops any remembered request, so a later menu creation does not start it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the audio
     * service is doing, off the main thread, and reports whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio100590 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing else is reconciled when the playlist or cache service is missing, and the
            // result stays false.
            boolean refreshView = false;
            Playlist playlist = radio.playlist;
            AudioCacheService cacheService = radio.cacheService;
            AudioService audioService = radio.audioService;

            if ((playlist != null) && (cacheService != null))
            {
                // Only queued downloads depend on whether downloads are allowed on the current
                // network.
                boolean isOnWifi = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean serviceIsPlayingThisPlaylist = radio.playlist.isSameAs(
                            audioService.getPlaylist());

                    AudioItem currentAudioItem;

                    // When the service plays another playlist no row counts as current, because
                    // every item is compared with an empty item.
                    if (serviceIsPlayingThisPlaylist)
                        currentAudioItem = audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();

                    int count = radio.playlist.size();

                    refreshView = false;

                    // The loop stops early once the task is cancelled.
                    for (int trackIndex = 0; ((trackIndex < count) && (!isCancelled())); trackIndex++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem == null)
                            continue;

                        String uniqueName = audioItem.uri;
                        // Cache entries are keyed by URI.
                        boolean atCurrentTrack = audioItem.isSameAs(currentAudioItem);

                        // An entry flagged cached whose file is gone loses the flag; an unflagged
                        // DOWNLOADED entry gains the flag if its file exists, otherwise it is
                        // reset to NONE.
                        if (cacheService.hasItem(uniqueName))
                        {
                            CacheItem info = cacheService.getItem(uniqueName);

                            // Clear entries whose cached file is no longer available.
                            if (info.cached)
                            {
                                boolean isCachable = false;

                                if (cacheService != null)
                                {
                                    if ((info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(info.fileName)).exists()))
                                    {
                                        isCachable = true;
                                    }
                                }

                                if (!isCachable)
                                {
                                    cacheService.setItemFlag(uniqueName, false);
                                    refreshView = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry is always counted as a change, whichever way
                                // it resolves.
                                boolean isCachable = false;

                                if (cacheService != null)
                                {
                                    if ((info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(info.fileName)).exists()))
                                    {
                                        isCachable = true;
                                    }
                                }

                                if (isCachable)
                                {
                                    cacheService.setItemFlag(uniqueName, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uniqueName, CacheItem.CacheState.NONE);
                                }

                                refreshView = true;
                            }

                            // The state was read before any update above, so the checks below use
                            // the earlier value.
                            CacheItem.CacheState status = info.state;

                            // Queued items start downloading only when allowed and when they are
                            // downloadable and not live.
                            boolean startDownload = (isOnWifi &&
                                    (status == CacheItem.CacheState.QUEUED));

                            if (startDownload)
                            {
                                // Start queued downloads while on wifi.
                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.type.isLiveStream())
                                    {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) &&
                                    ((!serviceIsPlayingThisPlaylist) || (!atCurrentTrack)))
                            {
                                // Only the current track can be playing.
                                cacheService.setItemStatus(uniqueName, CacheItem.CacheState.STOPPED);
                                refreshView = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (serviceIsPlayingThisPlaylist && atCurrentTrack)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    cacheService.setItemStatus(uniqueName, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setItemStatus(uniqueName, CacheItem.CacheState.PLAYING);
                                refreshView = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setItemStatus(uniqueName, CacheItem.CacheState.PAUSED);
                                refreshView = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; nothing is downloaded
                    // and no play state is changed.
                    int count = radio.playlist.size();

                    refreshView = false;

                    for (int trackIndex = 0; ((trackIndex < count) && (!isCancelled())); trackIndex++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem == null)
                            continue;

                        String uniqueName = audioItem.uri;

                        if (cacheService.hasItem(uniqueName))
                        {
                            CacheItem info = cacheService.getItem(uniqueName);

                            // Clear entries whose cached file is no longer available.
                            if (info.cached)
                            {
                                boolean isCachable = false;

                                if (cacheService != null)
                                {
                                    if ((info.fileName != null) &&
                                            (info.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(info.fileName)).exists()))
                                    {
                                        isCachable = true;
                                    }
                                }

                                if (!isCachable)
                                {
                                    cacheService.setItemFlag(uniqueName, false);

                                    refreshView = true;
                                }
                            }
                            else
                            {
                                // Same rule as above: only DOWNLOADED entries are checked against
                                // their files.
                                boolean changeDBFlag =
                                        (info.state == CacheItem.CacheState.DOWNLOADED);

                                if (changeDBFlag)
                                {
                                    boolean isCachable = false;

                                    if (cacheService != null)
                                    {
                                        if ((info.fileName != null) &&
                                                (info.fileName.length() > 0) &&
                                                (new File(cacheService.getItemPath(info.fileName)).exists()))
                                        {
                                            isCachable = true;
                                        }
                                    }

                                    if (isCachable)
                                    {
                                        cacheService.setItemFlag(uniqueName, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uniqueName, CacheItem.CacheState.NONE);
                                    }

                                    refreshView = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService2 = radio.cacheService;
            }

            // The result is boxed because the task uses raw Object types.
            return new Boolean(refreshView);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows redraw only if the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean doUpdate = (Boolean)result;

            if ((!isCancelled()) && doUpdate && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to playlist manager results: installs a loaded or expanded playlist, falls back to
     * expanding when nothing was loaded, and stops the spinner when expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced, so it compares the service with the old
                // playlist.
                boolean updatePlayerPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist.
                Playlist newPlaylist = Radio100590_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;

                    // The service is reconciled first, then the list is shown and the playlist
                    // saved through the manager again.
                    setServicePlaylist(newPlaylist);
                    playlist = newPlaylist;

                    refreshPlaylistView();
                    savePlaylist();

                    if (updatePlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Set blinking if paused
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for a loaded playlist, except nothing is saved here and the
                // spinner stops afterwards.
                boolean updatePlayerPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio100590_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setServicePlaylist(playlist);

                    // Update the displayed playlist state
                    refreshPlaylistView();

                    if (updatePlayerPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager supplied no playlist.
                stopRefreshAnimation();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus; only ERROR_EXPANDING changes
                // anything, by stopping the spinner.
                String statusString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                    {
                        stopRefreshAnimation();
                        break;
                    }
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events for another playlist are ignored.
            if (!isPlayingThisPlaylist())
            {
                // Ignore events for other playlists.
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");

                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                // The state name must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                case Preparing:
                {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the progress to zero.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);

                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();

                        // Force this to display.
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;
                }
                // Stopped resets progress and time, shows play, stops the blink and clears any
                // real title, leaving the "no track" placeholder as it is.
                case Stopped:
                {
                    // Make sure we have a reference to the seek bar
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkController != null &&
                        currentTimeView != null)
                    {
                        blinkController.stop();

                        // Force this to display.
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The placeholder is kept so a stopped player still reads "no track".
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;
                }
                // Playing refreshes the controls, which restarts the progress ticker, and stops
                // the blink.
                case Playing:
                {
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    if (blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();

                        // Force this to display.
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                }
                // Paused shows the play button and starts the blinking time.
                case Paused:
                {
                    updatePlayPauseButtons(false);

                    if (blinkController != null)
                        blinkController.start();

                    break;
                }
                default:
                    break;
                }

                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position also moves the seek bar when it has been looked up; the time text
                // is updated in both branches.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the "no track" placeholder; a text arriving while stopped
                // blanks the title unless it already shows the placeholder.
                String postTitle = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

                if ((postTitle == null) || (postTitle.length() == 0))
                {
                    postTitle = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        postTitle = "";
                    }
                }

                setTrackTitle(postTitle);
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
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

    /**
     * Both ringtone results are received without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to update
            }
            else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to update
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write it to the playlist JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio100590.PlaylistManager.action.SAVE", null,
                this, Radio100590_PlaylistManager.class);

        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio100590_playlist.json");

        // The manager reads the playlist it saves from this static handoff.
        Radio100590_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's own copy, stores it for the
     * next start, and shows a toast only for a non-empty message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        // The service's copy is updated as well because it may be a different object from the
        // activity's playlist.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // getShuffleMode reads this same key back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the mode through the service and on the local playlist, stores its name and shows an
     * optional toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored under its own key in the shared mode preferences.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Updates title, time and buttons from the service, but only while it plays this playlist, and
     * restarts the once-a-second progress loop if playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    // The title is taken from the service only while no title view is cached;
                    // later titles arrive through broadcasts.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    setCurrentTimeText((position != -1) ?
                            TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying() && (currentTimeView != null))
                    {
                        // Any queued tick is removed first so two loops never run at once.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * One Toast is reused so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The toast is created with empty text and the real message is set on each show.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the service runs this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playerIsRunning)
    {
        boolean playerIsRunningThisPlaylist =
            playerIsRunning && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playerIsRunningThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playerIsRunningThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null string that differs from lastPageHtml, which also covers a null
     * lastPageHtml.
     */
    private boolean hasNewHtml(String newHtml)
    {
        return ((newHtml != null) &&
                (!newHtml.equals(lastPageHtml)));
    }

    /**
     * With -1 the primary colour comes from the toolbar theme's text colour, otherwise the given
     * colour is used; it is then applied to the transport icons, title and time.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = color;
        }

        // The secondary colour starts equal to the primary and is replaced by the theme's tint
        // when a toolbar theme exists.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Set icon colors
        ImageView playIcon = (ImageView)findViewById(R.id.play);

        // SRC_IN recolours the icon shapes with the primary colour while keeping their
        // transparency.
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);

        if (stopIcon != null)
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
}
