/*
 * Runs a radio screen that lists the tracks of one playlist in a RecyclerView and drives playback
 * through a bound AudioService, with an AudioCacheService bound alongside for downloads and cached
 * files. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each of these steps in turn. The playlist is either built at once from resource arrays or
 * obtained from a playlist-manager service, which is asked to load or expand it and hands the
 * result back through a static current-playlist slot when its broadcast arrives. The activity and
 * the service share the same playlist object, and isPlaybackActive gates every UI update on their
 * matching. Row context menus lead into a ringtone flow that asks for write-settings and then
 * storage permission, and into a track-info flow where background tasks call back into
 * showTrackInfo.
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

public class Radio75595 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean active = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before onStart touches it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up in onCreate; playTrack, onServiceConnected and the prev/next handlers call
     * getAdapter() on it without a null check, so they rely on onCreate having set it.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Started when the cache service connects and cancelled and dropped in onStop, so a
     * reconciliation never outlives the binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;

    private int toolbarColor;

    private Radio75595.AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text passed to setTitleText; it is saved in the instance state and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * The playlist this screen shows; it is replaced whenever a load or expand broadcast arrives
     * and is handed to the service by reference, so both sides can end up mutating one object.
     */
    private Playlist playlist;

    /**
     * Taken from the binder on connection and dropped only in onDestroy, so after onStop it still
     * points at the last service even though the binding is gone.
     */
    private AudioService audioService;

    private CacheListener metadataLoader;

    private View trackInfoView;

    /**
     * Created with the activity on the main thread; showTrackInfo and the track-info fetch post
     * their UI work here, because their callbacks may arrive from background threads.
     */
    private final Handler mainHandler = new Handler();

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Binding connection for the playback service; its callback syncs playlists and starts any
     * queued autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its reference may yield null, which
            // the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshed before the playlist sync below, so it only shows playback state when the
            // service already holds this screen's playlist.
            refreshPlaybackUi();

            // If playing but paused, start making the time field blink
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // Get the playlist the service is using (if any)
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has an empty playlist. Share our playlist with it.
                    audioService.setPlaylist(playlist);
                    // Player type 3 is set every time this class hands a playlist to the service,
                    // and autostart is turned off so the service waits for an explicit play
                    // request.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Sync the playlist with the service's playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // From here the activity, its adapter and the service all use the service's
                    // playlist object, so the list reads the same current index the player moves.
                    RecyclerView myRecyclerView = recyclerView;
                    PlaylistAdapter myAdapter = (PlaylistAdapter) myRecyclerView.getAdapter();
                    if (myAdapter != null) myAdapter.setPlaylist(servicePlaylist);
                }

                // Queued autoplay runs once and is then cleared, so a later reconnection does not
                // restart it. A track index from the launch intent takes priority over
                // autoPlayOnStart, which starts from track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Binding connection for the cache service; once connected it picks the cache file and starts
     * the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it, both before CacheSyncTask starts reading items from the service.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75595_cache.dat");

            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly from its background thread, so it is
            // given the outer instance instead of copies.
            cacheTask.activity = Radio75595.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * True when the track resource arrays describe a playlist that must be expanded; it selects
     * the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    private boolean autoPlayOnStart;

    /**
     * Track index to start once both the playlist and the service are ready; -1 means there is
     * nothing to autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the time view between visible and invisible, which makes the time blink while
     * playback is paused; every state other than Paused stops it and forces the view visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and applied after
     * the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings hold the track-info dialog's content between showTrackInfo and
     * onPrepareDialog, and survive recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum;

    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched for the progress dialog; it is saved as a parcelable so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Volatile because the fetch callbacks may touch it off the main thread; isNewBadHtml compares
     * stream URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * The options menu's refresh item, or null while no menu exists or when refresh is not
     * offered.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also saved in the instance state.
     */
    private boolean refreshSpinning;

    /**
     * Polls the service for its position about once a second; a position of -1 means unknown and
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Current time
                    int currentPosition = audioService.getPosition();
                    // With a seek bar present the bar also tracks the position; in the -1 case the
                    // bar receives -1 as it stands.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // The loop reschedules itself only while the service reports playing, so it
                    // ends on its own after a pause or stop; refreshPlaybackUi removes pending
                    // runs before posting so only one chain exists.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Current time
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the expanded playlist locally, parks it in the manager's static slot and asks the
     * manager service to expand and then save it; the outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75595_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio75595.this);

        // Uses the same path as the non-expandable build in onCreate, so both routes produce
        // playlists for the same source.
        playlistExpander.path = "Radio75595/radio_playlist_401260_432666_75595";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored preference while repeat always starts OFF; the expanded
        // broadcast applies the same two modes again.
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Playlist expandedPlaylist = playlistExpander.build();
        // The slot is filled before the intent is sent, so the manager can find this playlist when
        // the intent arrives.
        Radio75595_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        // The four resource arrays give the manager the file, title, description and type for each
        // track; the result is saved to the JSON file named below.
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75595_track_files);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75595_track_titles);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75595_track_descriptions);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75595_track_types);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75595_playlist.json");
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Shows the refresh spinner, or records the request when no menu exists; PLAYLIST_EXPANDED
        // or an expanding error stops it.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.LOAD",
                null, this, Radio75595_PlaylistManager.class);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75595_playlist.json");
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * -1 means the accent colour has not been read yet; onCreate fills it in and the share
     * fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Ringtone request awaiting a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It and pendingItemIndex carry the request across the rationale dialog, the system permission
     * prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private TextView timeView; //Time box

    private Toast toast = null;  //Info msg box; latest


    private SeekBar seekBar; //Progress bar

    /**
     * Together with serviceStarting it keeps onStart and playTrack from binding the playback
     * service twice while a bind is still pending.
     */
    private boolean serviceBound;

    /**
     * Foreground color for toolbar
     */

    private int textColor = 0xdfffffff;
    /**
     * Tint for toolbar icons (similar to foreground color, but with slightly different alpha channel)
     */

    private int toolbarTint = 0xdfffffff;

    boolean trackInfoShowing;

    private boolean serviceStarting = false;

    private TextView titleView;

    /**
     * Gate both the context-menu entries and their handlers; with these values only track info and
     * share are offered.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false,
            alarmAllowed = false, shareAllowed = true, shareVisible = true;

    /**
     * Set from bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;

    private boolean blinkVisible = false;

    /**
     * Runs a ringtone request once storage write permission is held. For example, code 2 for item
     * 5 with permission already granted calls setRingtoneFromTrack(5, TYPE_NOTIFICATION) and
     * clears the pending pair. Without permission, the request code doubles as the permission
     * request code, and onRequestPermissionsResult finishes the job using pendingItemIndex.
     */
    private void saveRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field instead of the parameter, since this
                                        // listener runs later; both hold the same code because it
                                        // was stored at entry.
                                        ActivityCompat.requestPermissions(Radio75595.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the explanation abandons the
                                        // request, so a later permission result cannot act on a
                                        // stale item.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes map to RingtoneManager types; any other code does nothing but still clears
                // the pending pair below.
                case 1:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only on this synchronous path; the asynchronous paths clear them in their
            // own callbacks.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type only. When every check passes it starts
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows a
     * long toast.
     */
    private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on any device; a ringtone needs
                    // hasTelephony, which is also true when no TelephonyManager is available.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Playlist has no selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for unknown types, but only the three RingtoneManager
            // types reach this method.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for an item. Title "Song" with album "Best" and year "1970" gives
     * "Song (Best, 1970)"; with only artist "Ann" it gives "Song (Ann)". A shareable URI is
     * appended after a space. Without a title the URI alone is used, or "" if it is empty. The
     * result is always wrapped in the listening_to string, even for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            // See if we have any song info available
            String trackTitle = item.title;

            // An item with a title uses its metadata; otherwise the else branch falls back to the
            // URI.
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbumTitle || hasArtistName || hasYear) {
                    // The first present field among album, artist and year opens the parentheses,
                    // and each later field is joined with ", ".
                    nowPlaying = trackTitle + " (";

                    if (hasAlbumTitle) {
                        nowPlaying = nowPlaying + albumTitle;
                        if (hasArtistName) nowPlaying = nowPlaying + ", " + artistName;
                        if (hasYear) nowPlaying = nowPlaying + ", " + year;
                    } else if (hasArtistName) {
                        nowPlaying = nowPlaying + artistName;
                        if (hasYear) nowPlaying = nowPlaying + ", " + year;
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = trackTitle;
                }

                // Only URIs the item reports as shareable are exposed, and only once there is a
                // title.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                final String path = item.uri;
                nowPlaying = (path != null && path.length() > 0) ? item.uri : "";
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Ends a track-info fetch. The fetch fields are cleared at once, and the dialog work is posted
     * to the main handler because the background callbacks that reach this method may not run on
     * the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleanup
        metadataTask = null;
        pendingItem = null;

        final Handler handler = mainHandler;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removes the progress dialog entirely rather than dismissing it, so its next
                // showDialog(3) creates it afresh with a new cancel listener.
                removeDialog(3);

                String shoutcastInfo = "";

                // A null result, or the instance LoadResult.empty() returns (compared by
                // reference), gets the plain title and no status block.
                if (result != null && result != LoadResult.empty()) {
                    final String separator = System.getProperty("line.separator");
                    // Item title "Radio" and stream title "Song" give "Radio", a blank line, then
                    // "Song"; an empty stream title leaves just "Radio".
                    trackInfoTitle = (result.getStreamTitle().length() > 0) ?
                            item.title + separator + separator + result.getStreamTitle() : item.title;

                    // A multi-line listener summary. A status of 0 shows as offline; any
                    // other value shows as online.
                    shoutcastInfo =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    separator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                    separator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                    separator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                                    separator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // three rows for every track shown through this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                trackInfoShowing = true;
                // The flag set above lets onPrepareDialog fill the views; showDialog(2) reuses the
                // dialog created earlier and triggers onPrepareDialog.
                showDialog(2);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Package-level static bridges let the fetch callback classes reach this instance's private
     * state; each clearer returns the value it stored.
     */
    static void showTrackInfo(Radio75595 radio, AudioItem item, LoadResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio75595 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75595 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75595 radio) {
        radio.metadataTask = null;
        return null;
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist, then saves it under
     * "PLAYLIST_MODE", where getPlaylistOrder() reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The service may hold a different playlist object, so the mode is written to both sides
        // before it is persisted.
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getPlaylistOrder sees the new value straight
                // away.
                editor.commit();
            }
        }

        // Options-menu callers pass null and change the mode silently; only the shuffle indicator
        // tap supplies a message.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores it under
     * "REPEAT_MODE". Loaded, expanded and built playlists in this class still start with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null)  playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Presents a confirmation dialog using an AlertDialog box
     *
     * @param message  the confirmation message to display
     * @param listener the callback
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling by back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons; the buttons are looked up once and then
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The playing state only counts while the service holds this screen's playlist; otherwise
        // play stays visible.
        playing = playing && isPlaybackActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton =  (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on CacheSyncTask's background thread. It copies the service field into a local first,
     * and returns false when the cache service is unbound or the path is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null URI different from the last failed one; while lastBadHtml is null,
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then explains why the write-settings permission is needed. OK opens the
     * system screen with request code 50, whose result onActivityResult uses to resume; cancelling
     * clears the request.
     */
    private void requestWriteSettings(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, carrying over the track the
     * service is on. If the service playlist no longer matches this screen's old playlist and is
     * not the same as the new one, it returns and leaves the service alone. For example, if the
     * player is on item X at index 4 and the new list holds X at index 6, the new playlist's
     * current index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // Use the current index from the service playlist
                    int itemIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when it points at the player's
                    // current item; otherwise the player's item is searched in the new list.
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        // Get the current item from the player
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            // Matching by item is tried first and by URI second, so a reloaded
                            // copy of the same track is still found.
                            itemIndex = newPlaylist.indexOf(serviceItem);
                            if (itemIndex == -1) itemIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            itemIndex = -1;
                        }
                    }

                    // When nothing matches, itemIndex stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(itemIndex)) newPlaylist.setCurrentIndex(itemIndex);
                }

                // Copies the player state so the new playlist reports the same state the service
                // is in.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service and new playlist are non-null and no early return
            // happened, even if the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the text on screen instead of queueing
     * a second toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        if (timeView == null) timeView =  (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(timeText);
    }

    /**
     * A colour of -1 means "derive it from the toolbar theme". Opaque white is also -1 as an int,
     * so passing it takes that path too. If the theme attribute is missing, the previous textColor
     * is kept.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The tint starts equal to the text colour and is replaced by the themed tint only when
        // the toolbar theme resolves.
        toolbarTint = this.textColor;
        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            final int tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.textColor);

            toolbarTint = tintColor;
        }

        // Only textColor reaches the controls; play, pause and stop are tinted with SRC_IN so
        // their shapes take that colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.textColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(this.textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the text before touching the view, so the saved instance state keeps it even when
     * the view is not found.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) titleView =  (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(titleText);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Starts the track at position through the service, for a list tap, autoplay or a play menu
     * entry.
     */
    private void playTrack(int position) {
        // The index is set even when no play request follows, so the list selection still moves
        // without a connected service.
        if (playlist != null) playlist.setCurrentIndex(position);

        // Reads the item through the adapter, so the adapter must already be set; with no adapter
        // or no service, nothing is played.
        final PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = myAdapter != null ? (AudioItem) myAdapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached view makes refreshPlaybackUi look it up again and reload the
            // now-playing text.
            titleView = null; // Make sure it gets set to the track title

            // Binding with the play intent creates the service if needed; onServiceConnected then
            // refreshes the UI. When already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityTypeStr = "Radio";
        return activityTypeStr.toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll position
     * and view holders are kept.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75595));
        } else {
            final PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (myAdapter != null) myAdapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private file, separate from the named file getPrefs
        // returns; savePlaybackState writes listIndex there.
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            final int playbackListPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(playbackListPosition);
        }

        if (playlist != null && audioService != null) {
            // Auto-play from launch starts a track only if the service is stopped, or is paused
            // while holding a different playlist; this keeps it from interrupting the user's
            // current playback.
            if (autoPlayTrack >= 0) {
                // The service's playlist is compared with this screen's. A paused player holding
                // the same playlist is left alone, while a stopped player is always started.
                final boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                final boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Returns the shared preferences
     *
     * @return the shared preferences
     */

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setPlaylistMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is
     * set.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // A stored name that is not a ShuffleMode constant makes valueOf throw; a missing key
        // yields SEQUENTIAL.
        Playlist.ShuffleMode playlistOrder = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * Saves the first fully visible row and the playlist's state and index in this activity's
     * private preferences; it does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        // No fully visible row gives -1, which is stored as 0.
        int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItem == -1) topItem = 0;

        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", topItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists and its playlist is the same as this screen's; most UI
     * updates and receivers are gated on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns whether app can write settings
     *
     * @return true if app can write settings
     */

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Write-settings permission exists only from API 23 (M), so earlier versions always count
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE report
        // disables ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item present the spinner shows at once and no request is recorded; without one
     * the flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if a menu exists and always drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, and does nothing unless the
     * service holds this screen's playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // Track title
                if (titleView == null) {
                    // The title is read from the service only while no title view is cached, which
                    // is after playTrack, after onStop, or on first use; otherwise broadcasts keep
                    // it current.
                    final String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }

                // Time position
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Requires the time view, because progressUpdater posts to it when no seek bar
                // exists.
                if (audioService.isPlaying() && timeView != null) {
                    // Removing pending runs first keeps a second call from starting a parallel
                    // once-a-second chain.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the playlist in the manager's static slot, then asks the manager to save it to the
     * JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.action.SAVE",
                null, this, Radio75595_PlaylistManager.class);
        playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75595_playlist.json");
        Radio75595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) return;

        playTrack(position);

        final String eventName = getAnalyticsEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * index, and onContextItemSelected decodes both. Groups 11 to 19 are handled there but are not
     * added here.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share; each
                // entry needs its allow flag, and ringtone also needs telephony.
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio75595.this.getString(R.string.Radio75595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when an activity result comes in.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. Returning
        // with the permission resumes the stored ringtone request, which then checks storage
        // permission. Returning without it drops the request.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set; a request already cleared by a dialog cancel is not
                    // revived.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        saveRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Performs the back key action
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators, dispatching on the
     * view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands this screen's playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio75595.this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio75595.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio75595.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on another playlist, prev and next only move the local selection
            // and redraw the list without playing anything.
            if (isPlaybackActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio75595.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio75595.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the playlist
            // object.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row index, and the group id picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        // Items without a row index, such as those added elsewhere, go to the base class.
        if (itemIndex == -1) return super.onContextItemSelected(item);

        Intent intent = null;

        switch (item.getGroupId()) {
            // Track info stores the row as pendingItem and shows the progress dialog;
            // onPrepareDialog for id 3 then starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        final boolean fullscreenOK = !track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }

                break;
            // Ringtone-type requests go through write-settings first and storage permission
            // second; each step stores the code and index so it can resume.
            case 1:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, itemIndex);
                    } else {
                        saveRingtoneWithPermission(1, itemIndex);
                    }
                }

                return true;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, itemIndex);
                    } else {
                        saveRingtoneWithPermission(2, itemIndex);
                    }
                }

                return true;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, itemIndex);
                    } else {
                        saveRingtoneWithPermission(3, itemIndex);
                    }
                }

                return true;
            case 4:
                if (shareAllowed) {
                    String shareText = "";

                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(itemIndex);

                        if (currentItem != null) {
                            // formatNowPlaying always wraps its text in listening_to, so a missing
                            // item is the only case that leaves nothing to share.
                            shareText = formatNowPlaying(currentItem);
                            if (shareText.length() == 0) {
                                String appTitle = AppUtils.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, appTitle);
                            }
                        } else {
                            // No current item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareText != null && shareText.length() > 0) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        intent = sharingIntent;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            // Starts a download whose completion runs the play intent, so the track plays once
            // cached. Only downloadable, non-live items qualify.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code, so the autoplay and load
                        // intents are not merged with earlier ones that compare equal.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent autoplayServiceIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex);
                        autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75595_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", trackTitle);
                        }

                        Intent playlistIntent = Radio75595_PlaylistManager.createLoadIntent(this, "Radio75595_playlist.json");
                        // The play request carries an intent that loads this screen's saved
                        // playlist, along with the playlist id and the manager prefix, so the
                        // service can find the playlist when it fires.
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                        autoplayServiceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                loadIntent);

                        // Flags 0 leave the platform's default PendingIntent behaviour in place.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplayServiceIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with the same URI and autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheDownloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", trackItem.uri);
                                cacheDownloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheDownloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // The audio service could not be started
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            // Download only: the same eligibility rule as group 11, but with no autoplay.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent cacheDownloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", trackItem.uri);
                            cacheDownloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancel needs a bound cache service and does nothing through intents.
            case 13:
                // Cancel the download
                if (audioCacheService != null && playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Both play groups start the row through playTrack.
            case 14:
            case 15:
                playTrack(itemIndex);
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
                return true;
            case 16:
            {
                boolean sameAsPlayer =
                        (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));

                // Pause and stop act only when the service is playing our playlist and the row is its
                // current track.
                if (sameAsPlayer) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio75595.this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
            }

                break;
            case 17:
            {
                boolean sameAsPlayer =
                        (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex));

                // Stop follows the same rule as pause: the service must hold this playlist and the
                // row must be its current track.
                if (sameAsPlayer) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
            }
                break;
            case 18:
            {
                // Reset the cache status of the track
                boolean playlistChanged = false;

                // Resetting a track that is playing takes it back to its start first. The list is redrawn only
                // if something changed and an adapter exists.
                if (audioService != null && playlist != null) {
                    // For the row being played, the player is rewound and the cached progress
                    // zeroed; for any other row, only the cached progress is zeroed, which needs
                    // the cache service.
                    boolean sameAsPlayer = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (sameAsPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        }

                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }

                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Delete removes the cached file for the row's URI, directly when the cache
                    // service is bound or otherwise by a DELETE intent.
                    AudioItem trackItem = playlist.getItem(itemIndex);

                    if (trackItem != null) {
                        boolean handled = false;

                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                            handled = true;
                        } else {
                            Intent cacheDeleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", trackItem.uri);
                            startService(cacheDeleteIntent);

                            handled = true;
                        }

                        return handled;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch reach this line, so they report the event as handled
        // even when nothing was done.
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the autoplay extra, starts or
     * joins playlist loading, and loads the banner and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75595_activity_title);

        // The radio controls are inflated into the stub; a stub that fails to inflate is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);

            View radioControls = musicStub.inflate();

            if (radioControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton =  (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppUtils.getAccentColor(this);

        boolean showingTrackInfo = false;

        // Restores the dialog content, the fetch in progress, the title and the refresh-action
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so the screen counts as showing
            // track info; this makes loadPlaylist accept a saved file of any age.
            if (pendingItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            // A spinner requested before the old instance had a menu is replayed once the new menu
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not autoplay
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // While the manager is already loading or expanding, no second request is sent; the
        // pending broadcast delivers the playlist.
        boolean isPlaylistLoading = Radio75595_PlaylistManager.isLoadingOrExpanding(Radio75595.this);

        if (!isPlaylistLoading) {

            // Load the persisted playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75595_track_types, R.array.Radio75595_track_files);

            // Expandable playlists arrive asynchronously through the manager, so the refresh
            // action is offered for them.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to one day old is accepted; with track info showing
                // or being fetched, the maximum age is 0.
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the list of single tracks
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio75595.this);

                // The non-expandable path builds the playlist synchronously from the resource
                // arrays and fills the list at once, with no refresh action.
                playlistExpander.path = "Radio75595/radio_playlist_401260_432666_75595";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Radio75595_track_files,
                        R.array.Radio75595_track_titles, R.array.Radio75595_track_descriptions,
                        R.array.Radio75595_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is loading/expanding, but we need a reference to it
            if (savedInstanceState == null) {
                // After a fresh start during a load, expandability is recomputed; after recreation
                // the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75595_track_types, R.array.Radio75595_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio75595_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks for the toolbar theme's text colour; onToolbarSwatchReady later applies the
        // swatch colours.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Dialog 2 shows track info and dialog 3 is the fetch progress. Both are created once and
     * reused, and onPrepareDialog refills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so a later recreation does
                                // not reopen it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog;
                        // without a running task the cancel only dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Inflates the options menu
     *
     * @param menu the menu to inflate
     * @return true if the menu was created
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, shows share as an action or removes it, and keeps refresh
        // only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference so late callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu selections
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles options-menu choices; handled stays false for the shuffle cases, so the base
        // class is also offered those items.
        Playlist.RepeatMode repeatMode;
        String toastMessage = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio75595.this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // Share text example: now-playing "Song" gives "listening_to(Song)", and a shareable
            // item adds " " plus its URI. The no_track placeholder is not shared. When the service
            // has no track, the playlist's current item is used instead; if everything is empty,
            // the app name fills in.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        boolean hasTitle = (shareText.length() > 0);
                        if (hasTitle) shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the track info from the current playlist
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appTitle = AppUtils.getAppName(Radio75595.this, accentColor);
                    shareText = getString(R.string.listening_to, appTitle);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(sharingIntent);
                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastMessage);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastMessage);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastMessage);

                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        // Unhandled items fall back to the base class, and false is returned when it declines them
        // too.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Called when the Activity loses focus
     */

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playlist state each time the screen loses focus.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo* fields, hiding the heading, rule and
     * text of empty ones. For dialog 3 it starts the fetch matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    trackInfoTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View metadataArtistGroup = trackInfoView.findViewById(R.id.artist_heading);
                final View metadataArtistRule = trackInfoView.findViewById(R.id.artist_line);
                final TextView metadataArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (metadataArtistGroup != null) metadataArtistGroup.setVisibility(View.VISIBLE);
                    if (metadataArtistRule != null) metadataArtistRule.setVisibility(View.VISIBLE);
                    if (metadataArtistView != null) {
                        metadataArtistView.setText(trackInfoArtist);
                        metadataArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataArtistGroup != null) metadataArtistGroup.setVisibility(View.GONE);
                    if (metadataArtistRule != null) metadataArtistRule.setVisibility(View.GONE);
                    if (metadataArtistView != null) metadataArtistView.setVisibility(View.GONE);
                }

                final View metadataAlbumGroup = trackInfoView.findViewById(R.id.album_heading);
                final View metadataAlbumRule = trackInfoView.findViewById(R.id.album_line);
                final TextView metadataAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (metadataAlbumGroup != null) metadataAlbumGroup.setVisibility(View.VISIBLE);
                    if (metadataAlbumRule != null) metadataAlbumRule.setVisibility(View.VISIBLE);
                    if (metadataAlbumView != null) {
                        metadataAlbumView.setText(trackInfoAlbum);
                        metadataAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataAlbumGroup != null) metadataAlbumGroup.setVisibility(View.GONE);
                    if (metadataAlbumRule != null) metadataAlbumRule.setVisibility(View.GONE);
                    if (metadataAlbumView != null) metadataAlbumView.setVisibility(View.GONE);
                }

                final View metadataYearGroup = trackInfoView.findViewById(R.id.year_heading);
                final View metadataYearRule = trackInfoView.findViewById(R.id.year_line);
                final TextView metadataYearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (metadataYearGroup != null) metadataYearGroup.setVisibility(View.VISIBLE);
                    if (metadataYearRule != null) metadataYearRule.setVisibility(View.VISIBLE);
                    if (metadataYearView != null) {
                        metadataYearView.setText(trackInfoYear);
                        metadataYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataYearGroup != null) metadataYearGroup.setVisibility(View.GONE);
                    if (metadataYearRule != null) metadataYearRule.setVisibility(View.GONE);
                    if (metadataYearView != null) metadataYearView.setVisibility(View.GONE);
                }

                final View metadataShoutcastGroup = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View metadataShoutcastRule =  trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView metadataShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (metadataShoutcastGroup != null)
                        metadataShoutcastGroup.setVisibility(View.VISIBLE);
                    if (metadataShoutcastRule != null)
                        metadataShoutcastRule.setVisibility(View.VISIBLE);
                    if (metadataShoutcastView != null) {
                        metadataShoutcastView.setText(trackInfoShoutcast);
                        metadataShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataShoutcastGroup != null)
                        metadataShoutcastGroup.setVisibility(View.GONE);
                    if (metadataShoutcastRule != null)
                        metadataShoutcastRule.setVisibility(View.GONE);
                    if (metadataShoutcastView != null)
                        metadataShoutcastView.setVisibility(View.GONE);
                }

                final View descriptionGroup =  trackInfoView.findViewById(R.id.description_heading);
                final View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionGroup != null) descriptionGroup.setVisibility(View.VISIBLE);
                    if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; an immediate scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionGroup != null) descriptionGroup.setVisibility(View.GONE);
                    if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                // Live streams get stream info from their URI unless that URI equals the last
                // failed one, in which case an empty result is shown straight away.
                if (currentItem.type.isLiveStream()) {
                    // Get the stream info (song name, bit rate, etc.) unless this source already failed
                    if (isNewBadHtml(currentItem.uri)) {
                        pendingItem = currentItem;

                        Radio75595TrackInfoResultListener metadataGetter = new Radio75595TrackInfoResultListener(this, currentItem);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataGetter);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = currentItem;

                    Radio75595ShowTrackInfoCallback metadataGetter = new Radio75595ShowTrackInfoCallback(this, currentItem);

                    // Assets are opened from the app's asset folder, while other items are fetched
                    // remotely by URI; each task reports to the same callback.
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataGetter);
                        metadataTask = assetInfoTask;
                        AssetFileDescriptor afd = null;

                        try {
                            String assetFile = currentItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // With folder "music" and URI "a.mp3" the asset opened is
                            // "music/a.mp3"; a null or empty folder uses the URI alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }

                            afd = getAssets().openFd(assetFile);
                            AssetFileDescriptor[] args = { afd };
                            assetInfoTask.execute(args);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch fields are cleared and a
                            // blank track-info view is posted, so the progress dialog does not
                            // hang.
                            metadataTask = null;
                            pendingItem = null;

                            if (mainHandler != null) mainHandler.post(new Radio75595ShowBlankTrackInfoRunnable(this, currentItem));
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(metadataGetter);
                        metadataTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // No pending item, for example after recreation without a saved one, posts an
                // error runnable instead of a fetch.
                if (mainHandler != null) mainHandler.post(new Radio75595TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ones saveRingtoneWithPermission passes; a cancelled prompt
        // gives empty arrays and is ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pls = Radio75595_PlaylistManager.getStatus(this);

            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pls == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves information that can be used for restoring the user interface
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate reads back, using the same keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate's default of 0 applies.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent and the cache service, registers the three
     * receivers, and refreshes the controls from any service already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first connection is pending; onStop
        // resets it after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none is held; onStop nulls them, so
        // every start registers a fresh set.
        if (audioServiceReceiver == null) {
            // Register the local broadcast receiver for audio service messages
            IntentFilter audioServiceFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            // Register the local broadcast receiver for SetRingtoneService messages
            IntentFilter setRingtoneFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            // Register the local broadcast receiver for playlist manager messages
            IntentFilter playlistManagerFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Uses the audioService reference kept from an earlier connection; the new connection
        // refreshes again when it arrives.
        refreshPlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would overwrite the file anyway.
        if (playlistExpandable && !Radio75595_PlaylistManager.isSavingOrExpanding(Radio75595.this)) {
            savePlaylist();
        }

        // Cancelled before the cache unbind, because the task reads the cache service from its
        // background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Disconnect from the service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped so the next refresh looks them up again and reloads the title
        // from the service.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text colour is applied in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primaryTextColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) musicControlsView.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player, then
     * redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The outer activity, whose playlist and service fields are read from the background
         * thread.
         */
        Radio75595 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && audioCacheService != null) {
                // The connection state is read once, so a network change during the loop has no
                // effect until the next run.
                final boolean isOnline = NetworkState.isConnected();

                if (audioService != null) {
                    boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, no item will compare as current
                    // against the empty item.
                    AudioItem currentTrack = (sameAsPlayer) ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackNum = 0;
                    int playlistSize = playlist.size();

                    // The cancel check lets onStop end the loop between items.
                    while (trackNum < playlistSize && !isCancelled()) {
                        AudioItem item = playlist.getItem(trackNum);

                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrent = item.isSameAs(currentTrack);

                            if (audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);

                                // A pinned entry is unpinned when its file is missing.
                                if (cacheItem.cached) {
                                    boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged as cached is flagged
                                    // when its file exists, or reset to NONE when it is missing;
                                    // both outcomes count as a change.
                                    boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (exists) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Mark it as not downloaded
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads resume only while online and only for
                                // downloadable, non-live items.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start the download
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // An entry left as playing or streaming by an earlier session
                                    // is set to STOPPED unless it is the player's current track.
                                    if (!sameAsPlayer || !isCurrent) {
                                        // This item is marked as playing but isn't
                                        // being played by the current player
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (sameAsPlayer && isCurrent) {
                                // Make sure the cache item status matches the player
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        trackNum++;
                    }
                } else {
                    // Without a service only the file checks run; playback statuses are left as
                    // they are.
                    int trackNum = 0;
                    int playlistSize = playlist.size();

                    while (trackNum < playlistSize && !isCancelled()) {
                        AudioItem item = playlist.getItem(trackNum);

                        if (item != null) {
                            String path = item.uri;

                            if (audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);

                                if (cacheItem.cached) {
                                    boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (exists) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // Mark it as not downloaded
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }

                        trackNum++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service and ends the refresh spinner on expansion
     * or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when the broadcast receiver receives an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistChanged;

            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the controls to reflect the new state

                playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // playlistChanged, computed before playlist is replaced, is true when the service
                // had no playlist or held the old one, meaning it followed this screen and should
                // follow the new playlist too.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio75595_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The modes saved with the playlist are not used: repeat is set to OFF and
                    // shuffle to the stored shuffle mode each time a playlist is loaded.
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;

                    // Synced before the assignment, so syncServicePlaylist compares the service
                    // against the old playlist.
                    syncServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;

                    refreshPlaylistAdapter();
                    // The loaded playlist is saved straight back with its reset modes.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // Start blinking the time field
                                if (progressBlinker != null) progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We have no existing playlist to load, so expand it

                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the controls to reflect the new state

                playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio75595_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Unlike the load branch, the field is replaced before the sync, so the sync
                    // compares the service against the new playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved

            } else if ("com.zaldedex.Classic.Country.Music.Radio75595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred
                String statusMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    // The status extra must name a PlaylistStatus constant; any other string makes
                    // valueOf throw.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(statusMessage);

                    switch (playlistManagerStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Mirrors the service's broadcasts on the controls; every action is ignored while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the broadcast receiver receives an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;

            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);

                switch (playbackState) {
                    case Stopped:
                        // Set the seek value to zero

                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            if (timeView != null) {
                                progressBlinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks the title unless it already shows no_track, so the
                        // placeholder survives.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    case Paused:
                        // Disable the pause button. Enable the play button.

                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts the time blinking.
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    case Preparing:
                        // Preparing shows the new title and zeroes the time before playback
                        // begins.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());

                        // Turn off the progress blinker
                        // Disable the play button. Enable the pause button.

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeView != null) {
                                progressBlinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Update titles and turn off the progress blinker
                        // Disable the play button. Enable the pause button.

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeView != null) {
                                progressBlinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so each row shows its current play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position updates the seek bar when one exists and the time
                    // text in every case.
                    int currentPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; after a stop, a non-placeholder status is blanked
                // instead of showing stale text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTitleText(nowPlaying);
            } else if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTitleText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
