/*
 * Runs a radio station screen: a RecyclerView lists the stations, AudioService plays them,
 * AudioCacheService tracks cache state, and Radio75572_PlaylistManager loads, expands and saves
 * the playlist through intents and local broadcasts. onCreate either asks the manager to load the
 * saved playlist or builds one straight from resource arrays. The PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts then replace `playlist`, match it with whatever the service is
 * playing, and rebind the adapter. onStart binds both services and registers three receivers;
 * onStop saves, cancels the cache sync, unbinds and unregisters, so service and broadcast
 * callbacks reach the UI only between those two calls. Taps, menu items and context-menu choices
 * become intents to AudioService, cache downloads, ringtone requests behind permission checks, or
 * a track-info dialog filled by background tasks.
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
import android.content.res.Resources;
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

import com.zaldedex.Classic.Country.Music.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both PlaylistAdapter callbacks. A row
 * tap arrives in onItemClick and a long press in onCreateContextMenu(ContextMenu, int).
 */
public class Radio75572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. Each entry is added with one of these as its group and the row
	 * position as its item id, so onContextItemSelected gets the action from getGroupId and the
	 * row from getItemId.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it before
	 * resuming a pending sound request.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * These codes also record which sound type is pending. requestSetSound stores one in
	 * pendingPermissionCode and passes it to requestPermissions. Both the granted branch and
	 * onRequestPermissionsResult switch on it to choose alarm, notification or ringtone.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE_RINGTONE_FOR_CONTEXT = 1;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_FOR_CONTEXT = 2;
	private static final int REQ_WRITE_EXTERNAL_STORAGE_ALARM_FOR_CONTEXT = 3;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 * GETTING_TRACK_INFO_DIALOG shows a spinner while a task fetches info, and TRACK_INFO_DIALOG
	 * shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Playlist shown by the adapter and given to the service. Broadcasts replace the whole object,
	 * and onServiceConnected swaps it for the service's own instance when isSameAs reports the
	 * same station.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onServiceConnected from the binder's serviceReference and cleared only in onDestroy.
	 * It can therefore still be non-null after onStop unbinds or after onServiceDisconnected.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection;
	private boolean retaining;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Bound cache service, set on connect and cleared in onStop. Any use must tolerate null
	 * because context actions fall back to DOWNLOAD/DELETE intents without it.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	/**
	 * Holds bindService's return value from onStart, so it is true as soon as binding is accepted,
	 * before the connection callback runs.
	 */
	private boolean cacheBound;
	private CacheListener cacheListener;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Contents of the track-info dialog. setTrackInfo fills them, onSaveInstanceState and onCreate
	 * carry them across recreation, and onPrepareDialog copies them into trackInfoView.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackDescription;
	String trackShoutcast;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is read from the live view when
	 * state is saved and reapplied in onPrepareDialog, so a rotation keeps the reader's place; it
	 * is set to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Makes the elapsed-time text blink while this playlist is paused; the blinkOn field stores
	 * its phase.
	 */
	private Blinker progressBlinker;
	/**
	 * True when the playlist comes from the manager (load, expand, save) rather than straight from
	 * resources. This decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved so the
	 * title survives recreation, and it is compared with no_track to decide when a stopped player
	 * clears the title.
	 */
	private String statusText;
	/**
	 * Refresh menu item whose action view is expanded while the playlist expands. It is null until
	 * onCreateOptionsMenu runs, and also when refreshNeeded is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction request made before the menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	private int toolbarColor;
	/**
	 * True while the track-info dialog is open; the OK button and cancel clear it. It is saved so
	 * that onCreate knows not to treat the restart as a plain launch.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task fetching info for pendingItem. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared when results are shown.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo, so a rotation during the
	 * fetch restarts it through onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * Stream URL compared by isNewHtml. When a live item's uri equals it, onPrepareDialog skips
	 * the stream-info fetch and shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor.
	 */
	int accentColor = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * -1 in both fields means no sound request is pending. They are set before any permission UI
	 * and reset on every ending path: decline, cancel, grant result and immediate success.
	 */
	private int pendingPermissionCode = -1;
	private int pendingIndex = -1;
	/**
	 * Created with the activity on the main thread, so Runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * onServiceConnected or by updateTrackList, whichever can start playback first, and then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	
	private static boolean enabledByDefault = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Records the title in statusText even when the view is absent. The view is looked up on
	 * demand because onStop and playTrack reset trackTitleView to null.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
    /**
     * Lower-cases the literal and appends the suffix, giving radio_event.
     */
    private static String getEventName() {
    	String eventName = "Radio".toLowerCase() + "_event";
    	return eventName;
    }	
    
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity-private getPreferences file that savePosition and updateTrackList use for
	 * listIndex.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Writes the scroll position, the player state name and the current track index to the
	 * activity's own preferences; updateTrackList scrolls back to listIndex. Nothing is written
	 * before layoutManager exists. commit writes synchronously.
	 */
	private void savePosition() {
    	
		if (layoutManager != null) {
			// find the current index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No completely visible row (an empty list, or a row taller than the viewport) reports
			// -1, which is stored as 0 so scrollToPosition later gets a valid index.
			if (listIndex == -1) {
				listIndex = 0;
			}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", listIndex);
	    			if (playlist != null) {
	    				editor.putString("playerState", playlist.playerState.name());
	    				editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
	    			editor.commit();
	    		}
	    	}
		}
	}
	
    /**
     * Both service connections and the blinker are built at construction, so they exist before
     * onStart first binds with them.
     */
    public Radio75572() {
    	playerConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// On connect, the UI catches up first; then, if this playlist is paused in the
				// service, the elapsed time starts blinking.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				audioBound = true;
				updateNowPlaying();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
				// set the playlist, unless we already have one
				if (playlist != null && audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					if (existingPlaylist == null || existingPlaylist.size() == 0) {
						// we don't have one -- just set it in the service
						audioService.setPlaylist(playlist);
						// Every hand-off in this class sets playerType to 3 and sends the same
						// value in PLAYER_TYPE extras.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						// we already have one in our service -- look for further changes
						if (playlist.isSameAs(existingPlaylist)) {
							playlist = existingPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(existingPlaylist);
							}
						}
					}
					// A requested track wins over autoPlayFirst. Both are cleared after use so a
					// later reconnect does not restart playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference.
				audioBound = false;
			}
    		
    	};

		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// Selects the shared cache file before merging this screen's own cache file into
				// it, and only after that starts the sync that reads cache entries.
				cacheService.selectCacheFile("audio_cache.dat");
				cacheService.mergeCacheFile("Radio75572_cache.dat");
				// Brings the list's cache states in line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				// activity must be set before execute because onPreExecute reads playlist,
				// cacheService and audioService from it.
				cacheSyncTask.activity = Radio75572.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheListener = null;
			}
			
		};
		
		progressBlinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					// Each tick flips blinkOn, so the time text alternates between visible and
					// invisible on the Blinker's schedule.
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
    }
    
	/**
	 * Saves the pending code and row, then explains why the settings screen opens.
	 * onActivityResult resumes through requestSetSound if permission is granted there; a negative
	 * answer or cancel drops the request.
	 */
	private void requestWriteSettings(int requestCode, int index) {
        // create a dialog with the reason and go to the settings page (we can't
        // treat this as a normal runtime permission -- the UI is not the same)
        pendingPermissionCode = requestCode;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens this app's own entry in the write-settings screen.
					intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
					startActivityForResult(intent, REQ_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingIndex = -1;
					break;
				}
			}

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingIndex = -1;
			}

        };
        showPermissionDialog(
        		getString(R.string.write_settings_permission_request),
        		clickListener,
        		cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; a
	 * back press or outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}
	
	/**
	 * Before API 23 there is no user-granted write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Stores the code and row first because every later step (rationale dialog, permission
	 * callback) reads them back. If storage permission is missing, it shows a rationale when the
	 * system asks for one and otherwise requests permission directly; the answer arrives in
	 * onRequestPermissionsResult. If permission is held, the code is mapped to a RingtoneManager
	 * type and setSound runs now.
	 */
	private void requestSetSound(int requestCode, int id) {
		
		pendingPermissionCode = requestCode;
		pendingIndex = id;

        // ask permission first
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingPermissionCode at tap time, which still holds
							// requestCode unless another request replaced it while the dialog was
							// open.
							ActivityCompat.requestPermissions(
									Radio75572.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingIndex = -1;
					}

				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request),
						clickListener,
						cancelListener);

            } else {
                // Request a permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we have permission -- just go ahead
            switch (requestCode) {
			case REQ_WRITE_EXTERNAL_STORAGE_ALARM_FOR_CONTEXT:
				setSound(id, RingtoneManager.TYPE_ALARM);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_FOR_CONTEXT:
				setSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE_FOR_CONTEXT:
				setSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
            }
            // The granted path finishes synchronously, so the pending pair is cleared here.
            pendingPermissionCode = -1;
            pendingIndex = -1;
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, requestSetSound continues, and it may ask for storage permission next.
		// Otherwise the pending pair is dropped.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingIndex != -1) {
					requestSetSound(pendingPermissionCode, pendingIndex);
				}		
			} else {
				pendingPermissionCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		
		// The order that setPlaylistOrder keeps under PLAYLIST_MODE, sequential until one is set.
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
	
	/**
	 * False when either side is missing. Otherwise "this playlist" means isSameAs with the
	 * service's playlist, not the same Java object.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
			}
		}
		return isPlayingThisPlaylist;
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAge as an extra. onCreate passes
	 * one day (86,400,000 ms), or 0 when restoring a track-info dialog, and onRestart passes one
	 * day. PlaylistManagerReceiver handles the broadcasts that come back.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.LOAD", null, this, Radio75572_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75572_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none. This hides the ringtone entry and refuses ringtones on devices without a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Initial colours, kept when applyToolbarTheme finds no toolbar theme and gets no explicit
	 * colour.
	 */
	private int toolbarColorOverride = -536870913;
	private int themedColor = -536870913;

	/**
	 * -1 means no explicit colour: take the text colour of the toolbar_theme attribute when the
	 * theme declares one. Any other value is used as given. The play, pause and stop icons and the
	 * two text views are then tinted with it; themedColor is the theme-normalised variant.
	 */
	private void applyToolbarTheme(int buttonColorOverride) {
		
		if (buttonColorOverride == -1) {
			// check if there is a dark/light theme
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			toolbarColorOverride = buttonColorOverride;
		}
		themedColor = toolbarColorOverride;

		// check if we are using dark theme
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			// normalize the themed color
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), toolbarColorOverride);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColorOverride);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColorOverride);
		}
		v = (ImageView) findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The background is recoloured only for a real colour. The text colour is passed on even when
	 * it is -1, so applyToolbarTheme falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int buttonColorOverride, int textColor) {
		
		// apply to the main control button area
		if (buttonColorOverride != -1) {
			toolbarColor = buttonColorOverride;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTheme(textColor);
	}

	
	// show the current time
	private void setTimeText(String timeText) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Does nothing until the service is bound and playing this playlist. A position of -1 shows
	 * 0:00. When the service is playing, it (re)starts the one-second progress loop, and it sets
	 * the play/pause buttons either way.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			
			if (audioService.hasTrack()) {
				// check the track title
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// show time
				int position = audioService.getPosition();
				String text = null;
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				setTimeText(text);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Starts the one-second progress loop, replacing one already queued.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause shows only while this playlist is playing and play shows in every other case, so
	 * exactly one of the two is visible; stop is not changed.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		
		// hide buttons that do not apply
		boolean showCurrentTrackButtons = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showCurrentTrackButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showCurrentTrackButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). With an
	 * album, it gives Song (Album, Band, 1999). A shareable uri is appended after a space. An item
	 * without a title falls back to its uri, and a null item gives an empty description. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// get album, artist, year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean bHasAlbum = album != null && album.length() > 0;
				boolean bHasArtist = artist != null && artist.length() > 0;
				boolean bHasYear = year != null && year.length() > 0;
				
				if (bHasAlbum || bHasArtist || bHasYear) {
					trackDescription = item.title + " (";
					if (bHasAlbum) {
						trackDescription += album;
						if (bHasArtist) {
							trackDescription += ", " + artist;
						}
						if (bHasYear) {
							trackDescription += ", " + year;
						}
					} else if (bHasArtist) {
						trackDescription += artist;
						if (bHasYear) {
							trackDescription += ", " + year;
						}
					} else if (bHasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					// just simple title
					trackDescription = item.title;
				}
				boolean bHasSubtitle = item.hasShareableUri();
				if (bHasSubtitle) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0){
				trackDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	
	// periodically update the seek bar and time text while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}		
	};
	
	/**
	 * True only for a non-null url that differs from the last recorded bad stream URL; null gives
	 * false.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * An entry counts as cached only when the service is bound, the name is non-empty and the file
	 * at the service's item path exists.
	 */
	private boolean isCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * Clears the task and pending item first, so a state save after this point no longer restarts
	 * the fetch. The dialog work is posted to the UI thread in this order: drop the spinner, fill
	 * the fields, reset the scroll, flag the dialog as showing, show it. onPrepareDialog then
	 * copies the fields into the view.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	// shows the track info dialog for the given item
	static void showTrackInfo(Radio75572 radio, AudioItem item, LoadResult info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * These helpers let the callback classes clear this activity's package-private state. The
	 * returned values are constants that mirror the cleared field.
	 */
	static int resetTrackInfoScroll(Radio75572 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75572 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75572 radio) {
		radio.infoTask = null;
		return null;
	}
	
	/**
	 * Live stream info is used only when it is present and is not the shared empty result.
	 * Example: title Station with stream title Artist - Song gives Station, two line separators,
	 * then Artist - Song. The stats block has five lines: online/offline, current and unique
	 * listeners, peak, max, bitrate. Artist, album and year are emptied here, so onPrepareDialog
	 * hides those sections.
	 */
	private void setTrackInfo(AudioItem item, LoadResult info) {
		String shoutcast;
		if (info != null && info != LoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	// sync the given playlist with what the AudioService is doing
	private void syncPlaylist(Playlist newPlaylist) {
		// If the service has no playlist, it simply receives the new one. If the service's
		// playlist still matches ours, only the player state is copied. If it is a different
		// station, the method returns and leaves the service as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureInitialized();
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// try to match the current item with the new playlist
					int index = existingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so the new list's rows reflect what is actually
				// happening before it replaces the old list in the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
    @Override
	public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
		// load ad into layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Radio75572_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.activity_000_classes);
		return array;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * If the menu is not built yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Also clears progressPending, so a menu rebuilt later does not show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	
	/**
	 * Brings each row's cache entry in line with the files on disk and the player's real state.
	 * References are copied on the UI thread in onPreExecute, and the loop in doInBackground runs
	 * on those copies. The Boolean result says whether anything changed, and onPostExecute redraws
	 * the list only then. onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio75572 activity;
		Playlist playlist;
		AudioCacheService cacheService;
		AudioService audioService;
		
		@Override
		protected void onPreExecute() {
			playlist = activity.playlist;
			cacheService = activity.cacheService;
			audioService = activity.audioService;
		}
		
		/**
		 * Uses the cacheService copied in onPreExecute, so it works even if onStop clears the
		 * activity's field meanwhile.
		 */
		private boolean isCachedFile(String fileName) {
			return fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			
			boolean bChanged = false;
			
			if (playlist != null && cacheService != null) {
				
				// Queued downloads start only when NetworkState allows downloading.
				boolean isWifiConnected = NetworkState.isDownloadAllowed();
				
				if (audioService != null) {
					
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, an empty item is used for comparison
					// instead of the service's current item.
					AudioItem playingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					// ensure cache state matches download state
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						// The flag follows the file. A cached entry whose file is gone loses its
						// flag; a DOWNLOADED entry gains the flag if its file exists and drops to
						// NONE if it does not.
						if (cacheService.hasItem(fileName)) {
							// get cache item
							CacheItem cacheItem = cacheService.getItem(fileName);
							if (cacheItem.cached) {
								// The entry stays cached only while its file exists.
								// check if it is cached
								boolean isCachedFile = isCachedFile(cacheItem.fileName);
								if (!isCachedFile) {
									// remove cache entry
									cacheService.setItemFlag(fileName, false);
									bChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCachedFile = isCachedFile(cacheItem.fileName);
								if (isCachedFile) {
									cacheService.setItemFlag(fileName, true);
								} else {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
								bChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued, downloadable item that is not a live stream starts
							// downloading now, if downloads are allowed.
							if (isWifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// start transfer now
									cacheService.download(item.uri);
								}
							}
							// check if stopped
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// if not playing -- shouldn't be
								if (!isPlayingThisPlaylist || !isPlayingItem) {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									bChanged = true;
								}
							}
						}
						// The playing row's status is set from the service even when the row had
						// no cache entry: STREAMING or PLAYING while playing, PAUSED while paused.
						// A stopped service leaves it unchanged.
						if (isPlayingThisPlaylist && isPlayingItem) {
							// check what is actually happening
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									// streaming
									cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
								} else {
									// playing
									cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
								}
								bChanged = true;
							} else if (audioService.isPaused()) {
								// paused
								cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								bChanged = true;
							}
						}
					}
					
				} else {
					
					// ensure cache state matches download state
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						if (cacheService.hasItem(fileName)) {
							// get cache item
							CacheItem cacheItem = cacheService.getItem(fileName);
							if (cacheItem.cached) {
								// check if it is cached
								boolean isCachedFile = isCachedFile(cacheItem.fileName);
								if (!isCachedFile) {
									// remove cache entry
									cacheService.setItemFlag(fileName, false);
									bChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCachedFile = isCachedFile(cacheItem.fileName);
								if (isCachedFile) {
									cacheService.setItemFlag(fileName, true);
								} else {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
								}
								bChanged = true;
							}
						}
					}	
				}
			}
			return new Boolean(bChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when a status changed and the task was not cancelled.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

	
    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the shown list,
     * a missing saved list triggers an expansion, and errors stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context,Intent intent) {
			
			// check action
			String action = intent.getAction();
			boolean currentAudioServicePlaylistIsPlaylist = false;
			// Whether the service holds our list, or no list, must be decided before `playlist` is
			// reassigned, because the test compares against the old list.
			if ("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// get the loaded playlist
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					currentAudioServicePlaylistIsPlaylist = true;
				}
				
				// Repeat is forced OFF and shuffle is taken from preferences, so a loaded file
				// does not bring back its own modes.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist tmpPlaylist = Radio75572_PlaylistManager.getLoadedPlaylist();
				if (tmpPlaylist != null) {
					tmpPlaylist.repeatMode = repeatMode;
					tmpPlaylist.shuffleMode = shuffleMode;
					// sync playlist with what the AudioService is doing
					syncPlaylist(tmpPlaylist);
					playlist = tmpPlaylist;
					updateTrackList();
					savePlaylist();
					// set the playlist to the player
					if (currentAudioServicePlaylistIsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
				
			} else if ("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// it was never loaded
				refreshPlaylist();

			} else if ("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// get the stored playlist
				// set it to table view and player
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					currentAudioServicePlaylistIsPlaylist = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist tmpPlaylist = Radio75572_PlaylistManager.getLoadedPlaylist();
				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// sync playlist with what the AudioService is doing
					syncPlaylist(playlist);
					updateTrackList();
					// set the playlist to the player
					if (currentAudioServicePlaylistIsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
				
			} else if ("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.ERROR".equals(action)) {
				// error
				String statusString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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
    
	// update the Activity when we send a message to the player
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
    			// get the state from the message
    			String playbackStateString = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
    			intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
    			// The STATE extra must be a PlaybackState name; a missing or unknown value makes
    			// valueOf throw.
    			PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);
    			switch (playbackState) {
    			// Blinking stops and the time view is made visible for every state except Paused,
    			// so time text hidden by a blink does not stay hidden.
    			case Preparing:
    				// just starting
    				if (audioService != null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				updatePlayButtons(true);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setTimeText("0:00");
    				break;
    			case Playing:
    				// it was just started
    				updateNowPlaying();
    				updatePlayButtons(true);
    				if (progressBlinker != null && currentTimeView != null) {
    					progressBlinker.stop();
    					currentTimeView.setVisibility(View.VISIBLE);
    				}
    				break;
    			case Paused:
    				updatePlayButtons(false);
    				if (progressBlinker != null) {
    					progressBlinker.start();
    				}
    				break;
    			case Stopped:
    				// The seek bar is looked up here on demand; onStop resets it to null.
    				if (seekBar == null) {
    					seekBar = (SeekBar) Radio75572.this.findViewById(R.id.seekbar);
    				}
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				setTimeText("0:00");
    				updatePlayButtons(false);
    				if (progressBlinker != null && currentTimeView != null) {
    					progressBlinker.stop();
    					currentTimeView.setVisibility(View.VISIBLE);
    				}
    				// Clears the title after a stop unless it already shows the no-track text.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle("");
    				}
    				break;
    			default:
    				break;
    			}
				// Every state change redraws the rows so their playing or paused markers follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {
    				// A missing SEEK_POSITION extra counts as 0 and shows 0:00.
    				int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setTimeText(TimeFormatter.format(seekPosition));
    			} else {
    				int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
    				setTimeText(TimeFormatter.format(seekPosition));
    			}
    		} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String nowPlaying = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
    			// Empty text becomes the no-track string. Non-empty text arriving while stopped is
    			// replaced by an empty title, unless the no-track text is already shown.
    			if (nowPlaying == null || nowPlaying.length() == 0) {
    				nowPlaying = getString(R.string.no_track);
    			} else {
    				// if stopped and it's not the default title, clear it
    				if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
    					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    						nowPlaying = "";
    					}
    				}
    			}
    			setTrackTitle(nowPlaying);
    		} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
    			String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
    			if (message != null) {
    				setTrackTitle(message);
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
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
    		}
    	}
	}
    
    
	/**
	 * Seeds the manager with a playlist built from the asset path and current modes, then asks it
	 * to expand the four resource arrays, save the result to the JSON file, and report back.
	 * Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75572_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75572/radio_playlist_401260_432666_75572";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio75572_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75572_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75572_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75572_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75572_track_types);
		
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75572_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * The manager reads the list from its static slot, so the slot is set before the SAVE intent
	 * starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.action.SAVE", null, this, Radio75572_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75572_playlist.json");
		Radio75572_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the material layout key.
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio75572_activity_title);
		
		// inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID as the inflated id, the inflated view keeps the id from the
			// radio_controls layout instead of taking the stub's id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		
		// restoringTrackInfo is true when the dialog was open or a fetch was pending; the load
		// then gets a maximum age of 0 instead of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key spelling LastBad7Html must match onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// If the manager is idle, an expandable list is loaded from file and a fixed list is built
		// from the resource arrays and shown at once. If the manager is busy, its result will
		// arrive by broadcast: a fresh start only works out the flags, and an expansion in
		// progress shows the refresh progress.
		if (!Radio75572_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75572_track_types, R.array.Radio75572_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// build the playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio75572/radio_playlist_401260_432666_75572";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio75572_track_files,
						R.array.Radio75572_track_titles,
						R.array.Radio75572_track_descriptions,
						R.array.Radio75572_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75572_track_types, R.array.Radio75572_track_files);
			}
			if (Radio75572_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks for the toolbar theme's text colour.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the fetch thread; callbacks after this find infoTask and
		// pendingItem cleared.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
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
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onItemClick(int pos) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The selection moves even when nothing can play. Playback starts only when the adapter has an
	 * item at the index and a service reference exists. trackTitleView is reset so
	 * updateNowPlaying reads the new title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// audioService can be set while audioBound is false, as after onServiceDisconnected.
			// In that case the play intent is also used to bind, and onServiceConnected refreshes
			// the UI later.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		
		switch (id) {
			case R.id.refresh:
				// force re-expand
				savePosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

				
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistOrder(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				
			// The share text is built in order of preference. First the service's now-playing text
			// (unless it is the no-track string) plus the current item's shareable uri. Otherwise
			// the selected track's description. If both give nothing, it says the user is
			// listening to the app.
			case R.id.share:
                // create the send intent 
                StringBuilder textBuilder = new StringBuilder();
                // if we are playing, get the current track description
                if (audioService != null && audioService.hasTrack()) {
                	String text = audioService.getNowPlayingText();
                	if (text != null && text.length() > 0) {
                		if (!text.equals(getString(R.string.no_track))) {
                			text = getString(R.string.listening_to, text);
                			textBuilder.append(text);
                		}
                	}
                	AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean bHaveSubtitle = currentItem.hasShareableUri();
                        if (bHaveSubtitle) {
                            if (textBuilder.length() > 0) {
                                textBuilder.append(" ");
                            }
                            textBuilder.append(currentItem.uri);
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                	// otherwise get the current track description from the currently selected track
                	AudioItem playlistItem = playlist.getCurrentItem();
                	String trackText = buildTrackDescription(playlistItem);
                	textBuilder.append(trackText);
                }
                String shareText = textBuilder.toString();
                if (shareText.length() == 0) {
                	shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		
		return result;
	}
	
	/**
	 * The mode is applied to the service and the local list and saved under REPEAT_MODE. The toast
	 * shows only for a non-empty message, so menu choices, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service may hold its own playlist instance, so both are updated, then the choice is
	 * persisted under PLAYLIST_MODE, where getPlaylistOrder and refreshPlaylist read it.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Toast toast = null;
	
	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing
	 * separate toasts.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		boolean result = true;
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// explicitly control whether to show the share button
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
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQ_WRITE_EXTERNAL_STORAGE_ALARM_FOR_CONTEXT:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// set the alarm
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_FOR_CONTEXT:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// set the notification
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE_FOR_CONTEXT:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // set the ringtone
                setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
		}
		pendingPermissionCode = -1;
		pendingIndex = -1;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!audioBound && !bindRequested) {
			// start and bind the audio service
			bindRequested = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// create and register the receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// create and register the receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75572.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio75572_PlaylistManager.isSavingOrExpanding(this)) {
				// save the expanded playlist
				savePlaylist();
			}
		}
		
		// The sync task holds this activity, so it is cancelled before the services it uses are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(playerConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// cacheService is cleared but audioService is not, so code after onStop still sees the
			// last player reference.
			cacheService = null;
		}

		// Receivers are unregistered here, so no broadcast updates the UI while stopped; onStart
		// registers fresh ones.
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
		
		// Cached views are reset so they are found again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int audioType) {
		int id;
		String name = null;
		switch (audioType) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		name = getString(id);
		return name;
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for ringtones a phone present. Each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type. An out-of-range
	 * index leaves item null and reports that the selection could not be read.
	 */
	private void setSound(int index, int audioType) {
		// check if we are mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	
			// get the playlist item
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && audioType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					
					// start the intent service to cache and set the sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", audioType);
		        	startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// check if it is one of ours
		int pos = item.getItemId();
		// The item id is the row position set by onCreateContextMenu; -1 marks an item that did
		// not come from it.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
			
		AudioItem audioItem;
		Intent intent = null;
		
		int groupId = item.getGroupId();
		// MENU_INFO (6) is handled before the switch. The group ids 11 to 19 below are not added
		// by onCreateContextMenu.
		if (groupId == MENU_INFO) {
			// Only stores the item and opens the spinner dialog; onPrepareDialog then picks and
			// starts the right fetch task.
			if (playlist != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		
		switch (groupId) {
		case MENU_RINGTONE:
			// call to set ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE_FOR_CONTEXT, pos);
				} else {
					requestWriteSettings(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE_FOR_CONTEXT, pos);
				}
				return true;
			}
			break;

		case MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_FOR_CONTEXT, pos);
				} else {
					requestWriteSettings(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION_FOR_CONTEXT, pos);
				}
				return true;
			}
			break;
			
		case MENU_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetSound(REQ_WRITE_EXTERNAL_STORAGE_ALARM_FOR_CONTEXT, pos);
				} else {
					requestWriteSettings(REQ_WRITE_EXTERNAL_STORAGE_ALARM_FOR_CONTEXT, pos);
				}
				return true;
			}
			break;
			
		case MENU_SHARE:
			if (shareEnabled) {
                // create the send intent 
    			if (playlist != null) {
    	        	audioItem = playlist.getItem(pos);
    	        	if (audioItem != null) {
    	        		String trackText = buildTrackDescription(audioItem);
    	                String shareText = trackText;
    	                if (shareText.length() == 0) {
    	                	shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
    	                }
    					intent = new Intent(Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    	            } else {
    	            	int id = R.string.error_could_not_get_selected_item;
    	            	Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    	            }
    			} else {
    				int id = R.string.error_no_playlist;
    				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    			}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
			
		case 11:
			// download into the cache, then play
			if (playlist != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next, so it
					// does not match an earlier one whose extras would be reused under flag 0.
					int requestCode = RequestCodes.next();
		    		Playlist currentPlaylist = this.playlist;
					String itemTitle = audioItem.title;
					
					Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					// set the prefix so the service can load the playlist if necessary
					playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75572_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", itemTitle);
					}
					// give the service a way to reload the playlist later
					Intent loadIntent = Radio75572_PlaylistManager.createLoadIntent(this, "Radio75572_playlist.json");
					playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent intentToAutoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (intentToAutoplay != null) {
						// enqueue download
						if (cacheService != null) {
							// With the cache service bound, the download is started directly with
							// the autoplay PendingIntent. Otherwise a DOWNLOAD intent carries the
							// uri, the autoplay flag and the same PendingIntent.
							cacheService.startDownload(audioItem.uri, false, true, intentToAutoplay);
						} else {
							intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", intentToAutoplay);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
			
		case 12:
			// download into the cache
			if (playlist != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
					// autoplay off starts the service.
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
						return true;
					}
					intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
			
		case 13:
			// expire the cached item
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
			
		case 14:
		case 15:
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// pause
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		case 17:
			// stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
			
		case 18:
			// purge the cached item
			if (audioService != null && playlist != null) {
				boolean purged = false;
				// The playing track is taken back to its start before its stored progress is
				// cleared.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(pos), 0);
					}
					purged = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getItemUri(pos), 0);
					purged = true;
				}
				// The list is redrawn only when progress was actually reset.
				if (purged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19:
			// delete the cached item
			if (playlist != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					// A bound cache service deletes directly; otherwise a DELETE intent with the
					// uri starts it.
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
						return true;
					}
					intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override public void onCreateContextMenu(ContextMenu menu, int pos) {
    	
    	if (playlist == null) {
    		return;
    	}
    	if (!playlist.isValidIndex(pos)) {
    		return;
    	}
    	
    	// get the item from the playlist
    	AudioItem item = playlist.getItem(pos);
    	
        if (item != null) {
        	String menuTitle = item.title;
            menu.setHeaderTitle(menuTitle);
            menu.add(MENU_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
        	int menuTitle = R.string.audio_context_menu_title;
        	menu.setHeaderTitle(menuTitle);
        }
        if (ringtoneEnabled) {
	        if (hasPhoneService()) {
	        	// set ringtone for phone
	        	menu.add(MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
	        }
        }
        if (notificationEnabled) {
        	menu.add(MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
        	menu.add(MENU_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
	        menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
      }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// save the current list position (index of first completely-visible item)
		savePosition();
		retaining = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Phase of the blinking time text; the Blinker runnable flips it on each tick.
	 */
	private boolean blinkOn = false;
	
	@Override
	protected void onRestart() {
		// Only an expandable list is refreshed. If the manager last expanded it, it is expanded
		// again; if it was last saved, it is reloaded with a one-day maximum age. Other statuses
		// change nothing.
		super.onRestart();
		
    	if (playlistExpandable) {
    		AdManager.refresh();
    		PlaylistStatus status = Radio75572_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			refreshPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
    	}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		// save scrollview position
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackTitle);
    	outState.putString("TrackInfoAlbum", trackAlbum);
    	outState.putString("TrackInfoArtist", trackArtist);
    	outState.putString("TrackInfoYear", trackYear);
    	outState.putString("TrackInfoShoutcast", trackShoutcast);
    	outState.putString("TrackInfoDescription", trackDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				// set title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackTitle != null && trackTitle.length() > 0 ?
							trackTitle :
								getString(R.string.track_has_no_title));
				}
				// set artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView staticTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist == null || trackArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (staticTextView != null) {
						staticTextView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (staticTextView != null) {
						staticTextView.setText(trackArtist);
						staticTextView.setVisibility(View.VISIBLE);
					}
				}
				// set album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				staticTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum == null || trackAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (staticTextView != null) {
						staticTextView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (staticTextView != null) {
						staticTextView.setText(trackAlbum);
						staticTextView.setVisibility(View.VISIBLE);
					}
				}
				// set year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				staticTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear == null || trackYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (staticTextView != null) {
						staticTextView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (staticTextView != null) {
						staticTextView.setText(trackYear);
						staticTextView.setVisibility(View.VISIBLE);
					}
				}
				// set Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				staticTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast == null || trackShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (staticTextView != null) {
						staticTextView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (staticTextView != null) {
						staticTextView.setText(trackShoutcast);
						staticTextView.setVisibility(View.VISIBLE);
					}
				}
				// set description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				staticTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription == null || trackDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (staticTextView != null) {
						staticTextView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (staticTextView != null) {
						staticTextView.setText(trackDescription);
						staticTextView.setVisibility(View.VISIBLE);
						// force scroll to our position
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
				}
			
			}
			break;
		
		case GETTING_TRACK_INFO_DIALOG:
			
			// Chooses the fetch by item type. A live stream fetches stream info unless its uri
			// equals lastBadHtml, which shows empty info at once. A bundled asset is read from its
			// file descriptor. Anything else is fetched by uri. Without a pending item, an error
			// Runnable is posted.
			final AudioItem item = pendingItem;
			if (item != null) {
				// check playlist item
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Radio75572TrackInfoResultListener infoTaskCallback = new Radio75572TrackInfoResultListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskCallback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					Radio75572ShowTrackInfoCallback infoTaskCallback = new Radio75572ShowTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskCallback);
						infoTask = assetInfoTask;
						// open the asset FileDescriptor
						try {
							String itemFileName = item.uri;
							String playlistFolderPrefix = (playlist != null) ? playlist.folder : null;
							// Example: folder music and uri a.mp3 open music/a.mp3; a null or
							// empty folder opens a.mp3.
							String cacheKey = playlistFolderPrefix != null && !"".equals(playlistFolderPrefix) ? playlistFolderPrefix + "/" + itemFileName : itemFileName;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(cacheKey)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Radio75572ShowBlankTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoTaskCallback);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {item.uri});
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Radio75572TrackInfoErrorRunnable(this));
				}
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case TRACK_INFO_DIALOG:
			
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
			break;
			
		case GETTING_TRACK_INFO_DIALOG:

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner stops the fetch and removes the dialog so the next request
			// creates it again; with no task running, cancel leaves the state alone.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progressDialog;
            break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
    private void updateTrackList() {
    	
		if (recyclerView == null) {
			return;
		}
	
		// rebuild the adapter and apply it
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75572));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
		}
		
		// start the requested track if the player is idle or on another playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisStation = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisStation) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isPlayingThisStation = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisStation) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
    }

	/**
	 * audioBound follows the player connection; bindRequested covers the time between bindService
	 * and onServiceConnected.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context menu; they keep their declared values everywhere in this
	 * class.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareVisible = true;
	
	@Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
