/*
 * Shows a radio playlist screen whose play, pause and stop controls drive a bound AudioService.
 * The service's local broadcasts then update the title, time and buttons here. The playlist comes
 * straight from the Radio75607 resource arrays, or, when those are expandable, from
 * Radio75607_PlaylistManager. That manager loads a saved JSON file or expands the arrays, and
 * PlaylistManagerReceiver takes its answer; syncPlaylist then keeps the player's place when the
 * service gets the new list. A bound AudioCacheService tracks downloads, and CacheSyncTask checks
 * its per-track states against the files on disk and the player's current item. onStart binds both
 * services and registers the local receivers, and onStop saves, unbinds and unregisters them, so
 * broadcasts reach this screen only between those two calls.
 */
package com.zaldedex.Classic.Country.Music;

import android.Manifest;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio75607 extends AndromoActivity
                                    implements
                                        View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks "not yet set"; onCreate fills it from AppUtils.getAccentColor, and both share
     * handlers pass it to AppUtils.getAppName when there is no track text to share.
     */
    int themeIndex = -1;
    
    // Service objects
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection once the cache service binds and cleared in onStop; while it
     * is null, the download and delete menu actions send intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;

    // UI components
    protected RecyclerView trackList;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshTrackList can
     * scroll back to that row later.
     */
    protected LinearLayoutManager listLayoutManager;
    /**
     * Replaced by the load, expand and service-connect paths; isPlayingPlaylist compares it with
     * the service's playlist to decide whether broadcasts and buttons apply to this screen at all.
     */
    private Playlist playlist;  // pointer to the current playlist

    // Player objects
    private CacheListener cacheListener;
    /**
     * Overwritten in onStart from PodcastPreferences; the intents and service assignments in this
     * class pass player type 3 whatever this field holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI components
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; the blinker toggles its visibility, and progressUpdater
     * posts its next tick to it when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Only the Stopped broadcast handler looks this up from the layout, and onStop clears it, so
     * every user checks for null and falls back to updating just the time text.
     */
    private SeekBar progressBar;
    /**
     * Cached in onCreate and fetched again by updatePlayPauseButtons if missing; that method keeps
     * exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the first showToast call and then reused, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * Both start at the same fixed value and are overwritten by applyToolbarColors, which onCreate
     * calls with -1 and onToolbarSwatchReady calls with the palette's text color.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Holds the last swatch from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // Service connection tracking
    private boolean serviceBound = false;
    /**
     * Set when bindService is called in onStart or playTrack and cleared only in onStop after an
     * unbind, so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart, so it means the bind was accepted, not that
     * the connection has arrived; audioCacheService can still be null while this is true.
     */
    private boolean cacheServiceBound;

    /**
     * These flags decide which long-press entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting on an entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Last text passed to setTrackTitle; the Stopped and now-playing handlers compare it with the
     * no_track string, and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Flipped on each blinker tick after being applied, so consecutive ticks alternate visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables that the
     * track-info callbacks post to it run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position to the seek bar and time text, then posts itself again one
     * second later while the service reports playing; when playback pauses or stops, the loop ends
     * after that tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the player has no position, so the time text shows
                    // 0:00.
                    if (currentTime != -1)
                    {
                        progressBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        progressBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is refreshed, and the next tick is
                    // posted to the time view instead.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Toggles the time label's visibility each time the Blinker runs it; the receivers start it on
     * Paused so the paused time flashes, and stop it for the other states with the label forced
     * visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is available.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none; it is
     * consumed once, by whichever of refreshTrackList or onServiceConnected first finds both a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors the audio service's local broadcasts in the controls; onStart registers it for the
     * five actions handled below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When the service holds a different playlist or none, or either side is missing,
            // every action is ignored, so these controls only reflect this screen's own playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                int playerType = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Stopped:
                    {
                        // The seek bar is looked up here on demand because no other method assigns
                        // it from the layout.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared only when it shows real text; a title that already
                        // shows the no_track message is left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While preparing, the pause button shows at once and the time resets to 0:00
                    // until the first position arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // refreshPlayerUi restarts the one-second progress loop, which ends by itself
                    // once the service stops playing.
                    case Playing:
                    {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused keeps the current time text and makes it blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The adapter is told to redraw after every state change so the rows re-read the
                // playlist's state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when missing, which resets the display to
                // the start.
                if (progressBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    int currentPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty text becomes the no_track message. While the service is
                // stopped, a non-empty text is blanked unless the title already shows no_track.
                // Example: stopped with title "Song A", broadcast "Song B" → empty title; if the
                // title showed no_track instead, "Song B" is shown.
                String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)))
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
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    /**
     * Handles replies from Radio75607_PlaylistManager to the load, expand and save requests this
     * screen sends; the playlist itself is passed through the manager's static current playlist,
     * not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced, because it asks whether the
                // service held the old local playlist. A bound service with no playlist counts as
                // alike so it receives the loaded one; with no service it stays false and the
                // service is never touched.
                boolean playlistsAlike = false;
                if (audioService != null)
                {
                    playlistsAlike = true;
                    if (audioService.getPlaylist() != null)
                    {
                        // See if the playlist in the service matches our current playlist
                        playlistsAlike = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                // Override the loaded playlist's settings
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is always reset to OFF on load, and shuffle comes from the PLAYLIST_MODE
                // preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio75607_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use the playlist contents and overwrite settings
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the field is reassigned, so it still compares the
                    // service's playlist against the old local one when deciding whether to carry
                    // the current index over.
                    syncPlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshTrackList();
                    // The changed settings are written back through the manager's SAVE action.
                    savePlaylist();

                    // Make sure the player knows of the new playlist settings
                    if (playlistsAlike)
                    {
                        audioService.setPlaylist(playlist);
                        // 3 is the same player type value this class passes in every play intent
                        // and service assignment.
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    // A load that finds the service paused on this playlist starts the blinking
                    // that the Paused broadcast would otherwise start.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null) progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We have to expand the playlist
                expandPlaylist();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike the load path, the field is reassigned before syncPlaylist, so inside it
                // the local playlist and the new one are the same object. No SAVE is sent here:
                // the EXPAND intent carries SAVE_AFTER_EXPANDING set to true.
                boolean playlistsAlike = false;
                if (audioService != null)
                {
                    playlistsAlike = true;
                    if (audioService.getPlaylist() != null)
                    {
                        // See if the playlist in the service matches our current playlist
                        playlistsAlike = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio75607_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use the playlist contents and overwrite settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();

                    // Make sure the player knows of the new playlist settings
                    if (playlistsAlike)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; a missing extra is
                // ignored.
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        // Only an expand failure stops the refresh spinner, because expandPlaylist
                        // is what starts it.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each is created and registered in onStart and set back to null in onStop, so a non-null
     * value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @SuppressWarnings("FieldCanBeLocal")
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the system asks to keep state across a configuration change, and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * needRefresh decides whether the refresh menu item exists, playlistExpandable records that
     * the resource playlist goes through the manager, and progressWhenReady remembers a spinner
     * request made before the menu was built. All three are saved with the instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean progressWhenReady;

    /**
     * Null until onCreateOptionsMenu finds the item, and kept null when no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Checked by refreshTrackList and onServiceConnected after autoPlayTrack to start track 0;
     * both clear it once they have acted.
     */
    private boolean playFirstOnConnect;

    /**
     * Builds share text for one item: the title, then the non-empty year, artist and album joined
     * by commas in parentheses, then the URI if it is shareable, all inside the listening_to
     * format. Example: title "Song", year "1999", artist "Band", no album, URI not shareable →
     * "Song (1999, Band)". Without a title, only a non-empty URI is used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                boolean haveDate = false;
                boolean haveComposer = false;
                boolean haveMusicBy = false;

                String date = item.year;
                String composer = item.artist;
                String musicby = item.album;

                if (date != null && date.length() > 0)
                {
                    haveDate = true;
                }

                if (composer != null && composer.length() > 0)
                {
                    haveComposer = true;
                }

                if (musicby != null && musicby.length() > 0)
                {
                    haveMusicBy = true;
                }

                // Parentheses are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (haveDate || haveComposer || haveMusicBy)
                {
                    description = trackTitle + " (";

                    if (haveDate)
                    {
                        description = description + date;
                        if (haveComposer)
                        {
                            description = description + ", " + composer;
                        }
                        if (haveMusicBy)
                        {
                            description = description + ", " + musicby;
                        }
                    }
                    else if (haveComposer)
                    {
                        description = description + composer;
                        if (haveMusicBy)
                        {
                            description = description + ", " + musicby;
                        }
                    }
                    else if (haveMusicBy)
                    {
                        description = description + musicby;
                    }

                    description = description + ")";
                }
                else
                {
                    description = trackTitle;
                }

                // The space separator is added only when some text comes before the URI.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // The result is the listening_to resource formatted with the description, even when the
        // description is empty or the item is null.
        return getString(R.string.listening_to, description);
    }

    /**
     * These remember which ringtone action and row are waiting on a permission answer, because
     * permission and settings results arrive later in separate callbacks; -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = RequestCodes.INVALID;
    private int pendingItemIndex = ListView.INVALID_POSITION;

    /**
     * Runs a set-sound request once external-storage write permission is held, and otherwise asks
     * for that permission. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type was meant and finish the job with
     * pendingItemIndex.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex)
    {
        // Save these for later, if needed
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // OK requests the permission with the saved code and leaves the
                            // pending values set for the result callback.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Permission Request
                                ActivityCompat.requestPermissions(Radio75607.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            // Cancel falls through into default, so every button other than OK
                            // clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Do nothing.
                            }
                            default:
                            {
                                pendingRequestCode = RequestCodes.INVALID;
                                pendingItemIndex = ListView.INVALID_POSITION;
                            }
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch also clears the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = RequestCodes.INVALID;
                        pendingItemIndex = ListView.INVALID_POSITION;
                    }
                };

                showConfirmDialog(message, dialogClickListener, cancelListener);
            }
            else
            {
                // Permission Request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With the permission already held, the action runs at once and the pending values are
            // cleared right after.
            switch (requestCode)
            {
                case RequestCodes.SET_RINGTONE:
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case RequestCodes.SET_NOTIFICATION_SOUND:
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case RequestCodes.SET_ALARM_SOUND:
                {
                    setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Done: clear these
            pendingRequestCode = RequestCodes.INVALID;
            pendingItemIndex = ListView.INVALID_POSITION;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses this to choose
     * between fetching live-stream info and showing an empty result at once.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system screen that lets this package modify system settings, and
     * remembers the request so onActivityResult can resume it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // Save these for later, if needed
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Go to settings to request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app to show.
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, RequestCodes.GO_TO_CHANGE_SETTING);
                        break;
                    }

                    // As in the storage dialog, Cancel falls through and clears the pending
                    // request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Do nothing.
                    }
                    default:
                    {
                        pendingRequestCode = RequestCodes.INVALID;
                        pendingItemIndex = ListView.INVALID_POSITION;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRequestCode = RequestCodes.INVALID;
                pendingItemIndex = ListView.INVALID_POSITION;
            }
        };

        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Assume older versions can do this.
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; unknown phone types and a missing TelephonyManager
     * count as having one. The result hides the ringtone menu entry and makes setItemAsRingtone
     * refuse ringtones.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            switch (telephonyManager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                {
                    return true;
                }

                case TelephonyManager.PHONE_TYPE_NONE:
                {
                    return false;
                }

                default:
                {
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        String event = getAnalyticsEvent();
        String source = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id picks the action, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem ad = playlist.getItem(position);
            if (ad != null)
            {
                menu.setHeaderTitle(ad.title);

                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service; the notification and alarm entries do
            // not.
            if (ringtoneEnabled)
            {
                if (hasPhoneService())
                {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Codes shared by the permission requests, the settings activity result and the switch in
     * setRingtoneWithPermission; INVALID is the "nothing pending" value for pendingRequestCode.
     */
    static abstract class RequestCodes
    {
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;

        static final int GO_TO_CHANGE_SETTING = 50;
        static final int INVALID = -1;
    }

    /**
     * Intent extra that onCreate reads on a fresh launch to choose a track to start.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Group ids for context-menu entries; onContextItemSelected switches on them and reads the
     * item id as the row index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_CACHE_INFO = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOP_AND_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids of the managed dialogs: TRACK_INFO_WAIT shows a spinner while an info task runs, and
     * TRACK_INFO shows the result. onCreateDialog builds each one and onPrepareDialog fills it
     * every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * True while the track info dialog should be visible; it is saved with the instance state, and
     * when set, onCreate asks the manager for the saved playlist with a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    /**
     * Asks the playlist manager service to rebuild the playlist from the Radio75607 resource
     * arrays. The expander is made the manager's current playlist before the service starts so the
     * service can find it; the reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75607_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75607/radio_playlist_401260_432666_75607";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Must come before startService, since the manager reads the current playlist rather than
        // an intent extra.
        Radio75607_PlaylistManager.setCurrentPlaylist(expander.build());

        // The arrays are passed as resource ids; onCreate reads the same four arrays directly when
        // no expansion is needed.
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75607_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75607_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75607_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75607_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75607_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or defers it until the options menu exists.
        startRefreshAnimation();
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, set just
     * before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.SAVE", null, this, Radio75607_PlaylistManager.class);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75607_playlist.json");
        Radio75607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist with maxAge as the allowed age in
     * milliseconds; the reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers an expand)
     * or ERROR.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.action.LOAD", null, this, Radio75607_PlaylistManager.class);

        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75607_playlist.json");
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Checks the request on this side, then hands the item to SetRingtoneService, which reports
     * back through SetRingtoneReceiver. Refusals show as long toasts: no mounted external storage,
     * no playlist, no item at the index, a live stream, or a ringtone on a device without phone
     * service.
     */
    private void setItemAsRingtone(int itemIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                // An out-of-range index such as -1 is treated like a missing item instead of being
                // passed to getItem.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    // A live stream has no file that could become a sound.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder goes along with the item, matching how onPrepareDialog
                    // builds asset paths as folder/file.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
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
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use so callers need not know whether the layout is ready;
     * does nothing if the layout has no such view.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them across recreation; trackInfoScrollY is the description's
     * scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated dialog body, created in onCreateDialog and reused each time the dialog is
     * prepared.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Called when an info fetch finishes: clears the task and pending item, then on the main
     * thread replaces the wait dialog with the info dialog. A non-empty result adds the stream
     * title below the item title after a blank line and fills the Shoutcast section with listener
     * statistics; otherwise only the title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String trackTitle;
                    String stats;

                    String lineSep = System.getProperty("line.separator");

                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // counts as empty.
                    if (result != null && result != LoadResult.empty())
                    {
                        trackTitle = result.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + result.getStreamTitle() : item.title;

                        // A non-zero status picks the online line. Example: status 1, 10 current
                        // and 8 unique listeners → the online line, then the current-listeners
                        // line formatted with 10 and 8, then peak, max and bitrate lines.
                        stats = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        stats = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = stats;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static helpers that let other classes in this package act on an instance's track-info state.
     */
    static void showTrackInfo(Radio75607 radio, AudioItem item, LoadResult result)
    {
        radio.showTrackInfo(item, result);
    }

    /**
     * Each helper returns the value it just stored, so a caller can use the call inside an
     * expression.
     */
    static int resetTrackInfoScroll(Radio75607 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75607 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75607 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * The same click listener serves both OK and Cancel; it tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                     .setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to both the local and the service playlist and saves it under
     * PLAYLIST_MODE, where getShuffleMode() reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes the preference before returning, so getShuffleMode reads the new mode on
        // the very next toggle.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        // Menu-driven changes pass null, so only the on-screen indicator taps show a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the REPEAT_MODE preference; the
     * load and expand paths still reset repeat to OFF whatever this preference holds.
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

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created on first use, and later messages only swap its text.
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
     * The running info task and the item it was started for. pendingTrackItem is saved as a
     * Parcelable so onCreate can tell that a fetch was in progress; cancelling the wait dialog or
     * destroying the activity cancels the task.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * URI compared by isNewHtml, saved and restored with the instance state; volatile, so a value
     * written on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Records the text in statusText even when the view is missing, so later comparisons and the
     * saved state still see it.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Shows pause while playing and play otherwise. A request to show "playing" is turned into
     * "not playing" when the service is not on this screen's playlist, so another playlist's
     * playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && ! isPlayingPlaylist())
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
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
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameResId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeNameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeNameResId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                typeNameResId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeNameResId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on the first call, scrolls
     * to the row saved by savePlaybackState, then runs any pending auto-play. Does nothing until
     * onCreate has set up trackList.
     */
    private void refreshTrackList()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio75607));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from the audio
        // preferences used for shuffle and repeat.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) listLayoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when it would not interrupt something else: the service is
            // stopped, or it is paused on a different playlist. Example: service playing another
            // playlist → nothing starts, but autoPlayTrack is still cleared so it is not tried
            // again.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAlike = true;
                playlistsAlike = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsAlike))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playFirstOnConnect)
            {
                boolean playlistsAlike = true;
                playlistsAlike = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsAlike))
                {
                    playTrack(0);
                }
            }

            // Cleared only when a service is present; without one, onServiceConnected handles it
            // later.
            playFirstOnConnect = false;
        }
    }

    /**
     * The named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The check most UI updates depend on: true only when a service is bound, a local playlist
     * exists, and the service's playlist isSameAs it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also cancels a spinner request that was still waiting for the
     * menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while the service is
     * on this screen's playlist.
     */
    private void refreshPlayerUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when the view cache was dropped, as playTrack and
                // onStop do; otherwise the broadcasts keep it current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing pending callbacks first keeps repeated calls from stacking several
                    // one-second loops on the time view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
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
     * Receives the AudioService through a ServiceBinder; once it arrives, the local playlist and
     * any pending auto-play are settled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null)
            {
                // A service found paused on this playlist makes the time blink right away.
                if (isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }

            // Set up the playlist
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that isSameAs ours, its copy, with its
                // current index, replaces the local one and the adapter switches to it. A service
                // with a different non-empty playlist is left alone, and an empty or missing one
                // is given ours.
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Pending auto-play runs here when the service connects after the playlist was
                // built, and playTrack sends the play intent.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService, points it at the shared cache file, merges this screen's own cache
     * file into it, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75607_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio75607.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // cacheListener is dropped on disconnect because it is tied to the cache service.
            cacheListener = null;
        }
    };

    /**
     * Starts the track at position, making this screen's playlist the service's playlist first.
     * Nothing is sent without an adapter item at that position or without a service, but the local
     * current index moves either way.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play action and class are read from the service instance, so the intent targets
            // the service class that is actually bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi look it up and write the
            // now-playing text again.
            trackTitleView = null;

            // If the connection is gone, the same intent is used to bind again, and
            // onServiceConnected then refreshes the UI.
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping its place. If the service's playlist differs
     * from the local one but isSameAs newPlaylist, its index carries over. When that index no
     * longer points at the playing item, the item is found in newPlaylist by item, then URI.
     * Example: old index 2 holds B, service plays C at 5 → index 5. Unrelated service playlists
     * are untouched.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();

                if (! oldPlaylist.matches(playlist))
                {
                    if (! oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied onto newPlaylist before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75607_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Resumes a ringtone request after the user comes back from the write-settings screen; the
     * result code is not read, only whether the permission is now held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case RequestCodes.GO_TO_CHANGE_SETTING:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != RequestCodes.INVALID && pendingItemIndex != ListView.INVALID_POSITION)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    // Done: clear these
                    pendingRequestCode = RequestCodes.INVALID;
                    pendingItemIndex = ListView.INVALID_POSITION;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                startService(intent);

                String event = getAnalyticsEvent();
                String source = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, prev and next go through the service;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL is
            // switched to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Dispatches long-press entries by group id, reading the item id as the row index. The groups
     * handled here return true even when they did nothing; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        int itemId = item.getItemId();
        // An entry without a row index is passed to the superclass.
        if (itemId == ListView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
            {
                // Track info only stores the item and shows the wait dialog; onPrepareDialog
                // starts the actual fetch.
                if (playlist != null)
                {
                    AudioItem ad = playlist.getItem(itemId);
                    if (ad != null)
                    {
                        boolean isLiveStream = ad.type.isLiveStream();

                        pendingTrackItem = ad;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_RINGTONE:
            {
                // Write-settings access is checked first, and storage permission is handled inside
                // setRingtoneWithPermission; each request resumes through its own result callback
                // with the pending row.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RequestCodes.SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RequestCodes.SET_RINGTONE, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RequestCodes.SET_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RequestCodes.SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_ALARM_SOUND:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RequestCodes.SET_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RequestCodes.SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    String yourSong = null;
                    
                    if (playlist != null)
                    {
                      AudioItem favorite = playlist.getItem(itemId);
                        
                      if (favorite != null)
                      {
                          yourSong = describeItem(favorite);

                          if (yourSong.length() == 0)
                          {
                              yourSong = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                          }
                        
                          // A plain-text ACTION_SEND is started for whichever app handles it.
                          intent = new Intent(Intent.ACTION_SEND);
                          intent.setType("text/plain");
                          intent.putExtra(Intent.EXTRA_TEXT, yourSong);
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
                    }
                }
                break;
            }

            // Queues a download that plays the track when it finishes: the play intent goes to the
            // cache service as a PendingIntent, along with a nested PendingIntent that reloads
            // this playlist's JSON file. Each takes a code from RequestCodes.next(); two
            // PendingIntents that differ only in extras match, and the existing one is returned
            // with its old extras.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem ad = playlist.getItem(itemId);
                    if (ad != null && ad.isDownloadable() && ! ad.type.isLiveStream())
                    {
                        int requestCode = com.zaldedex.Classic.Country.Music.RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = ad.title;

                        Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75607_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio75607_PlaylistManager.createLoadIntent(this, "Radio75607_playlist.json");
                        playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, com.zaldedex.Classic.Country.Music.RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same autoplay data.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(ad.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ad.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            String event = getAnalyticsEvent();
                            String source = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem ad = playlist.getItem(itemId);
                    if (ad != null)
                    {
                        boolean isLiveStream = ad.type.isLiveStream();
                        
                        // Only downloadable items that are not live streams are fetched; the rest
                        // are skipped without a message.
                        if (ad.isDownloadable() && ! isLiveStream)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ad.uri);
                            }
                            else
                            {
                                intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ad.uri);
                                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancels a download for the row; does nothing without a bound cache service.
            case MENU_GROUP_REMOVE_CACHE_INFO:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ad = playlist.getItem(itemId);
                    if (ad != null)
                    {
                        audioCacheService.cancelDownload(ad.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_TRACK:
            {
                playTrack(itemId);
                String event = getAnalyticsEvent();
                String source = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; in any other case the switch breaks and the method still returns
            // true.
            case MENU_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistsAlike = false;
                    playlistsAlike = playlist.isSameAs(audioService.getPlaylist());

                    if (playlistsAlike)
                    {
                        boolean playlistItemOk = false;
                        playlistItemOk = playlist.isCurrentIndex(itemId);

                        if (playlistItemOk)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playlistsAlike = false;
                    playlistsAlike = playlist.isSameAs(audioService.getPlaylist());

                    if (playlistsAlike)
                    {
                        boolean playlistItemOk = false;
                        playlistItemOk = playlist.isCurrentIndex(itemId);

                        if (playlistItemOk)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            }

            // Resets the saved play position. For the current track of the service's playlist, the
            // service position resets too, along with the cache progress when the cache service is
            // bound. For any other row, only the cache progress resets, and only with a bound
            // cache service. The early return needs an adapter to redraw.
            case MENU_GROUP_STOP_AND_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    boolean stop = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        stop = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        stop = true;
                    }

                    if (stop)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the downloaded copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem ad = playlist.getItem(itemId);
                    if (ad != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(ad.uri);
                        }
                        else
                        {
                            intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", ad.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores dialog and status state, then picks how the playlist
     * is obtained. Order matters: refreshTrackList needs trackList, and the playlist branch reads
     * showingTrackInfo, which is restored just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75607_activity_title);

        // The music_controls stub becomes the radio_controls layout; NO_ID leaves the inflated
        // root with the id it has in that layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
        // change its own size.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean hadTrackInfo = false;
        // Restores the dialog, title and refresh flags written by onSaveInstanceState; a fetch
        // that was in progress (pendingTrackItem) counts as having had track info.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                hadTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent currentIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, not when recreating from saved state,
        // so a rotation does not start the track again.
        if (currentIntent != null && savedInstanceState == null)
        {
            // Check for an autoplay track
            autoPlayTrack = currentIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            // Check whether we were called from a notification
            currentIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // With the manager idle, an expandable playlist is loaded from the saved JSON (max age one
        // day, or 0 when track info was involved), and a non-expandable one is built at once from
        // the resource arrays. With the manager busy, its broadcast will deliver the playlist, and
        // only the spinner is restored.
        if (! Radio75607_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75607_track_types, R.array.Radio75607_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAge = ! showingTrackInfo && ! hadTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75607/radio_playlist_401260_432666_75607";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Radio75607_track_files,
                        R.array.Radio75607_track_titles,
                        R.array.Radio75607_track_descriptions,
                        R.array.Radio75607_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75607_track_types, R.array.Radio75607_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio75607_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarColors take its text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog sets its contents.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing clear the flag, so a recreated activity
                                // does not treat the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_TRACK_INFO_WAIT:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running info task and removes the dialog so
                // it is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the toolbar menu. The refresh item is kept only when needRefresh is set, and a
     * spinner that was requested before the menu existed is started once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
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
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshAnimation();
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

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs off the main thread to check the cache service's record of each playlist item: a
     * downloaded flag is cleared when its file is gone, a DOWNLOADED state gains the flag or drops
     * to NONE depending on the file, queued items download when allowed, and PLAYING, STREAMING
     * and PAUSED follow the player's current item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the background pass reads the activity's playlist and
         * services through it.
         */
        Radio75607 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;

            if (playlist != null && cache != null)
            {
                boolean onWifi = NetworkState.isDownloadAllowed();

                // Without a bound player, only the file checks in the else branch are done.
                if (player != null)
                {
                    boolean playlistsAlike = playlist.isSameAs(player.getPlaylist());
                    // When the player is on another playlist, the comparison item is
                    // AudioItem.empty(), so no row matches as current.
                    AudioItem currentItem = playlistsAlike ? player.getCurrentItem() : AudioItem.empty();

                    final int itemCount = playlist.size();
                    // The loop also stops as soon as the task is cancelled, as onStop does.
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i)
                    {
                        AudioItem ad = playlist.getItem(i);
                        if (ad != null)
                        {
                            String uri = ad.uri;
                            boolean isCurrentItem = ad.isSameAs(currentItem);

                            if (cache.hasItem(uri))
                            {
                                CacheItem info = cache.getItem(uri);

                                if (info.cached)
                                {
                                    // A downloaded flag is cleared when the file is missing.
                                    if (! Radio75607.hasCachedFile(activity, info.fileName))
                                    {
                                        cache.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (Radio75607.hasCachedFile(activity, info.fileName))
                                        {
                                            cache.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = info.state;
                                // Queued items are started only when NetworkState allows downloads
                                // and the item is downloadable and not a live stream.
                                if (onWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (ad.isDownloadable() && ! ad.type.isLiveStream())
                                    {
                                        cache.download(ad.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked playing or streaming that is no longer the
                                    // player's current item is reset to STOPPED.
                                    if (! playlistsAlike || ! isCurrentItem)
                                    {
                                        // Not playing: clear
                                        cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item's state is written on every pass, so modified is
                            // true whenever the player is playing or paused on this playlist.
                            if (playlistsAlike && isCurrentItem)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cache.hasItem(uri))
                            {
                                CacheItem info = cache.getItem(uri);

                                if (info.cached)
                                {
                                    if (! Radio75607.hasCachedFile(activity, info.fileName))
                                    {
                                        cache.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (Radio75607.hasCachedFile(activity, info.fileName))
                                        {
                                            cache.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because this raw AsyncTask passes its result as an Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            // A cancelled task never touches the list; the list is redrawn only when some record
            // changed.
            if (! isCancelled() && modified)
            {
                if (activity.trackList != null)
                {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * resolves it to exists on disk; called from the background task.
     */
    private static boolean hasCachedFile(Radio75607 activity, String cachePath)
    {
        AudioCacheService cacheService = activity.audioCacheService;
        if (cacheService == null)
        {
            return false;
        }

        if (cachePath != null && cachePath.length() > 0)
        {
            String cacheFile = cacheService.getItemPath(cachePath);
            File tempFile = new File(cacheFile);
            if (tempFile.exists())
            {
                return true;
            }
        }

        return false;
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Handles toolbar items. Items not marked handled are offered to the superclass; the shuffle
     * items are always passed on after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String yourSong = "";
                
                // With a track loaded in the service, the share text is its now-playing text,
                // unless that is the no_track message, plus any shareable URI; otherwise the local
                // current item is described. Example: now playing "Song B", URI not shareable →
                // listening_to formatted with "Song B".
                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (! trackTitle.equals(getString(R.string.no_track)))
                        {
                            yourSong = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    final AudioItem ad = audioService.getCurrentItem();
                    if (ad != null)
                    {
                        if (ad.hasShareableUri())
                        {
                            if (yourSong.length() > 0)
                            {
                                yourSong = yourSong + " ";
                            }
                            yourSong = yourSong + ad.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        yourSong = describeItem(playlist.getCurrentItem());
                    }
                }

                // With nothing else to share, the text falls back to listening_to with the app
                // name.
                if (yourSong.length() == 0)
                {
                    yourSong = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, yourSong);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before rebuilding, so refreshTrackList scrolls back
                // to it.
                savePlaybackState();
                expandPlaylist();

                String event = getAnalyticsEvent();
                String source = getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                // Repeat items apply only when there is a playlist; without one they are passed to
                // the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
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
                    handled = false;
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
                  handled = false;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                handled = false;
            }
        }

        if (! handled)
        {
            // If we didn't handle it, let our super have a shot.

            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so a later refreshTrackList scrolls back to the same row.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's player state
     * name and current index when there is a playlist, in this activity's preferences.
     */
    private void savePlaybackState()
    {
        if (listLayoutManager != null)
        {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the wait dialog it starts the right info task
     * for pendingTrackItem; for the info dialog it copies the trackInfo fields into the view and
     * hides each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO_WAIT:
            {
                AudioItem ad = pendingTrackItem;
                if (ad != null)
                {
                    // Live streams are queried with StreamInfoTask unless their URI equals
                    // lastBadHtml, in which case an empty result is shown at once.
                    if (ad.type.isLiveStream())
                    {
                        if (isNewHtml(ad.uri))
                        {
                            pendingTrackItem = ad;

                            Radio75607TrackInfoResultListener listener = new Radio75607TrackInfoResultListener(this, ad);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ad.uri});
                        }
                        else
                        {
                            showTrackInfo(ad, LoadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = ad;

                        Radio75607ShowTrackInfoCallback listener = new Radio75607ShowTrackInfoCallback(this, ad);

                        // Asset items are opened from the app's assets as folder/file, or as file
                        // alone when the playlist has no folder.
                        if (ad.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String file = ad.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && ! "".equals(folder)) ? folder + "/" + file : file;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task is dropped and a blank
                                // info dialog is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio75607ShowBlankTrackInfoRunnable(this, ad));
                                }

                                return;
                            }
                        }
                        else
                        {
                            // Any other item is fetched remotely by its URI.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ad.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, an error runnable is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Radio75607TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View heading = null;
                    View line = null;
                    TextView text = null;

                    // Each section has a heading, a divider and a text; all three are shown or
                    // hidden together depending on whether the text is empty.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posting to the scroll view waits until it has been laid out, so the
                            // saved offset can be applied to real content.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                               });
                           }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes a storage-permission request for the row in pendingItemIndex; a denial or an empty
     * result does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestCodes.SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RequestCodes.SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RequestCodes.SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Done: clear these
        pendingRequestCode = RequestCodes.INVALID;
        pendingItemIndex = ListView.INVALID_POSITION;

        return;
    }

    /**
     * Coming back from the background asks for the playlist again according to the manager's last
     * status: EXPANDED triggers a fresh expand, SAVED a load of the saved file up to a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio75607_PlaylistManager.getStatus(this);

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
        // Marks that the activity is about to be recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, refresh flags and title for onCreate. The scroll offset is read
     * from the live view only while the info dialog is showing; otherwise it is not written and
     * restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes all of it. The
     * audio service is bound with a START action, and BIND_AUTO_CREATE creates it if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound)
        {
            if (! serviceBinding)
            {
                serviceBinding = true;

                // Bind to the service here.  This will create it at the same time if needed.
                Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The flag records whether the cache service bind was accepted.
        if (! cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has released the previous one.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75607.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the UI now; on a fresh bind the service arrives later through
        // onServiceConnected, which refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * cache syncing, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Radio75607_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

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

        // Dropping the cached views makes the next lookups fetch them again from the layout.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 leaves the controls' background as it is, but the text colors are still
        // applied.
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Takes the text color from the toolbar theme when given -1 and uses the suggested color
     * otherwise, derives accentColor from the theme's tint for that color, then tints the play,
     * pause and stop icons and colors the title and time.
     */
    private void applyToolbarColors(int suggestedTextColor)
    {
        if (suggestedTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        else
        {
            textColor = suggestedTextColor;
        }

        accentColor = textColor;
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarBackground = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTintColor(toolbarBackground, textColor);
            }
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            // SRC_IN recolors the icon's opaque pixels with the text color and keeps its
            // transparent areas.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(textColor);
        }

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets audio_main as the activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen class names come from a string-array resource.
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
        return Radio75607.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
