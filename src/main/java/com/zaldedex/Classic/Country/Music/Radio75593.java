/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at once from four resource arrays or loaded and expanded by the
 * Radio75593_PlaylistManager service, whose results arrive as local broadcasts in
 * PlaylistManagerReceiver and are then handed to the player service and the list adapter. Player
 * commands go out as startService intents whose actions come from the bound service, and player
 * state comes back as local broadcasts handled by AudioServiceReceiver. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the service fields can be null
 * between those calls. Track-info dialogs run an async fetch and survive recreation through saved
 * instance state, and ringtone, notification and alarm requests pass write-settings and storage
 * permission checks before SetRingtoneService is started.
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

import com.zaldedex.Classic.Country.Music.Playlist.AdvanceReason;
import com.zaldedex.Classic.Country.Music.Playlist.ExpandMode;
import com.zaldedex.Classic.Country.Music.Playlist.PlaylistExpander;
import com.zaldedex.Classic.Country.Music.Playlist.RepeatMode;
import com.zaldedex.Classic.Country.Music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own buttons and as the row-click and context-menu listener
 * for PlaylistAdapter. Every play request it sends to AudioService carries player type 3, and it
 * sets the same value on the service's playerType field, so the service and this screen agree on
 * which player is in use.
 */
public class Radio75593
extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Dispatches on the view id. Transport buttons become intents sent to the bound service.
     * Previous and next either go to the service or only move the local cursor. Shuffle and repeat
     * change the modes held by the playlist, the service and the preferences.
     */
    @Override
    public void onClick(View button)
    {
        if (button == null) {
            return;
        } else {
            int buttonId= button.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent goes out, so
                    // that the index in the intent is applied to this activity's list and not to
                    // whatever list the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType= 3;
                    String action= audioService.getPlayAction();
                    Intent intent= new Intent(action, null, this, audioService.getClass());
                    // Without a playlist the index falls back to 0. For example, a null playlist
                    // sends TRACK_INDEX 0 together with player type 3.
                    int trackIndex= playlist != null? playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // isPlayingPlaylist is true only when audioService is non-null and holds this
                // playlist, so the service calls in this branch cannot meet a null service. If the
                // service is on another list, only the local cursor moves and the rows redraw, and
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter= recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // AdvanceReason.MANUAL marks the step as user-driven, in the same way that the
                    // service is asked to skip when it owns this list.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter= recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL. The current mode comes from the preferences and not
                // from the playlist object.
                ShuffleMode mode= currentShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK and still
                // updates the service and the stored preference.
                RepeatMode mode= playlist != null? playlist.repeatMode: RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps with a negative position are dropped, for example RecyclerView.NO_POSITION (-1)
     * when the row is no longer bound. Any other position goes to playTrack, which also updates
     * the local current index.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The item id of each entry carries the row position
     * and the group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info).
     * With the field defaults in this class, only the info entry, when the item exists, and the
     * share entry are added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position, or a missing playlist, leaves the menu empty, so
        // onContextItemSelected never sees a position that did not pass isValidIndex here.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item= playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // The ringtone entry also needs a telephony-capable device. setMediaAsSound checks the
            // same thing again in case a ringtone request arrives some other way.
            if (isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio75593_activity_title);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared static ParentChecker, keyed on
     * this instance and the given string.
     */
    @Override
    protected boolean isParentReachable()
    {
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

    /**
     * Request code 50 matches the startActivityForResult call in requestWriteSettingsPermission.
     * When the user returns with write access granted, the action stored in pendingPermRequest and
     * pendingPermPosition is replayed, which then moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) { // Coming back from Settings
            if (canWriteSettings()) { // Did we get the permission?
                if (pendingPermRequest != -1 && pendingPermPosition != -1) { // Yes, start again
                    requestRingtonePermission(pendingPermRequest, pendingPermPosition);
                }
            } else { // Forget it
                pendingPermRequest= -1;
                pendingPermPosition= -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the ids looked up later: music_controls (a ViewStub), recycler,
        // contentAdLayout, track_title, time_current and the transport buttons.
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores saved track-info and refresh flags, decides how the playlist is obtained, and
     * prepares controls, ads and colours. Work that needs the bound services is deferred to
     * onStart and the connection callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager= LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75593_activity_title);

        // Set up the player controls
        ViewStub musicControls= (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced with the radio controls layout. NO_ID as the inflated id keeps
            // whatever id the inflated root declares instead of overriding it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v= musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already cached and gets a listener only if the
        // layout has it, so a layout without one of these buttons does not fail.
        if (playButton == null) {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton= (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView= (RecyclerView)findViewById(R.id.recycler);
        // layoutManager is kept in a field because savePlaybackState reads the first fully visible
        // row from it and refreshTrackList scrolls it back to the saved row.
        recyclerView.setHasFixedSize(true);
        layoutManager= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not yet resolved, so it is read from the app only once per
        // instance.
        if (accentColor == -1) {
            accentColor= AppUtils.getAccentColor(this);
        }

        // trackInfoPending becomes true when the info dialog was open or when a fetch was in
        // flight (a saved GettingTrackInfo item). Either case suppresses the normal playlist
        // refresh below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending= savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo= trackInfoPending;
            lastBadHtml= savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                trackInfoPending= true;
            }
            trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText= savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle writes statusText back and also puts
                // the text into the view, so the title row shows the same text as before
                // recreation.
                setTrackTitle(statusText);
            }

            // Read and cache the "spinning" and "have an action" flags
            refreshSpinning= savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled= savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending= false;
        }

        Intent intent= getIntent();
        // Autoplay is read only on a fresh launch. After recreation savedInstanceState is
        // non-null, so rotating the screen does not start the requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack= intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending= false;
        // When the manager service is already loading or expanding, a new request is not sent. The
        // broadcast from the request already running fills the list.
        boolean isLoadingPlaylist= Radio75593_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingPlaylist) {
            playlistExpandable= Playlist.isExpandable(this, R.array.Radio75593_track_types
            , R.array.Radio75593_track_files);
            if (playlistExpandable) {
                refreshEnabled= true;
                // Never refresh the playlist if we're restoring track info
                long maxAgeMillis= (!showingTrackInfo && !trackInfoPending)? DateUtils.DAY_IN_MILLIS: 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built right here from the file, title,
                // description and type arrays, with AUTOMATIC expansion, repeat OFF and the stored
                // shuffle mode, and is shown at once without any broadcast.
                PlaylistExpander expander= new PlaylistExpander(this);
                expander.path= "Radio75593/radio_playlist_401260_432666_75593";
                PlaylistExpander tracks= expander.fromResources(this, R.array.Radio75593_track_files
                , R.array.Radio75593_track_titles, R.array.Radio75593_track_descriptions
                , R.array.Radio75593_track_types);
                tracks.expandMode= ExpandMode.AUTOMATIC;
                tracks.shuffleMode= currentShuffleMode();
                tracks.repeatMode= RepeatMode.OFF;
                // ownerClassName records this activity's class name on the built playlist.
                tracks.ownerClassName= getClass().getName();
                playlist= tracks.build();
                refreshTrackList();
            }
        } else {
            // On recreation while the manager is busy, the refresh flags restored from the bundle
            // are kept. They are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable= Playlist.isExpandable(this, R.array.Radio75593_track_types
                , R.array.Radio75593_track_files);
                refreshEnabled= playlistExpandable;
            }
            if (Radio75593_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, startRefreshSpin only sets refreshSpinning, and
                // onCreateOptionsMenu starts the spinner once the refresh item is there.
                startRefreshSpin();
            }
        }

        // Set up audio volume control to control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up our ad manager
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mgr= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display= mgr.getDefaultDisplay();
        if (display != null) {
            rotation= display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme, since no
        // swatch colour is known this early.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the progress shown while it is
     * fetched. The fetch itself starts in onPrepareDialog, which runs each time dialog 3 is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Context context= this;
        switch (id)
        {
            case 2:
                LayoutInflater factory= LayoutInflater.from(context);
                // trackInfoView is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView= factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder= new android.support.v7.app.AlertDialog.Builder(context);
                builder= builder.setTitle(R.string.track_info_dialog_title);
                builder= builder.setView(trackInfoView);
                builder= builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismissing the dialog with OK, or cancelling it, clears
                        // showingTrackInfo, so a later save does not bring the dialog back.
                        showingTrackInfo= false;
                    }
                });
                builder= builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo= false;
                    }
                });
                android.support.v7.app.AlertDialog dialog= builder.create();
                return dialog;

            case 3:
                ProgressDialog progress= new ProgressDialog(context);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // pending item. removeDialog drops the cached instance, so the next
                        // showDialog(3) creates a new dialog and onPrepareDialog starts a new
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask= null;
                            pendingTrackInfo= null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the radio menu, then removes the share and refresh items when they are disabled.
     * refreshMenuItem is kept so that startRefreshSpin and stopRefreshSpin can expand or collapse
     * its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater= getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up share menu item
        if (shareMenuVisible) {
            MenuItem item= menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh item
        if (refreshEnabled) {
            refreshMenuItem= menu.findItem(R.id.refresh);
            // A spin requested before the menu existed (for example in onCreate or from restored
            // state) is started here, once the refresh item can be found.
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem= null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // For track context items, the item id carries the row position and the group id carries
        // the action. Groups 1 to 4 and 6 are added in onCreateContextMenu. An id of -1 means the
        // item is not one of ours.
        int position= item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id= item.getGroupId();

        // The info action stores the row's item as pendingTrackInfo and shows the progress dialog.
        // onPrepareDialog for id 3 then picks the fetch task from the item's type.
        if (id == 6) {
            if (playlist != null) {
                AudioItem audioItem= playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfo= audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (id)
        {
            // Ringtone, notification and alarm all first need the system write-settings right.
            // Without it, the user is sent to Settings and onActivityResult resumes the same
            // request and position afterwards.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share builds its text from the selected row with buildNowPlayingText. If the text
            // comes out empty, an app-name sentence is used instead, and if there is no playlist
            // or no item, only a toast is shown.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent= null;
                    if (playlist != null) {
                        AudioItem track= playlist.getItem(position);
                        if (track != null) {
                            String currentText= buildNowPlayingText(track);
                            if (currentText.length() == 0) {
                                String appLabel= AppUtils.getAppName(this, accentColor);
                                currentText= getString(R.string.listening_to, appLabel);
                            }
                            shareIntent= new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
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
            // Download-then-play: a PendingIntent that would play this row on AudioService is
            // given to the cache service as the autoplay target. The intent carries the playlist
            // id, the manager's action prefix and the title, plus a nested PendingIntent that
            // reloads the playlist from its JSON file. Live streams and items that cannot be
            // downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track= playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode= RequestCodes.next();
                        Playlist whichPlaylist= playlist;
                        String audioTitle= track.title;
                        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null
                        , this, AudioService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                        if (whichPlaylist != null) {
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", whichPlaylist.id);
                        }
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX"
                        , Radio75593_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent= Radio75593_PlaylistManager.createLoadIntent(this, "Radio75593_playlist.json");
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT"
                        , PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent= PendingIntent.getService(
                        this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this
                            , R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download
                        // with autoplay is sent as a DOWNLOAD intent, which starts the service
                        // without a binding.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false
                            , true, pendingIntent);
                        } else {
                            Intent downloadIntent= new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD"
                            , null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, with AUTOPLAY false, using the direct call when the cache service is
            // bound and an intent when it is not.
            case 12:
                if (playlist != null) {
                    AudioItem track= playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD"
                        , null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service. There is no intent fallback
            // here, so an unbound service makes the case fall through to the final return.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track= playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17 below) act only when this row is the service's current
            // track on this same playlist. autoStart is turned off first and the command is then
            // sent as an intent.
            case 16:
                {
                    boolean playingThisTrack= audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType= 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent= new Intent(audioService.getPauseAction(), null
                        , this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                {
                    boolean playingThisTrack= audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType= 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent= new Intent(audioService.getStopAction(), null
                        , this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean restarted= false;
                        boolean playingThisTrack= playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                        // Restarting the playing track takes it back to its start before its saved
                        // progress is reset to 0. For any other track, only the progress is reset,
                        // and only when the cache service is bound.
                        if (playingThisTrack) {
                            audioService.playerType= 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            restarted= true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            restarted= true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter= recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Delete removes the cached copy of the row, directly when bound and through a DELETE
            // intent when not.
            case 19:
                if (playlist != null) {
                    AudioItem track= playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                            return true;
                        }
                        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE"
                        , null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any listed group that leaves its case through break is still reported as handled, so the
        // item is not passed on to the superclass.
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same contentAdLayout container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled so its callback does not show a dialog on a destroyed
        // activity. The service bindings themselves are released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask= null;
        }
        pendingTrackInfo= null;
        audioService= null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Items this method does not finish with (unknown ids, the shuffle
     * items, and repeat items when there is no playlist) are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                {
                    String nowPlayingText= "";
                    // When the service has a track loaded, its now-playing text is preferred. For
                    // example, a title "T" and a shareable URI u give the listening_to sentence
                    // for "T", then a space, then u. A title equal to the no_track text is
                    // ignored.
                    if (audioService != null && audioService.hasTrack()) {
                        // A track is loaded in the service - use that
                        String title= audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString
                        (R.string.no_track))) {
                            nowPlayingText= getString(R.string.listening_to, title);
                        }
                        AudioItem track= audioService.getCurrentItem();
                        if (track != null && track.hasShareableUri()) {
                            String url= track.uri;
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText+= " ";
                            }
                            nowPlayingText+= url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track= playlist.getCurrentItem();
                        nowPlayingText= buildNowPlayingText(track);
                    }
                    if (nowPlayingText.length() == 0) {
                        String appLabel= AppUtils.getAppName(this, accentColor);
                        nowPlayingText= getString(R.string.listening_to, appLabel);
                    }
                    Intent intent= new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items update the mode without a toast and then set handled to false,
                // so the superclass also receives the same item.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled= false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled= false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled= false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled= false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled= false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action= audioService.getStopAction();
                    Intent stopIntent= new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll row and player state are stored before the expansion replaces the
                // list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled= false;
        }
        // A false result is returned only when neither this method nor the superclass handled the
        // item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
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
        // The first fully visible row, the player state and the current track are written to this
        // activity's preferences each time it leaves the foreground.
        savePlaybackState();
        configChanging= false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            //
            // AUDIO TRACK INFO DIALOG
            //
            case 2:
                // Nothing is filled unless the info dialog is meant to be showing and its view
                // exists. Each of the five blocks below shows a heading, a divider and a value
                // when the value is non-empty, and hides all three otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                {
                    TextView titleView= (TextView)trackInfoView.findViewById
                    (R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                        trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                }
                {
                    // fillTrackInfo sets artist, album and year to empty strings, so for info it
                    // builds these three sections stay hidden. Only the title, the status block
                    // and the description show.
                    View heading= trackInfoView.findViewById(R.id.artist_heading);
                    View line= trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView= (TextView)trackInfoView.findViewById
                    (R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading= trackInfoView.findViewById(R.id.album_heading);
                    View line= trackInfoView.findViewById(R.id.album_line);
                    TextView albumView= (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading= trackInfoView.findViewById(R.id.year_heading);
                    View line= trackInfoView.findViewById(R.id.year_line);
                    TextView yearView= (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading= trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line= trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView= (TextView)trackInfoView.findViewById
                    (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading= trackInfoView.findViewById(R.id.description_heading);
                    View line= trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView= (TextView)trackInfoView.findViewById
                    (R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView= (ScrollView)trackInfoView.findViewById
                            (R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the description has
                                // been laid out. It restores trackInfoScrollY, which is the saved
                                // offset after recreation and 0 for newly shown info.
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            //
            // GETTING TRACK INFO PROGRESS DIALOG
            //
            case 3:
                // With no pending item, an error runnable is posted to the handler instead of
                // running at once, so the dialog can finish being prepared first.
                AudioItem item= pendingTrackInfo;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio75593TrackInfoErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml is not fetched again and is shown
                    // with an empty result. Any other stream URL starts a StreamInfoTask, which is
                    // held in infoTask so it can be cancelled.
                    if (isNewTrack(item.uri)) {
                        pendingTrackInfo= item;
                        Radio75593TrackInfoResultListener listener= new Radio75593TrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask= new StreamInfoTask(listener);
                        infoTask= streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfo= item;
                    Radio75593ShowTrackInfoCallback listener= new Radio75593ShowTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask= new AssetInfoTask(listener);
                        infoTask= assetInfoTask;
                        try {
                            String uri= item.uri;
                            // Asset paths are prefixed with the playlist folder when there is one.
                            // For example, folder "f" and uri "a.mp3" open "f/a.mp3", while a null
                            // or empty folder opens "a.mp3".
                            String folder= playlist != null ? playlist.folder : null;
                            String path= folder != null && !"".equals(folder)
                            ? folder + "/" + uri: uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and blank info for the item is posted, so the progress dialog is
                            // replaced instead of left spinning.
                            ex.printStackTrace();
                            infoTask= null;
                            pendingTrackInfo= null;
                            if (handler != null) {
                                handler.post(new Radio75593ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfoTask= new RemoteTrackInfoTask(listener);
                        infoTask= remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
                return;
        }
    }

    /**
     * Codes 1 to 3 are the ones requestRingtonePermission passes to requestPermissions. A grant
     * applies the sound type to the stored row. An empty result array, which a cancelled request
     * can produce, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
    , int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not, so a later Settings
        // return in onActivityResult cannot replay a finished request.
        pendingPermRequest= -1;
        pendingPermPosition= -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. A playlist already EXPANDED is
        // expanded again from its sources, a SAVED one is reloaded from JSON when it is no older
        // than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status= Radio75593_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        configChanging= true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending item is saved only while a fetch is running. Its presence after recreation
        // sets trackInfoPending in onCreate, which blocks the playlist refresh.
        if (pendingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // value is put, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView= trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY= scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save the flags that control the progress icon and the refresh action
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshEnabled);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playbackSource= PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending. onStop
        // resets both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested= true;
            Intent intent= new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this
            , AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is retried on the
            // next onStart.
            cacheBound= bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only if it is not already
        // registered. onStop unregisters all three and sets them to null, so register and
        // unregister calls stay paired.
        if (audioReceiver == null) {
            IntentFilter audioFilter= new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver= new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter= new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver= new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter= new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver= new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // refreshPlaybackUi does nothing while audioService is null, as on the first start before
        // the connection. onServiceConnected calls it again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on the way out unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio75593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask= null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound= false;
            bindRequested= false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound= false;
            audioCacheService= null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver= null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver= null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver= null;
        }
        // These views are set to null so they are looked up again. A null trackTitleView also
        // makes refreshPlaybackUi reload the now-playing title.
        trackTitleView= null;
        seekBar= null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // -1 means no swatch colour is available, so the control strip keeps its colour and only
        // the icon and text tint is updated.
        if (swatchColor != -1) {
            toolbarColor= swatchColor;
            LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Shows the loaded track info for the given item.
    static void showTrackInfo(Radio75593 radio, AudioItem item, LoadResult info)
    {
        // A static entry point that takes the activity as an argument and calls the private
        // instance showTrackInfo.
        radio.showTrackInfo(item, info);
    }

    /**
     * Sets the info dialog's scroll offset to 0 and returns the new value.
     */
    static int resetTrackInfoScroll(Radio75593 radio)
    {
        radio.trackInfoScrollY= 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75593 radio)
    {
        radio.pendingTrackInfo= null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75593 radio)
    {
        radio.infoTask= null;
        return null;
    }

    /**
     * Formats a track as the listening_to sentence. Metadata in brackets is added after the title:
     * "T", "A", "Y" with no album gives "T (A, Y)", and album "B" with year "Y" and no artist
     * gives "T (B, Y)". A shareable URI is added after a space. With no title, the URI alone is
     * used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text= "";
        if (item != null) {
            String title= item.title;
            if (title != null && title.length() > 0) {
                String artist= item.artist;
                String album= item.album;
                String year= item.year;
                boolean hasArtist= artist != null && artist.length() > 0;
                boolean hasAlbum= album != null && album.length() > 0;
                boolean hasYear= year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title+= " (";
                    if (hasArtist) {
                        title+= artist;
                        if (hasAlbum) {
                            title+= ", " + album;
                        }
                        if (hasYear) {
                            title+= ", " + year;
                        }
                    } else if (hasAlbum) {
                        title+= album;
                        if (hasYear) {
                            title+= ", " + year;
                        }
                    } else if (hasYear) {
                        title+= year;
                    }
                    title+= ")";
                }
                text= title;
                if (item.hasShareableUri()) {
                    String url= item.uri;
                    if (text.length() > 0) {
                        text+= " ";
                    }
                    text+= url;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text= item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and row first, then checks storage access. When a rationale is due, a
     * confirm dialog asks first and OK makes the real request. Otherwise the system prompt appears
     * at once. onRequestPermissionsResult finishes both paths. Code 1 means ringtone, 2
     * notification and 3 alarm.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        // Both values are stored before any dialog or system prompt appears, so the result
        // callbacks can resume the same action.
        pendingPermRequest= requestCode;
        pendingPermPosition= position;

        // Do we have the permission we need?
        int status= android.support.v4.content.ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message= getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermRequest is read when OK is pressed and not captured
                                // earlier, so it must still hold the code stored above when the
                                // user answers.
                                ActivityCompat.requestPermissions(Radio75593.this
                                , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                , pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest= -1;
                                pendingPermPosition= -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel= new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest= -1;
                        pendingPermPosition= -1;
                    }
                };
                showConfirmDialog(message, listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this
                    , new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }
                    , requestCode
                );
            }
        } else {
            // Storage access already granted means the sound is applied right away and the pending
            // values are cleared, because no result callback will follow.
            switch (requestCode)
            {
                case 1:
                    setMediaAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest= -1;
            pendingPermPosition= -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String filename= "Radio75593_playlist.json";
        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.action.LOAD", null
        , this, Radio75593_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        // Task and pending item are cleared first, so a state save in between no longer records a
        // fetch in flight.
        infoTask= null;
        pendingTrackInfo= null;
        if (handler != null) {
            // The handler is created with the activity on the main thread, so the dialog swap runs
            // there even when the result comes from a background task. Dialog 3 is removed before
            // dialog 2 is shown.
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        fillTrackInfo(item, info);
                        trackInfoScrollY= 0;
                        showingTrackInfo= true;
                        showDialog(2);
                        isNewTrack(item.uri);
                    }
                }
            );
        }
    }

    private void fillTrackInfo(AudioItem item, LoadResult info)
    {
        String statusLine;
        // LoadResult.empty() is compared by reference. For a real result, the title becomes the
        // item title, a blank line and the stream title, for example "T" then "Now On" on its own
        // line. The status block lists online or offline (status non-zero means online),
        // listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != LoadResult.empty()) {
            final String EOL= System.getProperty("line.separator");
            trackInfoTitle= info.getStreamTitle().length() > 0? item.title
            + EOL + EOL + info.getStreamTitle(): item.title;
            statusLine= getString(
            info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline)
            + EOL + getString(R.string.metadata_current_listeners
            , info.currentListeners, info.uniqueListeners)
            + EOL + getString(R.string.metadata_peak_listeners, info.peakListeners)
            + EOL + getString(R.string.metadata_max_listeners, info.maxListeners)
            + EOL + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle= item.title;
            statusLine= "";
        }
        trackInfoShoutcast= statusLine;
        trackInfoArtist= "";
        trackInfoAlbum= "";
        trackInfoYear= "";
        trackInfoDescription= item.description;
    }

    /**
     * The mode is written to the activity playlist, to the service's playlist and to the
     * PLAYLIST_MODE preference that currentShuffleMode reads. commit writes synchronously, so the
     * next read already sees the new mode.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode= mode;
        }
        Playlist servicePlaylist= null;
        if (audioService != null) {
            servicePlaylist= audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode= mode;
        }
        SharedPreferences prefs= getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist field, and the
     * REPEAT_MODE preference keeps it. A null or empty toast shows nothing.
     */
    private void setRepeatMode(final RepeatMode mode, final String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode= mode;
        }
        SharedPreferences prefs= getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message
    , final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        // The same click listener serves OK and Cancel, and its switch on which tells the two
        // apart. The cancel listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView= (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing only counts while the service holds this playlist. Exactly one of play and pause
        // is visible whenever both buttons exist.
        playing= playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton= (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local cursor, then sends a play intent for the row. The row's item comes from the
     * adapter, and nothing is sent unless both the item and the service exist. autoStart is turned
     * off before the intent goes out.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track= adapter != null ? (AudioItem)adapter.getItem(position): null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType= 3;
            audioService.setAutoStart(false);
            String action= audioService.getPlayAction();
            Intent intent= new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
            startService(intent);
            // Setting the title view to null makes refreshPlaybackUi look it up again and reload
            // the now-playing text for the new track.
            trackTitleView= null;
            // If the service is not bound, the same play intent is used to bind. Otherwise the UI
            // is refreshed at once from the bound service.
            if (!serviceBound) {
                bindRequested= true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the latest title for onSaveInstanceState, even when the title view
        // cannot be found.
        statusText= title;
        if (trackTitleView == null) {
            trackTitleView= (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index= layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example an empty list), which is stored as row
            // 0.
            if (index == -1) {
                index= 0;
            }
            SharedPreferences state= getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor prefs= state.edit();
                if (prefs != null) {
                    prefs.putInt("listIndex", index);
                    if (playlist != null) {
                        String stateName= playlist.playerState.name();
                        prefs.putString("playerState", stateName);
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefs.commit();
                }
            }
        }
    }

    private void setMediaAsSound(final int position, final int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and telephony for ringtones. Only a request that passes all of them reaches
        // SetRingtoneService, with the item, the playlist folder and the RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message= getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = playlist.isValidIndex(position)? playlist.getItem(position): null;
            if (track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (track.type.isLiveStream()) {
                String message;
                message= getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent= new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Stores the request and row, then offers to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult with code 50, and declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermRequest= requestCode;
        pendingPermPosition= position;

        String message= getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the Settings app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest= -1;
                        pendingPermPosition= -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest= -1;
                pendingPermPosition= -1;
            }
        };
        showConfirmDialog(message, listener, cancel);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps on shuffle or repeat replace the text on screen
            // instead of queuing several toasts.
            if (toast == null) {
                toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int themeColor)
    {
        // -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve,
        // toolbarThemeColor keeps its earlier value, which is the field's initial colour on first
        // use.
        if (themeColor == -1) {
            int themeRes= ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor= ThemeUtils.getTextColor(
                ThemeUtils.getThemedContext(this, themeRes));
                toolbarThemeColor= themeColor;
            }
        } else {
            toolbarThemeColor= themeColor;
        }

        themeColorAlt= toolbarThemeColor;

        int themeRes= ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeColorAlt= ThemeUtils.getTintColor(
            ThemeUtils.getThemedContext(this, themeRes), toolbarThemeColor);
        }

        ImageView play= (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colour with the tint and keeps its shape.
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause= (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title= (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }
        TextView time= (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarThemeColor);
        }
        ImageView stop= (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error messages. Types other than ringtone,
     * notification and alarm throw.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId= R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId= R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId= R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isCachedFile(String path)
    {
        AudioCacheService cacheService= audioCacheService;
        // Takes a cache file name, asks the cache service for its full path and checks that the
        // file exists. A null or empty name, or an unbound cache service, gives false.
        return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getItemPath(path)).exists();
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncPlaylist(Playlist loadedPlaylist)
    {
        // With no service playlist, the loaded one is simply handed over. If the service is on a
        // list that matches neither the current one nor the loaded one, the method returns and
        // leaves that list alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist= audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked up in the loaded list, first as an item
                    // and then by URI. For example, a current item found only by URI at row 4 sets
                    // index 4, and an index of -1 is never applied.
                    int trackIndex= servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex)
                    , audioService.getCurrentItem())) {
                        AudioItem current= audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex= loadedPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex= loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex= -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied, so the loaded list reports the same playing or
                // paused state as the service.
                loadedPlaylist.playerState= audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType= 3;
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only once the time view has been looked up, so the view it shows again is
        // never missing.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (progressBlinker != null) {
            // Stopping is done in stopBlinking, which also shows the time view again.
            progressBlinker.start();
        }
    }

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar= (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Brings the cache entries for this playlist in line with the files on disk and with what the
     * player is doing. It reads the host's fields on a background thread and redraws the list
     * afterwards only when something changed.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Object, Object>
    {
        Radio75593 host;

        @Override
        protected final Object doInBackground(final Object... params)
        {
            Playlist playlist = host.playlist;
            AudioCacheService audioCacheService = host.audioCacheService;
            AudioService audioService = host.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Queued downloads are resumed only while NetworkState allows downloading.
                boolean downloading = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track. Every check below also requires isSamePlaylist, so no row is
                    // marked as playing.
                    AudioItem selectedTrack = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameAs(selectedTrack);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A kept entry loses its keep flag when its local file has
                                    // disappeared.
                                    if (!host.isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (host.isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isSamePlaylist || !isSameTrack)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry reflects the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. A stopped player leaves the
                            // entry as it was.
                            if (isSamePlaylist && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run: kept entries whose file
                    // is missing lose the flag, and DOWNLOADED entries are kept or reset to NONE.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (host.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (host.isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter= host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places a freshly built base playlist (the current shuffle mode, repeat OFF) in the manager's
     * static slot, then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING.
     * The spinner keeps turning until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        String filename= "Radio75593_playlist.json";
        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.action.EXPAND", null
        , getApplicationContext(), Radio75593_PlaylistManager.class);
        PlaylistExpander expander= new PlaylistExpander(this);
        expander.path= "Radio75593/radio_playlist_401260_432666_75593";
        expander.expandMode= ExpandMode.AUTOMATIC;
        expander.shuffleMode= currentShuffleMode();
        expander.repeatMode= RepeatMode.OFF;
        expander.ownerClassName= getClass().getName();
        Radio75593_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75593_track_files);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75593_track_titles);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75593_track_descriptions);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75593_track_types);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void refreshTrackList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist
            , R.layout.audio_list_row_radio75593));
        } else {
            PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences state= getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Scrolls back to the row stored by savePlaybackState, or to row 0 when none was
            // stored.
            int listIndex= state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist= playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the service was busy and nothing played, so a
                // launch request is tried only once.
                autoPlayTrack= -1;
                autoPlayPending= false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist= playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending= false;
            }
        }
    }

    private SharedPreferences getPreferencesStore()
    {
        // A named preferences file, separate from the per-activity file used by savePlaybackState,
        // holds the shuffle and repeat modes.
        return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode currentShuffleMode()
    {
        // With nothing stored, the mode defaults to SEQUENTIAL.
        ShuffleMode mode= ShuffleMode.valueOf(getPreferencesStore().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode= ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylist()
    {
        String filename= "Radio75593_playlist.json";
        Intent intent= new Intent("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.action.SAVE", null
        , this, Radio75593_PlaylistManager.class);
        intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
        // The playlist is passed through the manager's static slot before the SAVE intent, since
        // the intent itself carries only the file name.
        Radio75593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingPlaylist()
    {
        // The playlist belongs to the service only when both objects exist and isSameAs matches.
        // Every receiver and button handler that touches the player checks this first.
        return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    String title= audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position= audioService.getPosition();
                // A position of -1 shows "0:00". Any other value is formatted by TimeFormatter.
                setTimeText(position == -1? "0:00": TimeFormatter.format(position));

                boolean playing= audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    // Any pending updater is removed before posting again, so at most one
                    // one-second update loop runs through this view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below API 23 there is no per-app write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE marks the
        // device as unable to take calls.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpin()
    {
        // refreshSpinning records a spin that could not start yet. It is saved in the instance
        // state and checked again in onCreateOptionsMenu.
        boolean spinOnResume;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinOnResume= false;
        } else {
            // Not visible yet; spin when the menu is created
            spinOnResume= true;
        }
        refreshSpinning= spinOnResume;
    }

    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning= false;
    }

    private boolean isNewTrack(String url)
    {
        // A null URL is never new. Any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();
            if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service
     * plays another playlist, and TRACK_CHANGED has no branch of its own.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();

            if (!isPlayingPlaylist()) {
                // This isn't for us
                return;
            }
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
                String state= intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button early and resets the
                    // progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // On stop the progress is reset and the title row is blanked, unless it
                    // already shows the no_track text, which stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        String fixed= getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(fixed)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position= intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position= intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title= intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string. While the player is
                // stopped, any other text is blanked instead, unless the row already shows
                // no_track.
                if (title == null || title.length() == 0) {
                    title= getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                == AudioService.PlaybackState.Stopped) {
                    String fixed= getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(fixed)) {
                        title= "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
            && "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
                // Player errors replace the title row text, and a broadcast without a message
                // changes nothing.
                String message= intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes the playlist results from the manager service. A loaded or expanded list is given the
     * stored shuffle mode and repeat OFF, synced with the player, shown, and given to the service
     * when the service had no list or had this one.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();
            boolean playPlaylist= false;
            if ("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playPlaylist is decided against the old playlist before it is replaced, so a
                // service already on another list keeps it.
                if (audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))) {
                    playPlaylist= true;
                }
                RepeatMode repeatMode= RepeatMode.OFF;
                ShuffleMode shuffleMode= currentShuffleMode();
                Playlist loadedPlaylist= Radio75593_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode= repeatMode;
                    loadedPlaylist.shuffleMode= shuffleMode;
                    syncPlaylist(loadedPlaylist);
                    playlist= loadedPlaylist;
                    refreshTrackList();
                    // The loaded list is saved back right away through the manager.
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused player on this list makes the time display blink again after
                        // the reload.
                        startBlinking();
                    }
                }
            } else if ("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded (for example, one older than the allowed age), so
                // the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))) {
                    playPlaylist= true;
                }
                RepeatMode repeatMode= RepeatMode.OFF;
                ShuffleMode shuffleMode= currentShuffleMode();
                Playlist loadedPlaylist= Radio75593_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist= loadedPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 3;
                    }
                }
                // The spinner stops once expansion has finished, even when the manager had no
                // playlist to hand back.
                stopRefreshSpin();
            } else if (!"com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.zaldedex.Classic.Country.Music.Radio75593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status= intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error ends the spinner. Load and save errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A null value makes refreshPlaybackUi load the now-playing text again the next time it runs.
     */
    protected TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private String statusText;

    private int toolbarColor;

    /**
     * The list shown on screen. It may be the same object as the service's playlist after a
     * connect or sync, so mode changes made on one can show on both.
     */
    private Playlist playlist;

    private boolean autoPlayPending;
    /**
     * A row index requested by the launching intent, or -1 for none. It is consumed once by
     * refreshTrackList or by the service connection.
     */
    private int autoPlayTrack= -1;
    /**
     * The running track-info fetch, kept so that cancelling dialog 3 or destroying the activity
     * can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is non-null only while a fetch is active and is
     * parcelled across recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * A stream URL compared by isNewTrack. A live stream equal to it is shown without a new fetch.
     */
    volatile String lastBadHtml;

    /**
     * The info dialog's scroll offset. It is saved while the dialog shows and set to 0 for newly
     * shown info.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    int accentColor= -1;

    private int themeColorAlt= -536870913;

    private int toolbarThemeColor= -536870913;

    private boolean alarmAllowed= false;
    private boolean notificationAllowed= false;
    private boolean ringtoneAllowed= false;
    private boolean shareAllowed= true;

    private boolean configChanging;

    /**
     * A spin that is due but not yet shown because the refresh menu item did not exist.
     */
    private boolean refreshSpinning;
    private boolean refreshEnabled;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * The sound request code (1 to 3) and row waiting for a permission answer. -1 in both means
     * nothing is pending.
     */
    private int pendingPermRequest= -1;
    private int pendingPermPosition= -1;

    private boolean shareMenuVisible= true;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource= PlayerType.STREAM;

    private static AndromoActivity.ParentChecker parentChecker= new AndromoActivity.ParentChecker();
    private Toast toast= null;

    private int rotation= -1;
    private boolean blinkVisible= false;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler= new Handler();

    /**
     * serviceBound follows the audio connection. bindRequested covers the time between bindService
     * and onServiceConnected.
     */
    private boolean serviceBound= false;
    private boolean bindRequested= false;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListener cacheController;

    private ServiceConnection audioConnection= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The binder hands back the service through serviceReference.get(), which may give
            // null, and the code below checks audioService before using it.
            audioService= (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound= true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds this list with at least one item, the activity adopts
            // the service's copy, so both share the same current index. An empty or missing
            // service list is replaced with ours, and a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist pl= audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist= pl;
                        audioService.playerType= 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter= (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType= 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay requested before the connection existed runs here, directly with the
                // requested row or with row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack= -1;
                    autoPlayPending= false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending= false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // Only the bound flag is cleared, and audioService keeps its last reference until a
            // new connection replaces it.
            serviceBound= false;
        }
    };

    private ServiceConnection cacheConnection= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            audioCacheService= (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound= true;
            // The shared cache file is selected before this activity's own cache file is merged
            // into it, and only then does the sync task read the entries.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio75593_cache.dat");
            // Brings the list's cache states in line with the files and the player.
            cacheTask= new CacheSyncTask();
            cacheTask.host= Radio75593.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            cacheBound= false;
            cacheController= null;
        }
    };

    // Toggles the elapsed time display while playback is paused
    private Blinker progressBlinker= new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null) {
                    // Each run shows or hides the elapsed time and flips blinkVisible, so repeated
                    // runs make the text flash while playback is paused.
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Switch for next time
                    blinkVisible= !blinkVisible;
                }
            }
        }
    );

    /**
     * Refreshes the seek bar and elapsed time, and posts itself again every 1000 ms while the
     * player is playing. The loop ends on the first run after playback stops.
     */
    private Runnable progressUpdater= new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // -1 means the player has no position yet. The bar receives -1, which
                    // ProgressBar clamps to 0, and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists and on the time
                        // view otherwise.
                        seekBar.postDelayed(Radio75593.this.progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio75593.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
