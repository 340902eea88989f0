/*
 * Shows a radio playlist in a list and drives a separately running AudioService. It sends that
 * service intents and reflects its state back through local broadcasts. onCreate gets the playlist
 * in one of two ways: a load or expand request to the playlist manager service, or a direct build
 * from the track resource arrays. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop saves, unbinds and unregisters them. PlaylistManagerReceiver
 * adopts each newly loaded playlist, and copyPlaylist keeps the service's current track across the
 * swap. Context menu actions share tracks, show track info, manage cached downloads, or set a
 * track as a system sound after a WRITE_SETTINGS then WRITE_EXTERNAL_STORAGE permission chain.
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the PlaylistAdapter rows. A long-pressed row's context menu encodes the playlist
 * position as the menu item id and the action as the group id.
 */
public class Radio75580 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about reachability with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /*
     * Controls
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText. Both the pause blinker and the progress updater also
     * use it: the blinker toggles its visibility, and the updater posts itself on this view when
     * there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * The play and pause buttons are fetched in onCreate and again on demand in
     * updateControlButtons, which keeps exactly one of them visible at a time.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Wired to onClick, which sends the service's stop action.
     */
    private ImageButton stopButton;

    /*
     * Different bits of AudioService state
     */
    private boolean serviceStarted = false;
    /**
     * Set from Playlist.isExpandable on the track resource arrays and kept across recreation. When
     * true, the playlist goes through the playlist manager: a load in onCreate, a save in onStop,
     * and a reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state.
     */
    private boolean refreshNeeded;

    /*
     * PlaylistManager
     */
    private boolean autoPlayPending;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true when a configuration-change instance is retained and reset to false in onPause.
     */
    private boolean retaining;
    /**
     * Remembers a spinner start that arrived before refreshItem existed, so onCreateOptionsMenu
     * can start it later; it survives recreation through the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item with refreshNeeded true; while it is
     * null the spinner calls only record progressWhenReady.
     */
    private MenuItem refreshItem;

    /*
     * Files and lists
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    /*
     * Activity and Fragment state
     */
    private int autoPlayTrack = -1;

    /**
     * True from the moment showTrackInfo posts the info dialog until its OK button or a cancel
     * clears it. It is saved across recreation, and in onCreate it forces a playlist load with a
     * maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Title line for the info dialog. When the stream reports a title, that title follows the item
     * title after two line separators.
     */
    String trackTitle;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view's position.
     */
    private View trackInfoView;
    /**
     * A stream uri for which isHtmlChanged returns false, so opening the progress dialog for that
     * uri shows the info without a network query. It is volatile and restored from the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * The running background fetch for the info dialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState saves it only while non-null, so
     * after recreation onCreate knows a fetch was still in progress.
     */
    AudioItem pendingItem;


    /*
     * To support the RecyclerView
     */
    protected RecyclerView recyclerView;
    /**
     * Scrolls the list to the saved index in bindPlaylistAdapter and reports the first fully
     * visible row to savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;


    /*
     * Flags controlling which context menu items will be displayed.
     */
    private boolean ringtoneEnabled = false;
    /**
     * The notification, alarm and ringtone flags are checked both when the context menu is built
     * and when an item is chosen, so a disabled action is neither offered nor carried out.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Only this context-menu flag starts out true.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu instead of
     * pinning it as an action.
     */
    private boolean showShareAction = true;
    /*
     * Request codes -- must be unique within this activity
     */
    private static final int CONFIRM_DIALOG_RESPONSE_ACTIVITY_CODE = 50;

    /*
     * Message cache
     */
    private Toast toast = null;

    /**
     * Set on connection and cleared on disconnect or unbind. playTrack binds only while it is
     * false, so a second connection is not requested while one is held.
     */
    private boolean serviceBound = false;

    /**
     * Created as the activity is constructed on the main thread, so runnables posted to it, such
     * as the track info display, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /*
     * ServiceConnection handlers
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reaches the service object through the ServiceBinder's serviceReference; that reference
        // can yield null, so every later step checks audioService first.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            /*
             * Handle the basic connection.
             */
            ServiceBinder binder = (ServiceBinder) service;
            // The UI refresh runs before the playlist hand-off below, so it reflects whatever the
            // service was playing when the connection arrived.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the service is already paused on this activity's playlist, restart the blinker so
            // the time text flashes as it does after a pause broadcast.
            if (audioService != null) {
                if (isPlayingOurPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            /*
             * If we know what track is selected, then start it.
             */
            if (playlist != null && audioService != null ) {
                // There are three cases. If the service has no tracks, it takes this playlist. If
                // it holds the same playlist, this activity adopts the service's copy, which
                // carries its current index and state, and rebinds the adapter. If it holds a
                // different playlist, the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    /*
                     * Nothing playing.
                     */
                    audioService.setPlaylist(playlist);
                    // The service is given the radio player type and autostart off before any play
                    // request is sent from here.
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    /*
                     * The service already holds this playlist; use its copy.
                     */
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the pending flag, which plays
                // track 0. Both are reset afterwards, so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /*
     * Blinking cursor, indicating a pause
     */
    private boolean blinkVisible = false;
    /**
     * Each blinker tick shows or hides the time text and flips blinkVisible. Starting from false,
     * the first tick hides the text and sets the flag to true, and the next tick shows it again.
     * Calls to stop are followed by setting the view visible, so a stop never leaves the text
     * hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Updates the playback position once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // chain ends on its own after a pause or stop. A position of -1 shows "0:00", and any
            // other position in milliseconds goes through TimeFormatter. Without a seek bar only
            // the time text is updated, and the next run is posted on currentTimeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio75580.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio75580.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Parent activity class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /*
     * Handle REQUEST_WRITE_SETTINGS response
     *
     * Note: This must be called onActivityResult(), because
     * onRequestPermissionsResult() isn't called for WRITE_SETTINGS.
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {

        // Only the return from the system write-settings screen is handled here. Its responseCode
        // is ignored; whether the grant happened is read again through canWriteSettings.
        switch (requestCode) {

            case CONFIRM_DIALOG_RESPONSE_ACTIVITY_CODE:
                if (canWriteSettings()) {
                    /*
                     * Finish the sequence that resulted from a menu selection,
                     * but that required permission we didn't have.
                     */
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Both pending values still hold the choice made from the context menu, so
                        // the chain moves on to the storage-permission step.
                        requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    /*
                     * User did not grant the WRITE_SETTINGS request
                     */
                    pendingRequestCode = -1;
                    // A refused grant ends the sequence; clearing the pending values stops later
                    // permission callbacks from acting on a stale choice.
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every request code reaches the base class after the handling above.
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * type is one of REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND and
     * position is a playlist index; they are kept in pendingRequestCode and pendingTrackIndex so
     * the asynchronous permission callbacks can finish the job.
     */
    private void requestStorageAndSetSound(int type, int position) {

        // The choice is stored before any asynchronous step. The dialog listeners and
        // onRequestPermissionsResult have no other way to learn the type and position.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // There are three paths. If permission is already granted, the sound is set at once. If
        // the user refused it before, an explanation dialog comes first and then the request.
        // Otherwise the request is made directly.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            /*
             * No permission -- ask for it.
             */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /*
                 * The user has already denied this permission in the past.
                 * Show an explanation in a Confirmation Dialog.
                 */
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestCode, which equals the sound
                                // type stored above, so onRequestPermissionsResult can map the
                                // answer back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio75580.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                /*
                                 * DialogInterface.BUTTON_NEGATIVE:
                                 * To set user cancel or negative button
                                 */
                                pendingRequestCode = -1;
                                // The negative button, or any button other than the positive one,
                                // abandons the sequence.
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also abandons the sequence.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Both buttons share one listener, which tells them apart by the which argument;
                // see showConfirmDialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                // The sound type (1, 2 or 3) doubles as the permission request code, matching the
                // REQUEST_* cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            /*
             * We have permission -- proceed.
             */
            switch (type) {
                // Each REQUEST_* code maps to its RingtoneManager type. An unknown type sets
                // nothing, but the pending values below are still cleared.
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            /*
             * Sequence done.
             */
            pendingRequestCode = -1;
            // The sequence ends here only on the immediate path; on the asynchronous paths the
            // callbacks clear these values instead.
            pendingTrackIndex = -1;
        }
    }

    /*
     * Ask the user to grant WRITE_SETTINGS; the answer arrives in onActivityResult().
     */
    private void requestSettingsAndSetSound(int type, int position) {

        // Stored so onActivityResult can continue to the storage step once the settings screen
        // returns.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Explains why the write-settings grant is needed before sending the user to the system
        // screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen that grants WRITE_SETTINGS to this
                                // package; startActivityForResult brings the user back through
                                // onActivityResult with CONFIRM_DIALOG_RESPONSE_ACTIVITY_CODE.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                                startActivityForResult(intent, CONFIRM_DIALOG_RESPONSE_ACTIVITY_CODE);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /*
     * Set the playlist loading. Ask the playlist manager to keep us informed.
     * Defer presentation until the playlist arrives.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {

        // Sends a LOAD request for Radio75580_playlist.json to the playlist manager service, with
        // the maximum age the caller passes. onCreate passes 0 to force a fresh load and one day
        // otherwise. The outcome is expected as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcasts that PlaylistManagerReceiver registers for.
        Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.action.LOAD",
                null, this, Radio75580_PlaylistManager.class);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75580_playlist.json");
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        // Started rather than bound, so the request proceeds even if the activity stops before it
        // completes.
        startService(intent);
    }

    /*
     * Show the track information, combined with the stream status when available.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult result) {

        // Clearing these first marks the fetch as finished. onSaveInstanceState then no longer
        // saves the item, and cancelling the progress dialog finds no task to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Everything that touches dialogs is posted to the main-thread handler, so any thread
            // may call this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog appears, so the two
                    // never show together.
                    removeDialog(DIALOG_PROGRESS_ID);
                    showingTrackInfo = true;

                    // A null result, or one that is the same object as LoadResult.empty(), gives
                    // the bare item title and an empty trackShoutcast; onPrepareDialog then hides
                    // that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    } else {
                        // The stream title joins the item title after two line separators. For
                        // example, item "Morning Show" with stream title "Song X" gives "Morning
                        // Show", a blank line, then "Song X".
                        trackShoutcast = result.getStreamTitle();
                        String newLine = System.getProperty("line.separator");
                        if (trackShoutcast.length() > 0) {
                            trackTitle = audioItem.title + newLine + newLine + trackShoutcast;
                        } else {
                            trackTitle = audioItem.title;
                        }
                        String status = "";
                        // A non-zero status reads as online. trackShoutcast is then replaced with
                        // a five-line block: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackShoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // only the title, the stream block and the item description are shown.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // Each new info display starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog views.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Package-level static entry points that take the activity explicitly, so code outside this
     * class can reach the private showTrackInfo and reset the track-info fields.
     */
    static void showTrackInfo(Radio75580 radio, AudioItem audioItem, LoadResult result) {
        radio.showTrackInfo(audioItem, result);
    }

    /**
     * Returns 0, the value just stored.
     */
    static int resetTrackInfoScroll(Radio75580 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Returns null, the value just stored.
     */
    static AudioItem clearPendingTrackInfoItem(Radio75580 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Returns null, the value just stored.
     */
    static TrackInfoTask clearTrackInfoTask(Radio75580 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * A single listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or anything else). The cancel listener covers back and outside taps, which
     * trigger neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Play is hidden and pause shown only when the caller says playing and the service is on this
     * activity's playlist. If another playlist is playing, play stays visible here.
     */
    private void updateControlButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. A null uri gives false,
     * so onPrepareDialog shows a stream's info without starting a query.
     */
    private boolean isHtmlChanged(String url) {

        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    // Request to set ringtone for pending track.
    private int pendingRequestCode = -1;

    // Position of the track to set as a sound.
    private int pendingTrackIndex = -1;

    /*
     * Builds the "listening to" text for sharing a track.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        // Builds the text passed to the listening_to string. With no item, or an item with neither
        // title nor uri, the text is empty but is still formatted.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, comma-separated in the order artist, album, year. For
                // example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)".
                // Album alone gives "Song (LP)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space, otherwise the title stands alone.
                text = audioItem.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                // Without a title, the item's uri becomes the whole text if it is non-empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, then persists its
     * name under PLAYLIST_MODE, where getShuffleMode reads it. A null or empty message skips the
     * toast, which the menu items use.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the mode is stored before the method returns.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on this activity's playlist, then persists its name
     * under REPEAT_MODE. As with shuffle, a null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast object is reused and only its text is replaced, so rapid messages update a single
     * toast rather than creating new ones.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, and the text color of the toolbar theme is used. If
     * that theme attribute does not resolve, baseColor keeps its previous value. Any other color
     * becomes baseColor directly. The play, pause and stop icons and the two text views are then
     * painted in baseColor.
     */
    private void applyToolbarTheme(int color) {

        if (color == -1) {
            /*
             * No color supplied, so derive one from the toolbar theme.
             */
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        // themeColor starts as baseColor and is replaced with the theme's tint of it when the
        // toolbar theme resolves.
        themeColor = baseColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), baseColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape but replaces its pixels with the given color.
            playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(baseColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(baseColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present with a valid index, not a
     * live stream, and for ringtones a phone radio. Each failed check shows a toast and returns.
     * The item, its folder and the type then go to SetRingtoneService. Its RINGTONE_SET or ERROR
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            /*
             * We can't write the sound, so give up early.
             */
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            // An index that is out of range leaves audioItem null and gives the "could not get
            // item" toast. This includes -1, the value of a cleared pendingTrackIndex.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type.
        if (audioItem.type.isLiveStream()) {
            /*
             * We can never set a live stream to be a ringtone, notification or alarm.
             */
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs a phone radio; notification and alarm sounds go ahead on devices
        // without one.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Finds the view on first use and silently drops the text when the layout has no time view.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track current on this activity's playlist, but only contacts the service if both
     * the adapter item and the service exist. With no service connected nothing plays yet, and
     * auto-play is handled in onServiceConnected.
     */
    private void playTrack(int itemIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // recyclerView is set in onCreate, so this runs only after that; an empty or unset adapter
        // leaves audioItem null and stops playback here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }
        // The playlist, player type and autostart flag are set on the service before the play
        // intent, so the TRACK_INDEX extra is read against this playlist.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);

            /*
             * Bind and start the service if necessary. If we haven't bound or
             * started, we won't catch state change broadcasts, including the
             * new track we're starting.
             */
            Context context = this;
            // startService is used as well as binding, so the service keeps running after the
            // activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, context, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            /*
             * Make sure the track title gets refreshed.
             */
            trackTitleView = null;
            // Clearing trackTitleView makes refreshPlaybackUi look the view up again and reset the
            // title. It only sets the title while that reference is null. If not yet bound,
            // binding is requested here and the refresh happens in onServiceConnected.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * compared with the no_track text by the stop and now-playing handlers.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {

        String name;
        switch (type) {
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
                // Callers pass only the three RingtoneManager types, so this throw marks a caller
                // error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is needed
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE, as on devices without a
     * telephony radio, counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise progressWhenReady
     * asks onCreateOptionsMenu to do it once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner that is
     * no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service is playing
     * this activity's playlist. It handles state, position, now-playing text, track change and
     * error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The playlist check comes first, so broadcasts about another activity's playlist
            // change nothing here.
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button as if already playing, stops the blinker,
                    // and resets the seek bar and time to zero before any audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi restarts the one-second progress updater, which ends
                    // itself when playback stops.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The progress updater stops rescheduling on its own; the blinker takes over
                    // the time text.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up here because this is the one handler that creates
                    // it. It may still be null after onStop cleared it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        /*
                         * Clear the track title, unless it already says there is no track.
                         */
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked unless it already shows the no_track text, so
                            // that message is not replaced by an empty line.
                            setTrackTitleText("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws all rows, since each row can reflect the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // SEEK_POSITION is in milliseconds and defaults to 0. It updates the seek bar when
            // there is one and the time text either way.
            if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    int millisecs = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millisecs);
                    String timeText = TimeFormatter.format(millisecs);
                    setCurrentTimeText(timeText);
                } else {
                    /*
                     * No seek bar, so only the time text is updated.
                     */
                    int millisecs = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(millisecs);
                    setCurrentTimeText(timeText);
                }
                return;
            }

            if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
                return;
            }

            // A track change is consumed without updating anything.
            if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the track title; a missing message leaves the
            // title as it was.
            if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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
     * Rows report their adapter position; a negative position, such as RecyclerView.NO_POSITION
     * (-1), is ignored.
     */
    @Override
    public void onItemClick(final int item) {

        // Without this check a negative index would reach playTrack and be set as the playlist's
        // current index.
        if (item < 0) {
            return;
        }
        playTrack(item);

        /*
         * Analytics.
         */
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each added item carries the playlist position as its item id and the action as its group id;
     * onContextItemSelected reads both back. Nothing is added for a missing playlist or an invalid
     * position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {

        // Track info is offered only when the item exists; otherwise the header falls back to a
        // generic title, and the sound and share items may still follow.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(
                            CONTEXT_MENU_GROUP_TRACK_INFO,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);

                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                /*
                 * A ringtone can only be set on a phone.
                 */
                if (ringtoneEnabled && hasPhone()) {
                    // The ringtone item also requires a phone radio, matching the check in
                    // setAsSound.
                    contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist position. Most branches return
     * true at once. Only play/resume and a started load-and-play break out to the analytics lookup
     * at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Items without a position id of their own (-1) belong to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // pendingItem must be set before showDialog. onPrepareDialog for DIALOG_PROGRESS_ID
            // starts the fetch from it, and an unset item makes it post the error runnable.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
                // The chain is the write-settings grant first, then storage permission, then the
                // work. If settings are already writable the first step is skipped; each request
                // method stores the type and position for its callbacks.
                if (ringtoneEnabled) {

                    /*
                     * Request WRITE_SETTINGS permission, then request
                     * WRITE_EXTERNAL_STORAGE permission, then do the work.
                     */
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsAndSetSound(REQUEST_RINGTONE, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsAndSetSound(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestSettingsAndSetSound(REQUEST_ALARM_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARE:
                // Sharing uses the selected row's text, not the track that is currently playing.
                // If that text is empty, it falls back to listening_to with the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        String trackItemTitle = "";

                        if (audioItem != null) {
                            trackItemTitle = buildNowPlayingText(audioItem);
                            if (trackItemTitle.length() == 0) {
                                trackItemTitle =  getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackItemTitle);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds a PendingIntent that asks AudioService to play this position, with the player
            // type, playlist id, manager prefix and title. It also carries a nested PendingIntent
            // to reload the playlist file. Both go to the cache service's download, so that
            // service can start playback once the file is ready.
            case CONTEXT_MENU_GROUP_LOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the two
                        // PendingIntents distinct. Intents that differ only in extras would
                        // otherwise resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlay = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        autoPlay.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                        autoPlay.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (playlist != null) {
                            autoPlay.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlay.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75580_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
                        }

                        // The reload intent is a LOAD request for the same playlist file, so the
                        // service can bring the playlist back if it is no longer in memory.
                        Intent reloadIntent = Radio75580_PlaylistManager.createLoadIntent(
                                this,
                                "Radio75580_playlist.json");
                        int reloadRequestCode = RequestCodes.next();
                        PendingIntent pending = PendingIntent.getService(this,
                                reloadRequestCode, reloadIntent, 0);
                        autoPlay.putExtra(
                                "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                pending);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, autoPlay, 0);
                        // getService can return null; the user is told and nothing is downloaded.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same uri, autoplay flag and PendingIntent starts the service.
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    audioItem.uri,
                                    false,
                                    true,
                                    autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            // Downloads without playing, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false; streams and non-downloadable items are skipped.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound service; without it the request is dropped.
            case CONTEXT_MENU_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play and resume both go through playTrack, which resumes nothing by itself; the
            // service decides from the track index.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
                playTrack(position);
                break;

            // Sent only if the service is playing this playlist and this row is its current track.
            // Otherwise pausing from a row could pause a different track.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    /*
                     * Send the pause to the service, so that the audio track will
                     * be remembered.
                     */
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio75580.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // The same guard as pause: only the service's current track on this playlist can be
            // stopped from its row.
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio75580.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the current track, the player position is reset and the cache progress set to 0.
            // Any other track only needs the cache entry, which requires the bound cache service.
            // The list is redrawn only if something was cleared.
            case CONTEXT_MENU_CACHE_CLEAR_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        /*
                         * The track is the current one: stop it before clearing its progress.
                         */
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound cache service when present, otherwise through a DELETE
            // intent carrying the item's uri.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        /*
         * Analytics.
         */
        getEventName();
        // Reached only from the cases that break out of the switch rather than return.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Each control sends the matching service action. Previous and next go to the service only
     * while it plays this playlist; otherwise they move this playlist's cursor and redraw the list
     * without starting audio. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before play, so the track index below is
                // read against it.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Context context = this;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, context, audioService.getClass());
                // The playlist's current index is the track to play, or 0 when there is no
                // playlist.
                int trackNum = 0;
                if (playlist != null) {
                    trackNum = playlist.getCurrentIndex();
                }
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackNum);
                intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                startService(intent);

                /*
                 * Analytics.
                 */
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Context context = this;
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, context, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Context context = this;
                Intent intent = new Intent(audioService.getStopAction(),
                        null, context, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // isPlayingOurPlaylist is true only with a non-null service, so audioService is safe
            // to use on this branch.
            if (isPlayingOurPlaylist()) {
                Context context = this;
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, context, audioService.getClass());
                startService(intent);

            } else {
                // Moves only the local cursor; the redraw shows the newly selected row.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Context context = this;
                Intent intent = new Intent(audioService.getNextAction(),
                        null, context, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // The stored mode is read from preferences. SEQUENTIAL switches to SHUFFLE, and any
            // other mode switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // A missing playlist counts as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Create the activity. Note: The state parameter is used to
     * restore.
     */
    @Override
    public void onCreate(Bundle state) {

        // The base class's onCreate runs first, so the views looked up below are expected to be in
        // place by then.
        super.onCreate(state);
        // onStart registers all three receivers with this manager, so it must be set here first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75580_activity_title);

        /*
         * Replace the place holder with the control buttons, which vary according to the type of activity.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. With an inflated id of View.NO_ID,
        // the inflated view keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is found once and wired to onClick; a layout without one of them simply
        // leaves it without a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is looked up once and kept for share fallbacks.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        /*
         * If there is an application instance state bundle, then this is not
         * the first time one of this Activity's layouts has been shown. Attempt
         * to restore internal state.
         */
        boolean trackInfoRequested;
        // The track info dialog is reopened after recreation if it was showing or a fetch was
        // still in progress. Either case also forces a fresh playlist load with a maximum age of
        // zero.
        if (state != null) {
            trackInfoRequested = state.getBoolean(STATE_TRACK_INFO_POSTED);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = state.getString(STATE_LAST_BAD_HTML);
            pendingItem = state.getParcelable(STATE_TRACK_INFO_ITEM);

            /*
             * A track info query may have been in progress when the activity was destroyed.
             */
            if (pendingItem != null) {
                // A saved pendingItem means a fetch was cut off, so it counts as a request even if
                // the dialog was not yet showing.
                trackInfoRequested = true;
            }
            trackTitle = state.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = state.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = state.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The last title text is shown again at once, before the service reconnects.
            statusText = state.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // The deferred spinner, the refresh item and the expandable flag carry over, so the
            // menu looks the same after recreation.
            progressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshNeeded = state.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        // The AutoPlayTrack extra is read only on first creation, so recreating the activity does
        // not start the track again.
        Intent activityIntent = this.getIntent();
        if (activityIntent != null && state == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = activityIntent.getBooleanExtra(
                    "fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is requested from it.
        // Otherwise it is built here from the resources and bound at once. If a load is already
        // running, nothing new is started; its broadcast reaches the receiver registered in
        // onStart.
        if (!Radio75580_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio75580_track_types,
                    R.array.Radio75580_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeInMilliseconds;
                // A showing or requested info dialog forces a fresh load (age 0); otherwise a
                // saved playlist up to one day old is accepted.
                if (showingTrackInfo || trackInfoRequested) {
                    maxAgeInMilliseconds = 0;
                } else {
                    maxAgeInMilliseconds = PLAYLIST_MAX_AGE_MILLISECS;
                }

                /*
                 * If an update is unnecessary, the
                 * playlistReceiver will know it.
                 */
                startPlaylistLoad(maxAgeInMilliseconds);

            } else {

                // The non-expandable playlist is built synchronously: automatic expansion, the
                // stored shuffle mode, repeat off, and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75580/radio_playlist_401260_432666_75580";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio75580_track_files, R.array.Radio75580_track_titles,
                        R.array.Radio75580_track_descriptions,
                        R.array.Radio75580_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // Binding here also restores the scroll position. Auto-play is deferred until the
                // service connects, because audioService is still null.
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }

        } else {

            // On first creation the flags are computed even though no load is started, so the
            // refresh item can still appear.
            if (state == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio75580_track_types,
                        R.array.Radio75580_track_files);
            }

            /*
             * Restart the refresh spinner.
             */
            if (Radio75580_PlaylistManager.isExpanding(this)) {
                // A running expansion gets its spinner back; the request is deferred until the
                // menu exists.
                startRefreshSpinner();
            }
        }

        /*
         * Make the volume buttons control the music stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The current display rotation is stored when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialogs are created once per id and reused by showDialog; their content is set in
     * onPrepareDialog each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // The OK button and a cancel both clear showingTrackInfo, so the dialog is not
            // restored after the next recreation.
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels the fetch and clears its state. removeDialog
            // discards the dialog so the next showDialog builds a fresh one.
            case DIALOG_PROGRESS_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running the cancel changes nothing, and the dialog is left
                        // to close normally.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void loadPlaylistFromResources() {

        // The manager receives the playlist through a static setter and the resource ids as
        // extras, and SAVE_AFTER_EXPANDING asks it to write the result to
        // Radio75580_playlist.json. Completion is expected as PLAYLIST_EXPANDED, and an expand
        // error arrives as ERROR with ERROR_EXPANDING; both stop the spinner.
        Intent intent = new Intent(
                "com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio75580_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio75580/radio_playlist_401260_432666_75580";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Set before startService so the playlist is already in place when the request runs.
        Radio75580_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75580_track_files);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75580_track_titles);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75580_track_descriptions);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75580_track_types);
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                "Radio75580_playlist.json");
        intent.putExtra(
                "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner starts after the request, or is deferred until the menu exists.
        startService(intent);

        /*
         * While the Playlist manager expands the resources, show the refresh
         * spinner as a form of progress indication.
         */
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and context-menu
     * listener. Later calls only swap the playlist. It then restores the saved scroll index and
     * runs any pending auto-play.
     */
    private void bindPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_radio75580));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // These are the activity's own preferences from getPreferences, not the file getPrefs
        // opens; savePlaybackState writes the index here.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for a connected service; if audioService is still null,
        // onServiceConnected performs it instead.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on a different
                // playlist. That reads as isStopped() || (isPaused() && !ours). A session already
                // playing, or paused on this playlist, is not interrupted. The request is used up
                // either way.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingOurPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (!autoPlayPending) {
                // With nothing pending there is no work, and autoPlayPending is already false.
                return;
            } else {

                boolean isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingOurPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file used for scroll and track index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode that setShuffleMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is set.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // The stored name is parsed with valueOf, defaulting to SEQUENTIAL when nothing is stored;
        // a stored name that is not a ShuffleMode constant throws.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Writes the first fully visible row, and with a playlist also its player state and current
     * index, to the activity's own preferences. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        /*
         * Record the scroll position, current track and player
         * state.
         */
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }

            // commit writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, visibleIndex);
                    if (playlist != null) {
                        editor.putString(
                                PREFS_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(
                                PREFS_TRACK_INDEX,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing without a connected service, or while it plays another playlist. Otherwise it
     * sets the title if needed, the time, the progress updater and the play/pause buttons.
     */
    private void refreshPlaybackUi() {

        if (audioService == null) {
            return;
        }

        if (!isPlayingOurPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {

            // The title is set only while trackTitleView is null. That covers first use and the
            // points where playTrack and onStop clear it; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            // A position of -1 shows "0:00".
            int position = audioService.getPosition();
            String text;
            if (position != -1) {
                text = TimeFormatter.format(position);
            } else {
                text = "0:00";
            }
            setCurrentTimeText(text);

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing pending runs first keeps a single updater chain; two
                    // self-rescheduling chains would each update once per second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        // updateControlButtons repeats the playlist check itself before choosing which button to
        // show.
        updateControlButtons(audioService.isPlaying());
    }

    /**
     * True only when both the service and this playlist exist and isSameAs matches them.
     */
    private boolean isPlayingOurPlaylist() {

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void savePlaylist() {

        Context context = this;
        Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.action.SAVE",
                null, context, Radio75580_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75580_playlist.json");
        // The playlist itself travels through the manager's static setter; the intent carries only
        // the file name.
        Radio75580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Store the list position and player state.
     */
    @Override
    protected void onPause() {

        // Saving on every pause keeps the scroll position and track for the next
        // bindPlaylistAdapter.
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Fills the track info dialog from the track* fields, hiding the heading, divider line and
     * text of any empty section. The progress dialog instead starts the right background fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {

            // Nothing is filled unless the dialog is marked as showing and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year and stream sections below follow one rule: all three
                // views show for a non-empty value and are GONE otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the pending layout pass, when
                            // the content has a height to scroll within, so the saved position can
                            // take effect.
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_PROGRESS_ID) {

            // There are three cases. Live streams are queried with StreamInfoTask, unless
            // isHtmlChanged says no query is needed. Assets are read with AssetInfoTask through a
            // file descriptor. Anything else goes to RemoteTrackInfoTask with the uri. Each
            // listener holds the activity and the item for its result.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    /*
                     * Query the stream status only if it may have changed.
                     */
                    if (isHtmlChanged(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The listener's result presumably reaches the static entry points above,
                        // which hold the activity explicitly.
                        Radio75580TrackInfoResultListener uiResultListener = new Radio75580TrackInfoResultListener(this, audioItem);
                        StreamInfoTask metadataTask
                                = new StreamInfoTask(uiResultListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});

                    } else {
                        /*
                         * Show the results.
                         */
                        showTrackInfo(audioItem, LoadResult.empty());
                    }

                } else {
                    pendingItem = audioItem;

                    Radio75580ShowTrackInfoCallback uiResultListener = new Radio75580ShowTrackInfoCallback(this, audioItem);

                    // The task is stored in infoTask before it starts, so a cancel during the
                    // fetch can stop it.
                    if (audioItem.isAsset()) {
                        AssetInfoTask extractorTask
                                = new AssetInfoTask(uiResultListener);
                        infoTask = extractorTask;

                        try {
                            String fileName = audioItem.uri;
                            String parent = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the uri. For example,
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while an empty
                            // or missing folder opens "a.mp3".
                            if (parent != null && !"".equals(parent)) {
                                fileName = parent + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor
                                    = getAssets().openFd(fileName);
                            extractorTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});

                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // blank info display is posted, so the progress dialog does not stay
                            // open.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio75580ShowBlankTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // The remote task gets the uri as its only argument.
                        RemoteTrackInfoTask extractorTask
                                = new RemoteTrackInfoTask(uiResultListener);
                        infoTask = extractorTask;
                        extractorTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item a posted Radio75580TrackInfoErrorRunnable handles the progress dialog.
                if (handler != null) {
                    // Without a pending item, for example after the fetch state was cleared, a
                    // posted error runnable handles the open progress dialog.
                    handler.post(new Radio75580TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Callback with the request from requestPermissions(...)
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // The request codes are the sound types (1 to 3) set in requestStorageAndSetSound. A grant
        // sets the pending track as that sound; a denial sets nothing. Other codes go to the base
        // class.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The playlist position comes from pendingTrackIndex, saved before the request;
                    // on denial nothing is set.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        /*
         * Sequence done.
         */
        pendingRequestCode = -1;
        // The pending values are cleared for every request code, including those passed to the
        // base class.
        pendingTrackIndex = -1;
    }

    /*
     * Pick up any playlist changes.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are checked on restart, and the ad banner is refreshed only on
        // that path too. An EXPANDED status re-expands from the resources, SAVED reloads with the
        // one-day age, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio75580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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

        // Marks that a configuration-change instance is being kept; onPause resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save state to a bundle for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the track info dialog and title state so onCreate can rebuild them. pendingItem is
        // saved only while a fetch runs.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_POSTED, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, because trackInfoScrollY
        // is otherwise updated only on reset.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);

        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is re-read each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        /*
         * Connect to services
         */
        if (!serviceBound && !serviceStarted) {

            // serviceStarted marks a bind in progress. serviceBound becomes true only when the
            // connection arrives, so without this flag a quick stop and start could request a
            // second bind.
            serviceStarted = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // player type are carried by the intent, while onServiceConnected does the actual
            // setup.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether the bind request was accepted, and that result is stored as
        // cacheBound.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /*
         * Register the AudioService receiver
         */
        if (audioReceiver == null) {
            // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // app's process reach them.
            IntentFilter audioFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The null test matches the unregister-and-null in onStop, so each receiver is registered
        // once per visible period.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing if the service has not connected yet; onServiceConnected refreshes again
        // later.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services and unregisters every receiver. Resetting serviceStarted
        // lets the next onStart bind again.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio75580_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the sync loop at its next item, and its onPostExecute skips the list
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /*
         * Don't hold references to views of a stopped activity.
         */
        trackTitleView = null;
        // The receivers check the seek bar for null and the Stopped handler looks it up again, so
        // clearing it here is harmless.
        seekBar = null;

        /*
         * Stop animating the refresh action.
         */
        stopRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is shown, the item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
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
        // The refresh item survives only when needed. Capturing it here lets a deferred spinner
        // start now that the menu exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The last text set through setTrackTitleText, kept even when the title view is missing.
     */
    private String statusText;

    /**
     * Colors from the toolbar arrive here. A background of -1 leaves the controls' background
     * unchanged, and textColor goes to applyToolbarTheme, where -1 derives a color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            /*
             * Update the background in the controls view in the content.
             */
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Items that set consumed to false fall through to the base class, including the two shuffle
     * items, which have already applied their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh: {
                // Saving first keeps the scroll position, since re-expanding rebinds the adapter
                // and restores the saved index.
                savePlaybackState();
                loadPlaylistFromResources();

                /*
                 * Analytics.
                 */
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            // The repeat items do nothing without a playlist and pass the item to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                Intent intent = null;

                // With a track in the service, the service's now-playing text is used unless it is
                // empty or no_track, and a shareable uri is added after a space. Otherwise the
                // playlist's current item is used; -1 means none. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceNowPlaying = audioService.getNowPlayingText();
                    if (serviceNowPlaying != null
                            && serviceNowPlaying.length() > 0
                            && !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                serviceNowPlaying);
                    }
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceAudioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                String trackItemTitle = nowPlaying;
                if (trackItemTitle.length() == 0) {
                    trackItemTitle =  getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackItemTitle);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // Sends the service's stop action when connected; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* ***** Logging and reporting ***** */

    /*
     * Activity title, analytics and reporting.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reachability is decided by parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the fetch from reporting back to a destroyed activity. Clearing
        // audioService makes later code see no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils, and the share fallbacks pass it
     * to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Adopts each playlist that the manager loads or expands. It resets repeat to OFF and applies
     * the stored shuffle mode, moves the service's current track over with copyPlaylist, and
     * rebinds the adapter. A failed load falls back to expanding from the resources. An expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field changes, so the service may take the new
                // playlist only if it had none or held this activity's previous one.
                boolean canAutoPlay = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio75580_PlaylistManager.getCurrentPlaylist();
                // copyPlaylist compares the service's playlist with this.playlist, so it must run
                // while that field still holds the previous playlist; the assignment comes after
                // it.
                if (currentPlaylist != null) {
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    /*
                     * Update the playlist.
                     */
                    copyPlaylist(currentPlaylist);
                    playlist = currentPlaylist;
                    bindPlaylistAdapter();
                    savePlaylist();
                    // The service already received the playlist inside copyPlaylist when one was
                    // connected. This second hand-off sets the player type again under the
                    // stricter check made before the swap.
                    if (canAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackUi();

                    // A paused session on the new playlist gets its flashing time text back.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                /*
                 * Loading failed, so expand the playlist from the resources instead.
                 */
                loadPlaylistFromResources();

            } else if ("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap, as in the loaded case, against the previous playlist.
                boolean canAutoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio75580_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Here the field is replaced before copyPlaylist, so inside it this.playlist
                    // and the argument are the same object.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyPlaylist(playlist);
                    bindPlaylistAdapter();
                    if (canAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The spinner stops whether or not a playlist was available.
                stopRefreshSpinner();

            } else if ("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zaldedex.Classic.Country.Music.Radio75580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws for
                    // any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /*
     * Carry the service's current track and state over to the new playlist,
     * then hand the playlist to the service.
     */
    private void copyPlaylist(Playlist playlist) {

        // Carries the service's current track over to a new playlist. If the service's playlist
        // does not match the activity's current one, the new playlist must be isSameAs it or the
        // method returns without touching the service. If the stored index is -1 or no longer
        // holds the service's current item, the item is found by identity, then by uri. The player
        // state is copied and the service gets the new playlist.
        int index = -1;
        // Without a service or a playlist nothing is changed; if the service has no playlist, only
        // the final hand-off runs.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A different playlist leaves the service's playlist in place.
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    // For example, the service's current index is 4 but a reloaded list now holds
                    // that track at 5. areSame fails, indexOf finds 5, and the new playlist's
                    // cursor moves there.
                    boolean needsIndexRepair = index == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem());
                    if (needsIndexRepair) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Identity comes first, then the uri. If neither finds the item, the
                            // index stays -1 and the cursor is not moved.
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist
                                        .indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                /*
                 * Transfer the current state of the service to the
                 * playlist, so that the pause/play state is restored.
                 */
                playlist.playerState = audioService.getState();
            }
            // The service gets the new playlist whether or not an index was repaired.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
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

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Icon and text color of the controls; it keeps its initial value until applyToolbarTheme sets
     * it.
     */
    private int baseColor = 0xdfffffff;

    /**
     * Tint derived from baseColor through the toolbar theme.
     */
    private int themeColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;

    /**
     * Looked up only by the Stopped handler and cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * The controls' background color, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * True from a successful bind until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;

    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other receivers.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set on connection and cleared in onStop. Every cache action checks it and falls back to a
     * service intent when it is missing.
     */
    private AudioCacheService cacheService;

    /**
     * Set first in onCreate; all register and unregister calls go through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The sync task started on each cache connection; onStop cancels it.
     */
    private Radio75580.CacheSyncTask cacheTask;

    /**
     * The track* fields feed the info dialog and are saved and restored with the instance state.
     */
    String trackAlbum;

    String trackArtist;

    // Scroll position of the track info dialog.
    int trackInfoScrollY;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;

    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Bundle keys for the instance state; a changed key loses that value across one recreation.
     */
    private static final String STATE_TRACK_INFO_POSTED = "ShowingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";

    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The sound request types double as permission request codes and pendingRequestCode values.
     */
    private static final int REQUEST_RINGTONE = 1;

    private static final int REQUEST_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. They share the values 1 to 3 with the REQUEST_* codes, but they are
     * matched only in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The download, playback and cache-management groups below are handled in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_LOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;

    private static final int CONTEXT_MENU_GROUP_PLAY = 14;

    private static final int CONTEXT_MENU_GROUP_RESUME = 15;

    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    private static final int CONTEXT_MENU_CACHE_CLEAR_PROGRESS = 18;

    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Sent to the service as its playerType and as the PLAYER_TYPE extra.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Keys in the activity's own preferences, written by savePlaybackState.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";

    private static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Name of the preferences file getPrefs opens for the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.zaldedex.Classic.Country.Music.AudioActivity";

    private static final String PREFS_TRACK_INDEX = "currentTrack";

    /**
     * On connection the cache service selects audio_cache.dat, merges Radio75580_cache.dat, and a
     * CacheSyncTask is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Like the audio connection, the service comes from the ServiceBinder's
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before the activity's own cache file is merged
            // into it.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio75580_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // radio must be set before execute, because doInBackground reads all its state through
            // it.
            cacheTask.radio = Radio75580.this;
            cacheTask.execute();
        }

        // Only the bound flag and the listener are cleared; cacheService keeps its reference until
        // onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player's current
     * item, off the main thread. It returns whether anything changed, and onPostExecute then
     * redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio75580 radio;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays false unless at least one cache entry is updated.
            Boolean refresh = false;
            boolean itemIsCurrent;
            CacheItem cacheItem;
            Playlist playlist = radio.playlist;
            AudioCacheService cacheService = radio.cacheService;
            AudioService audioService = radio.audioService;

            // Without both a playlist and a cache service there is nothing to reconcile, and false
            // is returned.
            if (playlist != null && cacheService != null) {

                refresh = false;

                // Checked once per run; it controls whether QUEUED items are started.
                boolean wifiAvailable = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // isPlaying here means the service is on this playlist. Otherwise playerItem
                    // is the empty item, so no row counts as current.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playerItem = isPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks for cancellation on every item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;

                        // Marks the row for the service's current track, used by the playback
                        // checks below.
                        itemIsCurrent = audioItem.isSameAs(playerItem);

                        // Only items the cache already knows are checked against the disk.
                        if (cacheService.hasItem(itemPath)) {
                            cacheItem = cacheService.getItem(itemPath);
                            // A downloaded flag needs a non-empty file name and an existing file
                            // at the cache service's path for it. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // A downloaded flag stays set only with an existing, named cache
                                // file; otherwise it is cleared.
                                if (!((cacheService != null) &&
                                      (cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(
                                               cacheItem.fileName)).exists()))) {
                                    /*
                                     * If the file should be on disk, but it no longer is,
                                     * clear the downloaded flag.
                                     */
                                    cacheService.setItemFlag(
                                            itemPath, false);
                                    refresh = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled by the file: if
                                // it is present the flag is set, if not the state returns to NONE.
                                // Either way the list needs a redraw.
                                if (((cacheService != null) &&
                                     (cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(
                                               cacheItem.fileName)).exists()))) {
                                    /*
                                     * The file is on disk, so ensure that the downloaded flag is set.
                                     */
                                    cacheService.setItemFlag(
                                            itemPath, true);
                                } else {
                                    /*
                                     * The status is downloaded, but the file is
                                     * not there, so clear the status.
                                     */
                                    cacheService.setItemStatus(
                                            itemPath, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            // After the file checks, the cached state decides further work.
                            switch (cacheItem.state) {
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                case QUEUED:
                                    if (wifiAvailable) {
                                        if (audioItem.isDownloadable()
                                                && !audioItem.type.isLiveStream()) {
                                            cacheService.download(audioItem.uri);
                                        }
                                    }
                                    break;

                                // A row still marked playing or streaming after playback moved
                                // elsewhere is set to STOPPED.
                                case PLAYING:
                                case STREAMING:
                                    if (!isPlaying || !itemIsCurrent) {
                                        /*
                                         * The item is no longer the one playing.
                                         */
                                        cacheService.setItemStatus(
                                                itemPath, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (isPlaying && itemIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                    refresh = true;
                                } else {
                                    cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }

                } else {
                    // With no audio service, only the file and flag checks run; no row gets a
                    // playback state.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;

                        if (cacheService.hasItem(itemPath)) {
                            cacheItem = cacheService.getItem(itemPath);
                            if (cacheItem.cached) {
                                if (!((cacheService != null) &&
                                      (cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(
                                           cacheItem.fileName)).exists()))) {
                                    /*
                                     * The file is no longer in the cache,
                                     * so clear the downloaded flag.
                                     */
                                    cacheService.setItemFlag(
                                            itemPath, false);
                                    refresh = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (((cacheService != null) &&
                                     (cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(
                                               cacheItem.fileName)).exists()))) {
                                    cacheService.setItemFlag(
                                            itemPath, true);
                                } else {
                                    /*
                                     * The status is downloaded, but the file is
                                     * not there, so clear the status.
                                     */
                                    cacheService.setItemStatus(
                                            itemPath, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            // The result is boxed for AsyncTask's Boolean type.
            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Boolean changed) {

            // A cancelled task, or a missing list, skips the redraw.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no extra cleanup here; onStop already cleared cacheTask.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
