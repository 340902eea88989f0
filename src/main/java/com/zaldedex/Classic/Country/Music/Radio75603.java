/*
 * Shows a list of radio streams and drives their playback through a bound AudioService, which it
 * commands by sending start-service intents that carry an action, a track index and the player
 * type 3. The playlist is either built at once from resource arrays, or, when expandable, loaded,
 * expanded and saved by Radio75603_PlaylistManager, which reports back through local broadcasts
 * that swap in the new playlist and pass it on to the service. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so every service or receiver reference
 * may be null between those calls. When the audio service connects, the activity's playlist and
 * the service's playlist are reconciled and any requested autoplay runs. Context-menu actions lead
 * to setting a sound, which needs the write-settings and storage permissions, and to a track-info
 * dialog that async tasks fill.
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
 * Radio activity: shows the playlist of streams and controls playback through the AudioService.
 */
public class Radio75603 extends AndromoActivity 
	implements View.OnClickListener, 
			   PlaylistAdapter.ItemClickListener, 
			   PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true; // not read anywhere
	/**
	 * Shared by every instance; isParentReachable asks it with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet assigned; onCreate fills it once, and the share actions pass it to
	 * AppUtils.getAppName when there is nothing else to share.
	 */
	int appNameResId = -1;        // resource id of app name to share when no track is selected
	/**
	 * Set only in onToolbarSwatchReady when the swatch reports a value other than -1, and then
	 * used as the background of the music_controls panel.
	 */
	private int toolbarColor;     // color of toolbar reported by the swatch
	
	// Settings so that pending ringtone set can be resumed after permission is granted
	private int pendingRequestCode = -1; // save code of requested permission while it is being granted
	/**
	 * Both pending fields use -1 for "nothing pending". The code is 1, 2 or 3 (ringtone,
	 * notification sound, alarm sound) and the argument is a playlist position. onActivityResult
	 * resumes only when both are not -1, and every path that finishes or refuses a request resets
	 * both.
	 */
	private int pendingRequestArg = -1;   // save argument of requested permission while it is being granted
	
	// Playlist management
	private Playlist playlist;          // the current playlist
	/**
	 * Re-read from PodcastPreferences on each onStart; the intents and service fields set in this
	 * class use the fixed player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM; // preferred type of player
	/**
	 * Set to null when the caching service disconnects.
	 */
	private CacheListener cacheListener;
	
	// Playlist status
	private boolean startProgressWhenReady; // indicate that refresh progress indicator should be shown when it becomes available
	/**
	 * onCreateOptionsMenu keeps the refresh item only while this is true. It is saved in the
	 * instance state along with the two neighbouring flags.
	 */
	private boolean needRefreshAction;      // indicate that refresh icon should be shown in action bar
	/**
	 * Chooses how the playlist is made: true goes through the playlist manager (load, expand,
	 * save), false builds it from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;     // playlist is expandable
	/**
	 * Created on first use in showToast and then only has its text replaced, so quick repeated
	 * taps on shuffle or repeat update one message instead of queuing new ones.
	 */
	private Toast toast = null;             // reuse Toast to avoid pileup of messages

	// Display
	private int textColor 					= -536870913;
	/**
	 * Both colors are overwritten by applyTheme during onCreate and again when the toolbar swatch
	 * arrives; only textColor is applied to the views.
	 */
	private int tintColor 					= -536870913;
	
	// Context menu options
	private boolean ringtoneAllowed 		= false;
	/**
	 * The three sound flags and shareAllowed decide which items onCreateContextMenu adds, and
	 * onContextItemSelected checks the same flag again before it acts.
	 */
	private boolean notificationAllowed 	= false;
	private boolean alarmAllowed 			= false;
	private boolean shareAllowed 			= true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed
	 * from the menu.
	 */
	private boolean shareMenuVisible    	= true;
	
	// Blinking timecurrent
	private boolean blinkVisible = false;     // state of timecurrent toggle
	
	// Service management
	private AudioServiceReceiver audioReceiver; // receiver for notifications from the AudioService
	/**
	 * The three receivers are created and registered in onStart only when null, and are
	 * unregistered and set to null in onStop, so the null check stops a second registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver; // receiver for notifications about setting a ringtone
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStart sets this from the return value of bindService, so it is already true while the
	 * connection is pending, not only after onServiceConnected.
	 */
	private boolean cacheServiceBound; // true if caching service is bound; false if not
	private AudioCacheService audioCacheService; // background audio caching
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null only between onServiceConnected and onDestroy. Every command path checks it,
	 * because the service can be unreachable while binding is still in progress.
	 */
	private AudioService audioService;                 // AudioService instance
    private boolean serviceBound;      // true if bound to this activity; false if not
    /**
     * Set before bindService is called, so a second onStart or playTrackAt does not issue a second
     * bind while the first is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;    // true if binding was requested; false if not
	
	/**
	 * Created anew on each caching-service connection and cancelled in onStop; its loops check for
	 * cancellation on every track.
	 */
	private CacheSyncTask cacheUpdateTask;             // task for syncing state of caches
	
	// Track info dialog
	static final int TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and onCreateDialog: TRACK_INFO (2) is the result dialog and
	 * TRACK_INFO_WAIT (3) is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	static final int TRACK_INFO_WAIT = 3;
	/**
	 * Inflated in onCreateDialog(TRACK_INFO) and then read by onPrepareDialog and
	 * onSaveInstanceState to fill it and to read its scroll offset.
	 */
	private View trackInfoView;              // view used to display track info
	/**
	 * Saved only while the dialog is showing, and reset to 0 when a new result is shown, so a
	 * fresh dialog starts at the top.
	 */
	int trackInfoScrollY;                     // track info internal scroll position (Y-axis)
	String trackInfoTitle;                    // track info title
	String trackInfoAlbum;                    // track album
	String trackInfoArtist;                   // track artist
	String trackInfoYear;                     // track year
	String trackInfoShoutcast;                // shoutcast metadata
	String trackInfoDescription;              // track info description
	/**
	 * Non-null while an info fetch is pending. onCreate treats a restored value as a pending
	 * track-info request.
	 */
	AudioItem trackInfoItem;                  // track item requested for info
	TrackInfoTask trackInfoTask;              // async task reading track info
	/**
	 * Compared by isNewBadHtml so a live-stream URI whose info fetch last failed is not fetched
	 * again. Being volatile, a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;              // last failed URI used to get shoutcast stream info
    /**
     * Set true when the result dialog is shown and false on OK or cancel. When restored as true,
     * onCreate loads the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
	
	// Widgets
	private MenuItem refreshMenuItem;         // null if there is no refresh item
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view is missing, so it survives
	 * recreation through the "StatusText" key.
	 */
	private String statusText;                // text shown in the track title view
	/**
	 * Looked up lazily by setCurrentTimeText. The blinker and the progress updater both skip or
	 * post through it.
	 */
	private TextView timeCurrentView;         // view showing current time of displayed track
	/**
	 * Looked up lazily. onStop and playTrackAt set it to null, which also makes updatePlaybackUi
	 * refresh the title text.
	 */
	private TextView trackTitleView;          // view displaying title of displayed track
	/**
	 * May stay null when the layout has no seekbar, in which case progress is shown only as time
	 * text. onStop clears it so it is looked up again.
	 */
	private SeekBar seekBar;                  // view showing playback position
	private ImageButton playButton;           // skin-defined button for playing audios
	private ImageButton pauseButton;          // skin-defined button for pausing audios
	private ImageButton stopButton;           // skin-defined button for stopping audios
	
	// Behavior
	private boolean retainingInstance;     // true if onRetainCustomNonConfigurationInstance was called
	/**
	 * Built while the activity is being constructed, so Runnables posted through it run on the
	 * main thread.
	 */
	private final Handler handler = new Handler(); // handler to use for posting Runnables
	/**
	 * Display rotation read in onCreate; stays -1 if there is no default display.
	 */
	private int rotation = -1;          // display rotation when the activity was created
	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh launch. It is consumed either when the
	 * service connects or in refreshList, whichever happens first with both playlist and service
	 * present, and is then reset to -1 so the track plays once.
	 */
	private int autoPlayTrack = -1;		// track number to play automatically
	/**
	 * onCreate always sets this false.
	 */
	private boolean autoPlayPending;    // true if track 0 should be autoplayed
	
	// RecyclerView
	protected RecyclerView recyclerView; // scrolling view with list of tracks
	/**
	 * Its first fully visible row is saved as "listIndex" and restored by refreshList.
	 */
	protected LinearLayoutManager layoutManager; // manager for displaying list of tracks
	
	// Service playback
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when connection with AudioService is established
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder; the service instance is fetched through its
			// serviceReference. The cast fails for any other binder type.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			// Set the activity's views to reflect current audio player's state
			isProgressDisplayEnabled();
			// Does nothing unless the service is playing this activity's playlist, so a service
			// busy with another playlist leaves the controls as they are.
			updatePlaybackUi();
			
			// Blink timecurrent while paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// Check if there is new playlist to use
			if (playlist != null && audioService != null) {
				// Reconciles the two playlists. If the service has a non-empty playlist that
				// isSameAs the activity's, the service's copy is adopted, because it carries the
				// live index and state. If the service has no playlist, or an empty one, the
				// activity hands its own playlist over. If the service holds a different non-empty
				// playlist, neither side changes.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) { // are these compatible playlists?
						// Take latest playlist (may have updates)
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// isCachingEnabled is fixed to false, so the service is told not to
						// auto-start.
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						
						// Reset adapter with updated playlist data
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							// Points the list at the adopted playlist so its highlighted row
							// matches what the service is playing.
							adapter.setPlaylist(servicePlaylist);
						}	
					}
				}
				else {
					// Service has no playlist, so use the activity's
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
				
				// Autoplay at specific track
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
				 	autoPlayTrack = -1; // prevent any future autoplay
					autoPlayPending = false;
					return;
				}
				
				// Autoplay track 0
				if (autoPlayPending) { 
					playTrackAt(0); 
					autoPlayPending = false; 
				}
			}
		}
		// Called when connection is lost with AudioService
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;                  // flag no longer bound to AudioService
		}
	};
	
	// Caching service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the audio connection: the ServiceBinder's serviceReference
			// yields the caching service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			// The shared cache file is selected first and the activity's own cache file merged
			// after it; the sync task started below reads the item states that result.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio75603_cache.dat");
			isCachingEnabled();
			// Bring the list's cache states in line with the files and the player
			cacheUpdateTask = new CacheSyncTask();
			cacheUpdateTask.activity = Radio75603.this;
			cacheUpdateTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;                  // flag no longer bound to caching service
			// The bound flag is cleared here, but the service reference itself is cleared only in
			// onStop.
			cacheListener = null;
			isCachingEnabled();
		}
	};
	
	// Timer to blink the timecurrent view while audio is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility. blinkVisible starts false, so the first tick hides the
			// time and sets the flag true, the second shows it, and so on. stopBlinking makes the
			// view visible again so it is not left hidden mid-blink.
			if (timeCurrentView != null) { 
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE); 
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible; // toggle
			}
		}
	});
	
	// Runnable to update timecurrent text
	private Runnable progressUpdater = new Runnable() {
		/**
		 * Update progress views with current time
		 */
		@Override
		public final void run() {
			// Runs once per second only while the service reports playing; when it stops, the next
			// run reposts nothing and the loop ends. A position of -1 means nothing is loaded and
			// is shown as "0:00" (the seekbar also receives -1).
			if (audioService != null) {
				// Update the progress bar if it is available
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) { // playing something
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else { // not playing
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// Keep updating time if playing
					if (audioService.isPlaying()) {
						// Reposts through the seekbar when there is one, otherwise through the
						// time view below. updatePlaybackUi removes pending callbacks on the time
						// view before it posts, so only one loop runs there.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				
				// No seekbar, so only update the time text
				isProgressDisplayEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				
				// Keep updating time if playing
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Fixed feature switches
	private static boolean isSeekingEnabled() {
		// Fixed feature switches: seeking off, progress display on, now-playing display on and
		// caching off. Because caching is off, every setAutoStart call made through
		// isCachingEnabled passes false.
		return false;
	}

	private static boolean isProgressDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingDisplayEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Loaded and expanded playlists are always reset to this repeat mode, whatever mode was stored
	 * in the preferences.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	// Called by the track info listeners
	static void showTrackInfo(Radio75603 radio, AudioItem item, LoadResult result) {
		// These static helpers let code outside the activity reach instance state. Each resetting
		// helper stores its value on the given activity and returns that same value (0 or null).
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio75603 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75603 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75603 radio) {
		radio.trackInfoTask = null;
		return null;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are read from the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio75603_activity_title); }
	
	@Override
	protected void setContentView() {
		// audio_main holds the recycler and the music_controls ViewStub that onCreate fills with
		// the radio controls.
		setContentView(R.layout.audio_main);
	}
	
	//
	// User interface
	//
	
	// Sets ringtone, alarm sound, etc. once storage permission is granted
	private void requestRingtoneSet(int type, int position) {
		// Save code and position of ringtone until permission is granted
		pendingRequestCode = type;
		pendingRequestArg = position;
		
		// Runs after write-settings permission is held. Without storage permission it either shows
		// a rationale dialog, when the system asks for one, or requests the permission directly.
		// The type is passed as the request code, so onRequestPermissionsResult maps 1, 2 and 3
		// back to a sound type and reads the position from pendingRequestArg.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission with the saved code. Cancel, any other button, or
				// dismissing the dialog clears both pending fields, so a later result cannot act
				// on a stale position.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: // OK
							ActivityCompat.requestPermissions(Radio75603.this,
							        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							        pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE: // Cancel
						default:
							// Clear pending request
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() { // Cancel

					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear pending request
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
			        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			        type);
			}
		}
		else {
			// Storage permission is already held, so the sound is set at once: 1 for ringtone, 2
			// for notification, 3 for alarm. Any other type does nothing, but the pending fields
			// are still cleared.
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// Clear pending settings
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. On return,
		// canWriteSettings is checked again and the saved request re-enters requestRingtoneSet,
		// which then handles the storage step. Example: notification on row 4 gives code 2 and arg
		// 4; back from settings with permission, requestRingtoneSet(2, 4) runs.
		if (requestCode == 50) { // returned from WRITE_SETTINGS screen
			if (canWriteSettings()) {
				// User granted permission, so use saved info to set the ringtone
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestRingtoneSet(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				// Clear pending settings
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	// Called when a control button is clicked
	@Override
	public void onClick(View view) {
		// Handles clicks from the transport buttons. Play, pause and stop do nothing until the
		// service is bound.
		if (view != null) {
		    int switchVar = view.getId();
		    // Start playing the playlist's current track
		    if (switchVar == R.id.play) {
		    	if (audioService != null) {
		    		// The activity's playlist is handed to the service before the play intent, so
		    		// the TRACK_INDEX extra (the current index, or 0 without a playlist) refers to
		    		// this list.
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 3;
		    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
		    		startService(serviceIntent);
	    			getAnalyticsEventName();
		    		getActivityTitleForAnalytics();
		    	}
		    }
		    // Pause current playback
		    else if (switchVar == R.id.pause) {
		    	if (audioService != null) {
		    		// Pause and stop travel as start-service intents carrying the service's own
		    		// action strings.
		    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    	}
		    }
		    // Stop current playback
		    else if (switchVar == R.id.stop) {
		    	if (audioService != null) {
		    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
		    }
			// Play previous track
		    else if (switchVar == R.id.prev) {
		    	// If the service is playing this playlist, it moves and plays the previous track
		    	// itself. Otherwise only the local index moves and the list is redrawn so the
		    	// highlight follows; nothing starts playing.
		    	if (isPlayingThisPlaylist()) {
		    		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
		    	else if (playlist != null) {
			    	playlist.previous(); // move index only
		    		
		    		// Update the list
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	}
		    	else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    } 
		    // Play next track
		    else if (switchVar == R.id.next) {
				if (isPlayingThisPlaylist()) {
		    		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
		    	else if (playlist != null) {
			    	// Same split as previous: without service playback only the index advances,
			    	// with the MANUAL reason, and the list is redrawn.
			    	playlist.next(Playlist.AdvanceReason.MANUAL); // skip to next track on user request
		    		
			    	// Update the list
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	}
		    	else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    }
		    // Toggle shuffle mode
		    else if (switchVar == R.id.indicator_shuffle) {
                // The current mode comes from the stored PLAYLIST_MODE preference, not from the
                // playlist field, so the toggle follows the last mode saved by setShuffleMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else { // Playlist shuffle is ON
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
		    }
		    // Cycle repeat modes:
		    // 1. OFF: Repeat current song
		    // 2. ONE: All songs
		    // 3. All: No repeat
			else if (switchVar == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast. Without a playlist the mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio75603_activity_title);
		
		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The radio controls replace the stub. With the inflated id set to NO_ID, the inflated
		// layout keeps its own root id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached and share this activity as click listener. updatePlayPauseButtons may
		// also look them up later if they are still null.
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
		
		// Track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list, so the RecyclerView can skip a relayout of its own
		// size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAccentColor(this);
		}
		
		// Restore saved state
		boolean trackInfoPending;
		// Restores the track-info and playlist-status state. trackInfoPending becomes true when
		// the dialog was showing or a fetch was in progress, and it later selects a playlist
		// maximum age of 0 instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			// Restores the last status line without waiting for the service to report again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// Read only on a fresh launch; a recreated activity must not autoplay the same track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// Load or build the playlist
		if (!Radio75603_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75603_track_types, R.array.Radio75603_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio75603/radio_playlist_401260_432666_75603";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio75603_track_files,
						R.array.Radio75603_track_titles, R.array.Radio75603_track_descriptions,
						R.array.Radio75603_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, its broadcast will deliver the playlist later. On a fresh
			// launch both flags are recomputed, because there is no bundle to supply them. A
			// running expansion also restarts the refresh spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75603_track_types,
						R.array.Radio75603_track_files);
			}
			if (Radio75603_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Captures the rotation at creation time.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 tells applyTheme to take the text color from the toolbar theme until the swatch
		// supplies one.
		applyTheme(-1);
	}
	
	// Initialize the contents of the Activity's options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    
	    // Check if share menu should be shown or hidden
		if (shareMenuVisible) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (item != null) {
		    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		item.setIcon(R.drawable.ic_share_black_24dp);
		    	}
		    }
		}
		else {
	    	menu.removeItem(R.id.share);
		}
		
		// Check if refresh menu item should be visible
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	startRefreshAnimation();
		    }
		}
		else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		
	    // Call normal menu processing and return
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the banner load done in onCreate once the delayed ad load arrives.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the track-info fetch, interrupting it if running. The service reference is
		// dropped here, while unbinding already happened in onStop.
		if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
		trackInfoItem = null;
		audioService = null;
		
		// End activity
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {
		// Scroll to currently playing track
	    case R.id.goto_current_track:
	    	// Jump to current track only shows a toast on this screen.
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	  		itemHandled = true;
	        break;

	    // Refresh playlist
	    case R.id.refresh:
	    	// Saves the scroll position and playlist state first, then asks the manager to expand
	    	// again; PLAYLIST_EXPANDED later swaps in the result.
	    	savePlaylistState();
	    	expandPlaylist();
	    	getAnalyticsEventName();
		    getActivityTitleForAnalytics();
	    	itemHandled = true;
	        break;
	        
	    // Change repeat to ALL_TRACKS
	    case R.id.repeat_mode_all: 
	    	if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		  		itemHandled = true;
	    	}
	        break;
	        
	    // Change repeat to OFF
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
		  		itemHandled = true;
	    	}
	    	break;
	        
	    // Change repeat to ONE_TRACK
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		  		itemHandled = true;
	    	}
	        break;

	    // Share
	    case R.id.share:
	    	// Builds the share text. When the service has a track, it is the now-playing text
	    	// (unless empty or the "no track" string) plus the item's shareable URI after a space.
	    	// Otherwise it is the selected playlist item, and as a last resort the app name.
	    	// Example: now playing "Morning Show" with a shareable URI gives listening_to("Morning
	    	// Show"), then a space, then the URI.
	    	String message = ""; // message to share
	    	if (audioService != null && audioService.hasTrack()) { // something was playing
	    		String trackTitle = audioService.getNowPlayingText(); 
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " "; // insert separator
					}
					message += currentItem.uri; // append URI
				}
	    	}
	    	else if (playlist != null && playlist.getCurrentIndex() != -1) { // something is selected
	    		message = buildListeningText(playlist.getCurrentItem());
	    	}
	    	
	    	// Use app name if no track is selected
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
	  		itemHandled = true;
	        break;

		// Change shuffle to OFF (no shuffling)
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle items leave itemHandled false on purpose, so the superclass also processes
			// them.
			itemHandled = false; // also passed to superclass
			break;
			
	    // Change shuffle to ON
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false; // also passed to superclass
			break;

	    // Stop playback
	    case R.id.stop: 
	    	if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
	  		itemHandled = true;
	        break;
		}
		
	    // If item click was not handled, use super's version to continue
	    if (!itemHandled) {
	    	return super.onOptionsItemSelected(item) ? true : false;
	    }
	    else {
	    	return true; // handled requested click
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position, player state and current index on every pause, so onCreate and
		// refreshList can restore them.
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 come from requestRingtoneSet; the position comes from
		// pendingRequestArg. A denial or empty result sets nothing. The pending fields are cleared
		// for every code, including those passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Clear pending settings
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists react. EXPANDED status means the manager holds a fresh
		// expansion, so it is expanded again. SAVED loads the saved file if it is at most one day
		// old. Any other status leaves the playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();
		
			// Expand or reload the playlist, depending on its status
			PlaylistStatus status = Radio75603_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
			    return;
	    	}
	    	if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(DateUtils.DAY_IN_MILLIS);
	    	}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Need to remember that superclass wants instance retained
		retainingInstance = true;
		
		// The flag is set before delegating, and onPause clears it again.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Track info
		if (trackInfoItem != null) { outState.putParcelable("GettingTrackInfo", trackInfoItem); }
	    // The key "LastBad7Html" must match the one read in onCreate exactly.
	    outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
	    // Store scroll position if track info is visible
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is stored only while the dialog is showing; otherwise the key is
			// absent and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		// Playlist status
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Get preference that may have changed while this activity was stopped
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding) { // not bound and no binding is pending
			// Marks the bind as pending before the call, so a second onStart before the connection
			// arrives does not bind twice.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the caching service
		if (!cacheServiceBound) {
			// Stores bindService's result, so a failed bind leaves the flag false and the next
			// onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Set audio receiver to receive AudioService notifications
		if (audioReceiver == null) {
			// Every playback broadcast the receiver handles. All are local broadcasts from the
			// audio service, in the default category.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) { localBroadcastManager.registerReceiver(audioReceiver, filter); }
		}
		
		// Set intent receiver to receive notifications from the SetRingtoneService
		if (ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService: success and error.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { localBroadcastManager.registerReceiver(ringtoneReceiver, filter); }
		}
		
		// Set intent receiver to receive notifications from the playlist manager
		if (playlistReceiver == null) {
			// Every playlist manager outcome: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) { localBroadcastManager.registerReceiver(playlistReceiver, filter); }
		}
		
		// Initialize contents/state of views
		updatePlaybackUi();
	}

	// Called when activity's view is no longer visible.
	// Note, the AudioService may still be playing.
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save an expandable playlist unless it is being saved or expanded
		if (playlistExpandable && !Radio75603_PlaylistManager.isSavingOrExpanding(this)) {
			// Saves an expandable playlist unless the manager is already saving or expanding it,
			// which would make a second save redundant or race with the expansion.
			savePlaylist();
		}
		
		// Cancel cache syncing
		if (cacheUpdateTask != null) {
			// Cancels the sync task; its loops check isCancelled on every track, and onPostExecute
			// skips the list refresh once cancelled.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Release service
		if (serviceBound) {
			// Unbinding does not stop the service, which keeps playing after the activity is
			// hidden.
			unbindService(audioServiceConnection); // release AudioService, but don't stop it
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		
		// Clear notification and intent receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached view references so they are looked up again, and updatePlaybackUi
		// refreshes the title, on the next start.
		trackTitleView = null;
		seekBar = null;
		
		// Stop the loading icon, if active
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColorValue, int titleColor) {
		// Set the background color of the controls panel
		if (toolbarColorValue != -1) {
			// -1 means the swatch had no color; then only the text color is updated.
			toolbarColor = toolbarColorValue;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) { view.setBackgroundColor(toolbarColor); } 
		}

		// Set or update text color
		applyTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	//
	// Alter and update display
	//
	
	private void applyTheme(int textColor) {
		// Store the text color; -1 means use the toolbar theme's color
		if (textColor == -1) {
			// With -1 the text color comes from the toolbar theme, and only when the toolbar_theme
			// attribute resolves to a non-zero resource; otherwise the previous textColor stays.
			// The tint is then derived from that theme and the text color.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.textColor = textColor;
		}
		
		tintColor = this.textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		
		// Update play button
		ImageView v = (ImageView)(findViewById(R.id.play));
		// Play, pause and stop icons are recolored with SRC_IN, so the icon's shape keeps its
		// outline but takes the text color; the title and time views take the same color.
		if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
		
		// Update pause button
		v = (ImageView)(findViewById(R.id.pause));
		if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
		
		// Update status text
		TextView t = (TextView)(findViewById(R.id.track_title)); 
		if (t != null) { t.setTextColor(this.textColor); }
		
		// Update timecurrent text
		t = (TextView)(findViewById(R.id.time_current));
		if (t != null) { t.setTextColor(this.textColor); }
		
		// Update stop button
		v = (ImageView)(findViewById(R.id.stop));
		if (v != null) { v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
	}

	// Start/stop animating refresh icon in action bar
	private void startRefreshAnimation() {
		boolean pending;
		// If the menu item exists, its action view expands at once. Otherwise the request is kept
		// in startProgressWhenReady, which is saved in the instance state and acted on by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true; // start when the menu item is available
		}
		startProgressWhenReady = pending;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears any pending start, so a menu created later does not start the spinner.
		startProgressWhenReady = false;
	}

	// Show time text and stop blinking it
	private void stopBlinking() {
		// Leaves the time visible after blinking ends; nothing happens while the time view has not
		// been looked up yet.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Blink time text while paused
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			// Looks the seekbar up if needed, then sets it and the time text to zero.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlaybackUi() {
		// Acts only when the service is playing this playlist. The title is set only when the
		// title view reference was cleared, which happens after onStop or playTrackAt. The
		// progress loop is restarted only while playing, and callbacks are removed first so there
		// is never more than one loop on the time view.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			// Pause shows only when the service is playing and isPlayingThisPlaylist holds;
			// otherwise play shows.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	//
	// Play control
	//
	
	// Starts playing the track at the indicated position
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index moves even when nothing plays afterwards, because the item is taken from
			// the adapter. With no adapter, or no bound service, only the index changes.
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter la = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (la != null) ? (AudioItem)(la.getItem(position)) : null;
		if (audioItem != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// The service gets this playlist and type 3 with auto-start off before the play intent
			// with the chosen index.
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			
    		// Reset title view so it is looked up again
    		trackTitleView = null;
    		
    		// Without a binding, the same play intent is used to bind. The UI update is left to
    		// onServiceConnected, since audioService is not usable yet.
    		if (!serviceBound) { // connect this activity to the AudioService
    			serviceBinding = true;
    			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    			return;
    		}
    		updatePlaybackUi();
		}
	}
	private void setCurrentTimeText(String timeString) {
		// Looks the time view up on first use; does nothing if the layout has none.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is set before the view check, so the text is kept for onSaveInstanceState
		// even when the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private boolean isPlayingThisPlaylist() {
		// True only when both sides exist and the service's playlist isSameAs this one; the
		// service may be playing another screen's playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())); // could be streaming different playlist
	}
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Set visibility for the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Play and pause swap visibility: pause only when playing this playlist, play in every
			// other case.
			if (isPlaying && isPlayingThisPlaylist()) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Set visibility for the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying && isPlayingThisPlaylist()) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    //
    // Track info dialog
    //
    
    // Shows the track info dialog after the track info was read
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
    	// The task and item are cleared at once, so cancelling the wait dialog after the result
    	// arrived does nothing. The dialog work is posted to the main-thread handler, because the
    	// result listener may call this off that thread.
    	trackInfoTask = null;
    	trackInfoItem = null;
    	
    	if (handler != null) { handler.post(new Runnable() {
			@Override
			public final void run() {
				// Remove the "Please wait" dialog
				removeDialog(TRACK_INFO_WAIT);
				// The wait dialog is removed, not just dismissed, so onCreateDialog builds a new
				// one next time. The fields are filled before showDialog, which calls
				// onPrepareDialog to copy them into the views.
				setTrackInfo(item, result);
		    	trackInfoScrollY = 0;
		    	showingTrackInfo = true;
				showDialog(TRACK_INFO);	
				isNewBadHtml(item.uri);
			}
    	}); }
    }

    private void setTrackInfo(AudioItem item, LoadResult result) {
		String html;
		// A non-empty result adds the stream title after two line separators and builds a
		// five-line metadata block: online or offline, current and unique listeners, peak, max and
		// bitrate. Example: title "Station" and stream title "Song" give "Station", a blank line,
		// then "Song". An empty result keeps only the item title and no metadata.
		if (result != null && result != LoadResult.empty()) {
			String nl = System.getProperty("line.separator");
			
			// Title
			trackInfoTitle = (result.getStreamTitle().length() > 0) ? (item.title + nl + nl + result.getStreamTitle()) : item.title;
			
			// Shoutcast metadata
			html = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ nl + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ nl + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			// Title
			trackInfoTitle = item.title;
			
			// Shoutcast metadata -- none
			html = "";
		}
		trackInfoShoutcast = html;
		
		// Metadata fields that are not filled
		trackInfoArtist = "";
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections.
		trackInfoAlbum = "";
		trackInfoYear = "";
	    
		trackInfoDescription = item.description;
    }
    
    private boolean isNewBadHtml(String html) {
    	// True only for a non-null URI that differs from the last failed one; a null URI is never
    	// new.
    	return html != null && !html.equals(lastBadHtml);
    }

    // Checks whether a cached file exists
    private boolean isCachedFileAvailable(String fileName) {
    	// The field is read once into a local, so onStop clearing it on the main thread cannot
    	// change it midway through this check, which the sync task calls from its worker thread.
    	// The check passes only for a non-empty file name whose path exists.
    	AudioCacheService service = audioCacheService;
    	return service != null && fileName != null && fileName.length() > 0
    			&& new File(service.getItemPath(fileName)).exists();
    }
    
    //
    // Audio Receiver (receives notifications from AudioService)
    //
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Quit if this activity is not running the playlist
			if (!isPlayingThisPlaylist()) { return; }
			
			// State changed (e.g. playing, paused, stopped, etc.)
			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
	
				// Update the view for the new playback state
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing: shows the new title, switches to the pause button, stops blinking and
				// resets progress to zero.
				case Preparing:
					// Set track title on text view
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					
					// Reset progress
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped: clears progress and the title; the "no track" text is kept so it does
				// not blank out.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// Blank track title, if it's not showing no track
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing: updatePlaybackUi restarts the one-second progress loop before the
				// buttons and blinking are updated.
				case Playing:
					isSeekingEnabled();
					isProgressDisplayEnabled();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
			    // Let adapter redraw icons showing play state
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    // Every state change redraws the list so the rows' play-state icons match.
			    if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			
			// Playback position changed
			else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing, and is shown on the
				// seekbar if there is one and always as formatted time.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else { // update timecurrent in lieu of a seekbar
					isProgressDisplayEnabled();
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
		
			// Now playing text changed
			else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingDisplayEnabled();
				String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text
				// arriving while the service is stopped blanks the title, unless it already shows
				// "no track". Example: stopped with title "Jazz FM" and new text "Song" sets "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) { 
					nowPlayingText = getString(R.string.no_track); 
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) { 
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
	
			// Track changed: nothing to do
			else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// Error
			else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				// The error message takes the title's place; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
	    		// Show the error in place of the track's name
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	// Task for syncing cache states with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the playlist and both services only through
		 * it.
		 */
		Radio75603 activity;
		
		@Override
		protected final Object doInBackground(Object[] o) {
			boolean needsUpdate = false;
			// Service and playlist references are read once at the start, so a later onStop
			// clearing the fields does not affect this run.
			Playlist pl = activity.playlist;
			AudioCacheService audioCache = activity.audioCacheService;
			AudioService player = activity.audioService;
			
			if (pl != null && audioCache != null) {
				// Queued downloads start only when NetworkState allows downloading.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				
				if (player != null) { 
					boolean isPlayingThisPlaylist = pl.isSameAs(player.getPlaylist());
					// An empty item stands in when another playlist is playing, so the isSameAs
					// check below needs no null test and matches no real track.
					AudioItem playingTrack = isPlayingThisPlaylist ? player.getCurrentItem() : AudioItem.empty(); // dummy track so it can be used without null checks

					int n = pl.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = pl.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentlyPlayingTrack = track.isSameAs(playingTrack);
							if (audioCache.hasItem(uri)) {
								CacheItem cache = audioCache.getItem(uri);
								
								// Check that cached items still have their files
								if (cache.cached) {
									// A cached flag is cleared when the file is gone.
									if (!activity.isCachedFileAvailable(cache.fileName)) { // file is missing
										// A cached item whose file is gone has its cached flag
										// cleared.
										audioCache.setItemFlag(uri, false);
										needsUpdate = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item becomes cached only when its file exists;
									// otherwise it drops back to NONE.
									if (activity.isCachedFileAvailable(cache.fileName)) { // file is valid
										// A DOWNLOADED item becomes cached when its file exists,
										// or drops back to NONE when it does not; either way the
										// list needs a redraw.
										audioCache.setItemFlag(uri, true);	
									}
									else {
										audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
								
								CacheItem.CacheState itemState = cache.state;
								// Queued items start downloading only if the track is downloadable
								// and not a live stream.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) { // start queued items
									if (track.isDownloadable() && !track.type.isLiveStream()) { audioCache.download(track.uri); }
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentlyPlayingTrack)) { // stop items that are no longer playing
									// Items left in PLAYING or STREAMING that are not the current
									// track of this playlist are marked STOPPED.
									audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
		
							// Mark the playing track's state
							if (isPlayingThisPlaylist && isCurrentlyPlayingTrack) {
								// The current track becomes STREAMING or PLAYING while playing and
								// PAUSED while paused. In any other state, such as stopped,
								// continue leaves its status as it is and does not ask for a
								// redraw.
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										audioCache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!player.isPaused()) {
										continue;
									}
									audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								needsUpdate = true;
							}
						}
					}
				}
				else {
					// Without a bound player, only the cached-file checks run: cached items with a
					// file are skipped, a missing file clears the flag, and DOWNLOADED items are
					// promoted or reset as above.
					int n = pl.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = pl.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (audioCache.hasItem(uri)) {
								CacheItem cache = audioCache.getItem(uri);
								if (cache.cached) {
									if (activity.isCachedFileAvailable(cache.fileName)) {
										continue;
									}
									audioCache.setItemFlag(uri, false);
								}
								else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cache.fileName)) {
										audioCache.setItemFlag(uri, true);
									}
									else {
										audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// Returned as Boolean for onPostExecute, which runs on the main thread.
			return Boolean.valueOf(needsUpdate);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
    // Name of the analytics event
    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }
    
    //
    // Playlist expanding, loading and saving
    //
    
	// The shuffle mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set
	private Playlist.ShuffleMode getPlaylistMode() {
		// Reads PLAYLIST_MODE from the audio preferences, defaulting to the SEQUENTIAL name;
		// valueOf throws on a stored name that is not a ShuffleMode.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	private void savePlaylistState() {
        // Store the position of the top item in the playlist
        if (layoutManager != null) {
        	// Saves the first fully visible row, or 0 when none is fully visible, under
        	// "listIndex" in the activity's private preferences; commit writes synchronously.
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	index = (index != -1) ? index : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					// If there is a playlist, store its state
					if (playlist != null) { 
						// With a playlist, its player state name and current index are stored too.
						prefsEditor.putString("playerState", playlist.playerState.name()); 
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
        }
	}
	private void expandPlaylist() {
		// The template playlist must be stored as the manager's current one before the intent
		// starts, because the manager expands that object. The intent carries the four resource
		// array ids, the JSON file name and a request to save after expanding. The spinner runs
		// until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75603_PlaylistManager.class);
		
		// Use default options
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75603/radio_playlist_401260_432666_75603";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		
		// Store the playlist as current, so it can be expanded by the playlist manager
		Radio75603_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75603_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75603_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75603_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75603_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75603_playlist.json"); // save playlist here
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}
	
	// Loads the saved playlist if it is not older than maxAgeMillis
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.action.LOAD", null, this, Radio75603_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", 
				"Radio75603_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Makes the service use the new playlist, keeping its current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that does not match the activity's current one, the
		// new list is adopted only if it isSameAs the service's, and the current index is carried
		// over. The service's index is kept if it still points at the playing item; otherwise the
		// item is looked up by identity, then by URI. Example: the service plays X at index 3, and
		// X sits at index 5 in the new list, so index 5 becomes current. An index not found (-1)
		// is not set.
		if (audioService != null && newPlaylist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.ensureInitialized();
				if (!playbackPlaylist.matches(playlist)) {
					if (!playbackPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newIndex = playbackPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						// Look up the playing item in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = newPlaylist.indexOf(audioItem);
							if (newIndex == -1) { newIndex = newPlaylist.indexOfUri(audioItem.uri); }
						}
						else { newIndex = -1; }
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
			    // Also store playing state
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field changes, so it compares the service against
				// the playlist that was showing; a service without a playlist also counts as
				// current.
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
	
				// Use playlist that was just loaded by the playlist manager
				Playlist currentPlaylist = Radio75603_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The default repeat and stored shuffle modes replace whatever the loaded file
					// held, before the playlist goes to the service.
					currentPlaylist.repeatMode = repeat;
					currentPlaylist.shuffleMode = shuffle;
					syncServicePlaylist(currentPlaylist);
					playlist = currentPlaylist;
					
					// Update the list
		    		refreshList();
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (isCurrent) {
	    	    		audioService.setPlaylist(playlist); 
						audioService.playerType = 3;
					}
	
					isSeekingEnabled();
					isProgressDisplayEnabled();
					updatePlaybackUi();
					// Restarts blinking when the service is paused on this playlist, since no new
					// Paused broadcast will come.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();
	
				// Use playlist that was just expanded by the playlist manager
				Playlist currentPlaylist = Radio75603_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Same handling as PLAYLIST_LOADED, except that the manager already saved the
					// list after expanding (SAVE_AFTER_EXPANDING), so no save is issued here.
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					
					// Update the list
		    		refreshList();
					if (isCurrent) {
	    	    		audioService.setPlaylist(playlist); 
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				; // nothing to do
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status string that is not a PlaylistStatus. Only an
					// expansion error needs UI work here.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
			
					case ERROR_EXPANDING:
						// Reset refresh icon
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}				
			}
		}
	}
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75603.PlaylistManager.action.SAVE", null, this, Radio75603_PlaylistManager.class);

		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", 
				"Radio75603_playlist.json"); 
		// The manager saves whichever playlist is set as its current one, so this must happen
		// before startService.
		Radio75603_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	//
	// Playlist management
	//

	private void refreshList() {
    	// If the playlist view has not been initialized, do nothing
    	if (recyclerView == null) { return; }

    	// Create new adapter if one does not exist
		if (recyclerView.getAdapter() == null) {
	    	// The adapter is created once; later calls only swap its playlist, which keeps the
	    	// existing row views.
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75603));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}	
		}
		
		// Restore scroll position of playlist
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaylistState, or to the top if none was saved.
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) { layoutManager.scrollToPosition(firstVisibleItemIndex); }
		}
		
		// Autoplay, if requested
		if (playlist != null && audioService != null) {
			// Autoplay only runs when the service is stopped, or paused on another playlist; in
			// any other case the request is dropped. Example: the service is playing another
			// playlist, so AutoPlayTrack is cleared without playing.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1; // don't auto play again
			}
			else {
				// With no explicit track, track 0 plays only when autoPlayPending is set, under
				// the same stopped or paused test.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	//
	// Ringtone management
	//
	
	private String buildListeningText(AudioItem t) {
		// Joins the present parts into parentheses after the title, then appends a shareable URI.
		// Example: title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)".
		// An item without a title shares its URI instead. Either way the result is wrapped in
		// listening_to, and a null item gives listening_to of "".
		String s = ""; // message to share
		if (t != null) {
			String title = t.title;
			if (title != null && title.length() > 0) {
				String album = t.album;
				String artist = t.artist;
				String year = t.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Add optional album, artist, and year to the title
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) { title += ", " + artist; }
						if (hasYear) { title += ", " + year; }
					}
					else { // no album
						if (hasArtist) {
							title += artist;
							if (hasYear) { title += ", " + year; }
						}
						else { // no album or artist
							if (hasYear) { title += year; }
						}
					}
					title += ")";
				}
				if (t.hasShareableUri()) { title += " " + t.uri; } // append URI
				s = title;
			}
			else {
				// Use the URI
				String name = t.uri;
				if (name != null && name.length() > 0) { s = t.uri; }
			}
		}
		String listeningText = getString(R.string.listening_to, s);
		return listeningText;
	}
	private void setAsSound(int position, int type) {
		// Check that external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream can't be used as a sound
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
				    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;						
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Device has no phone, so ringtone is disabled
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
			}
			else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		}
		else { // no external storage
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
	    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	private String getSoundTypeLabel(int type) {
		// Accepts only the three RingtoneManager types used in this class; any other value throws
		// IllegalArgumentException.
		int labelId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no telephony manager to ask, or when the phone type is anything other
		// than PHONE_TYPE_NONE.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	// Receiver for notifications from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	// Receiver for notifications about cache status
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			isCachingEnabled();
		}
	}
	
	//
	// Preferences
	//
	
	private SharedPreferences getAudioPreferences() { 
		// A private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity's own preferences that hold the list position.
		return this.getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE); 
	}
	
	//
	// Repeat and shuffle modes
	//
	
	// Sets the AudioService's and current playlist's shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// The new mode goes to this playlist and the service's playlist, and is committed to
		// preferences, so getPlaylistMode returns it from then on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		// Store the new mode
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	// Sets the AudioService's and current playlist's repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// The repeat mode goes through the service's setter, onto this playlist and into
		// REPEAT_MODE; an empty or null message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Store the new mode
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	//
	// Utility methods
	//

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by `which`. Back or an
		// outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message)
	    	.setPositiveButton(android.R.string.ok, clickListener) // OK
	    	.setNegativeButton(android.R.string.cancel, clickListener) // Cancel
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show();
	}
    
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// Created on first use with empty text, then reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void requestWriteSettingsPermission(int type, int position) { 
		// Save code and position of ringtone until permission is granted
		pendingRequestCode = type;
		pendingRequestArg = position;

		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult matches. Cancel or dismissing clears the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // OK
					Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					newIntent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
					startActivityForResult(newIntent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE: // Cancel
				default:
					// Clear pending request
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() { // Cancel
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear pending request
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions (no row) are ignored.
		if (position < 0) { return; }
		
		playTrackAt(position);
    	getAnalyticsEventName();
	    getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids encode the row, which onContextItemSelected
		// decodes. Example: Share on row 7 adds group 4, id 7.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			// Title
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else { // no track at selected position
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Notification
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Alarm
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); 
			}

			// Share
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item's position in the playlist
        final int position = item.getItemId();
        // An id of -1 means the row no longer exists, so the superclass gets the item.
        if (position == -1) { // item no longer exists, so cancel the operation
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // Stores the item and shows the wait dialog; its onPrepareDialog starts the fetch, and
        // showTrackInfo later replaces it with the result dialog.
        if (groupId == 6) { // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(TRACK_INFO_WAIT);	
				}
			}
			return true;
        }
        
        boolean processed = false; // true if analytics should be logged
        switch (groupId) {
		// Each sound type first needs write-settings permission. Without it, the choice is parked
		// and the system screen is opened; with it, requestRingtoneSet goes on to the storage
		// step.
		case 1: // ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSet(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
			
		case 2: // notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSet(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
			
		case 3: // alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtoneSet(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
			
		case 4: // share
			if (shareAllowed) {
				// Shares the row through ACTION_SEND as plain text; a missing playlist or item
				// gives a toast instead.
				Intent sendIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else {
					AudioItem t = playlist.getItem(position);
					if (t != null) {
						String listeningToText = buildListeningText(t);
						
						// Use app name if there is no text
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					}
					else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
			
		// Builds an AudioService play intent for this row, with type 3, playlist id, manager
		// prefix, title and a pending playlist-load intent, all wrapped in a PendingIntent that
		// the cache service fires after downloading. Each PendingIntent gets a new request code
		// from RequestCodes.next, so the system does not merge it with an earlier one.
		case 11: // download and play
			if (playlist != null) {
	    		AudioItem t = playlist.getItem(position);
	    		if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
	    			int requestCode = RequestCodes.next();
	    			Playlist currentPlaylist = playlist;
	    			String title = t.title;
	    			Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
	    			playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
	    			playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
	    			if (currentPlaylist != null) {
	    				playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
	    			}
	    			playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75603_PlaylistManager.getActionPrefix());
	    			if (title != null && !title.isEmpty()) {
	    				playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
	    			}
	    			Intent loadIntent = Radio75603_PlaylistManager.createLoadIntent(this, "Radio75603_playlist.json");
	    			playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
	    					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	    			PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	    			if (playPendingIntent == null) {
	    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    				break;
	    			}
	    			// If the cache service is bound, it is called directly; otherwise the same
	    			// request goes as a DOWNLOAD intent with the play PendingIntent as extra.
	    			if (audioCacheService != null)  {
	    				audioCacheService.startDownload(t.uri, false, true, playPendingIntent);
	    			}
	    			else {
	    				Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", t.uri);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", playPendingIntent);
	    				startService(serviceIntent);
	    			}
	    			processed = true;
	    		}
	    	}
			break;
			
		case 12: // download
			if (playlist != null) {
	    		AudioItem t = playlist.getItem(position);
	    		if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
	    			 // Plain download, with no autoplay, directly or as a DOWNLOAD intent.
	    			 if (audioCacheService != null)  {
	    				 audioCacheService.download(t.uri);
	    			 }
	    			 else {
	    				Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", t.uri);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
	    				startService(serviceIntent); // queue download
	    			 }
	    		}
	    	}
			break;
			
		case 13: // cancel download
			// Cancelling needs the bound cache service; with none bound it does nothing.
			if (playlist != null && audioCacheService != null) {
	    		AudioItem t = playlist.getItem(position);
	    		if (t != null) { 
	    			audioCacheService.cancelDownload(t.uri);
	    		}
	    	}
			break;
			
		case 14:
		case 15: // play
	    	// Both play ids start the row and count for analytics.
	    	playTrackAt(position);
			processed = true;
			break;
			
		case 16: // pause
			// Pause and stop act only on the row that is current in the playlist the service is
			// playing; other rows do nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    			audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			
		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    			audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		case 18: // restart from the beginning
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// On the current track, the service position and the cached progress are reset.
				// Any other row resets only the cached progress, and only if the cache service is
				// bound. The list redraws only when something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { // it's the current track
	    			audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) { audioCacheService.setItemProgress(playlist.getItemUri(position), 0); }
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				
				// Reset view progress display
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
			break;
			
		case 19: // remove from cache
			if (playlist != null) {
	    		AudioItem t = playlist.getItem(position);
	    		if (t != null) { 
	    			 // Deletes directly if bound, otherwise through a DELETE intent to the cache
	    			 // service.
	    			 if (audioCacheService != null) {
	    				 audioCacheService.deleteItem(t.uri);
	    			 }
	    			 else {
	    				Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    				serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", t.uri);
	    				startService(serviceIntent);
	    			 }
	    		 }
	    	}
			break;
			
        default:
        	return super.onContextItemSelected(item);
        }

    	// Only the download-and-play and play actions set processed.
    	if (processed) {
        	getAnalyticsEventName();
	        getActivityTitleForAnalytics();
    	}
    	return true;
    } 
	
	//
	// Dialogs
	//

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The result dialog is built once per id and reused by later showDialog calls, so its
    	// views are filled in onPrepareDialog each time. OK and cancel both reset
    	// showingTrackInfo.
    	switch (id) {
    	case TRACK_INFO:
    		trackInfoView = LayoutInflater.from(this)
		    		.inflate(R.layout.audio_track_info, null);
    		return new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    		        public void onClick(DialogInterface dialog, int whichButton) {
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
		case TRACK_INFO_WAIT: {
		    // Cancelling the wait dialog cancels a running fetch, clears its item and removes the
		    // dialog, so a fresh one is built the next time.
		    ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(TRACK_INFO_WAIT);
					}
				}
			});
	        return waitDialog;
		}
		default:
	        return super.onCreateDialog(id);
    	}
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        // Fills the views only while showingTrackInfo is true. Each section's heading, divider and
        // text are shown together for non-empty text and hidden together otherwise.
        if (id == TRACK_INFO) {
        	if (showingTrackInfo && trackInfoView != null) {
        		// Title
        		TextView titleView = (TextView)(trackInfoView.findViewById(R.id.title_text));
        		if (titleView != null) {
        		    // An empty or null title shows the "no title" string instead.
        		    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        		}
        		
        		// Artist 
        		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistTextView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
        			if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
        			if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
        		}
        		else {
        			if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
        			if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
        			if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
        		}
        		
        		// Album
        		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        		View albumLineView = trackInfoView.findViewById(R.id.album_line);
        		TextView albumTextView = (TextView)(trackInfoView.findViewById(R.id.album_text));
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
        			if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
        			if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
        		}
        		else {
        			if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
        			if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
        			if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
        		}
        		
        		// Year
        		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        		View yearLineView = trackInfoView.findViewById(R.id.year_line);
        		TextView yearTextView = (TextView)(trackInfoView.findViewById(R.id.year_text));
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
        			if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
        			if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
        		}
        		else {
        			if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
        			if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
        			if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
        		}
        		
        		// Shoutcast info
        		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastTextView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
        			if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
        			if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
        		}
        		else {
        			if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
        			if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
        			if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
        		}
        		
        		// Description
        		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionTextView = (TextView)(trackInfoView.findViewById(R.id.description_text));
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
        			if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
        			if (descriptionTextView != null) {
        				descriptionTextView.setText(trackInfoDescription);
        				descriptionTextView.setVisibility(View.VISIBLE);
            			
            	    	// Restore the scroll position
            			final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
            			if (scrollView != null) {
            			    // Posted so the scroll runs after the dialog's layout pass; scrolling
            			    // earlier would be clamped to a view with no height yet.
            			    scrollView.post(new Runnable() { 
            			    	@Override
            			        public void run() { 
            			            scrollView.scrollTo(0, trackInfoScrollY);
            			        } 
            			    });
            			}
        			}
        		}
        		else {
        			if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
        			if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
        			if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
        		}
        	}
        }
        else if (id == TRACK_INFO_WAIT) {
        	// Picks the fetcher. A live stream uses StreamInfoTask, unless its URI is the last
        	// failed one, which shows an empty result at once. An asset uses AssetInfoTask on its
        	// file descriptor. Anything else uses RemoteTrackInfoTask. Each stores the task so
        	// cancelling the dialog can stop it.
        	AudioItem item = trackInfoItem;
        	if (item != null) {
    	    	// Check if item is streaming
    	    	if (item.type.isLiveStream()) {
    	    		if (isNewBadHtml(item.uri)) { // don't read info from the last bad page again
        	        	trackInfoItem = item;
        	        	Radio75603TrackInfoResultListener listener = new Radio75603TrackInfoResultListener(this, item);
        	        	StreamInfoTask asyncTask = new StreamInfoTask(listener);
        	        	trackInfoTask = asyncTask;
    	    			asyncTask.execute(new String[]{item.uri});
    	    			return;
    	    		}
    	    		showTrackInfo(item, LoadResult.empty());
    	    		return;
    	    	}
    	    	
	        	trackInfoItem = item;
	        	Radio75603ShowTrackInfoCallback listener = new Radio75603ShowTrackInfoCallback(this, item);
    	    	if (item.isAsset()) {
    	    		// Read the track info from the asset file
    	        	AssetInfoTask asyncTask = new AssetInfoTask(listener);
        	        trackInfoTask = asyncTask;

	    			try {
	    				String name = item.uri;
	    				String folder = playlist != null ? playlist.folder : null;
	    				// The asset path joins the playlist folder and the URI. Example: folder
	    				// "radio" and name "a.mp3" give "radio/a.mp3"; a null or empty folder uses
	    				// the name alone.
	    				String path = (folder != null && !"".equals(folder)) ? (folder + "/" + name) : name;
						asyncTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						
				    	// When the asset cannot be opened, the pending state is cleared and a
				    	// blank track-info dialog is posted instead.
				    	trackInfoTask = null;
				    	trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio75603ShowBlankTrackInfoRunnable(this, item));
						}
						return;
					}
    	    	}
    	    	
    	    	RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask(listener);
    	    	trackInfoTask = asyncTask;
    	    	asyncTask.execute(new String[]{item.uri});
    	    	return;
        	}
        	
        	// Track became null, e.g. between screen rotations
            if (handler != null) {
            	// The item can be gone, for example after a rotation, so an error runnable is
            	// posted instead of a fetch.
            	handler.post(new Radio75603TrackInfoErrorRunnable(this));
            }
        }
    } 
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23; earlier versions are treated as always
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

}
