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

import com.zaldedex.Classic.Country.Music.AudioService.PlaybackState;
import com.zaldedex.Classic.Country.Music.Playlist.AdvanceReason;
import com.zaldedex.Classic.Country.Music.Playlist.ExpandMode;
import com.zaldedex.Classic.Country.Music.Playlist.RepeatMode;
import com.zaldedex.Classic.Country.Music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio75586 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	@SuppressWarnings("deprecation")
	private ImageButton playButton;
	@SuppressWarnings("deprecation")
	private ImageButton pauseButton;
	@SuppressWarnings("deprecation")
	private ImageButton stopButton;
	int accentColor = -1;
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int lastColor = -536870913;
	private int resolvedColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean timeHidden = false;
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	private int pendingAutoPlayTrack = -1;

	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		logPlayerEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(AUDIO_DETAILS_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Each option appears only when its allow flag is set. The item ID carries the row
		// position, which onContextItemSelected reads back.
		if (ringtoneAllowed && isPhoneDevice())
			menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(AUDIO_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) {
			menu.add(AUDIO_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75586_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int selectedAction, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION:
			// After returning from settings, the saved action continues only if permission was
			// granted and both pending values are set. A denial clears them.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, selectedAction, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
				startService(intent);
				logPlayerEvent();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				// Set to shuffle.
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Set to sequential.
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
			RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				// Set to repeat current song.
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				// Set to repeat all songs.
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// Set to repeat off.
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Items without a row ID belong to the base class.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem audioItem;
		switch (menuItem.getGroupId()) {
		case AUDIO_DETAILS_GROUP_ID:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(GETTING_INFO_DIALOG_ID);
				}
			}
			break;
		case AUDIO_SHARE_GROUP_ID:
			if (!shareAllowed)
				break;
			Intent sharingIntent = null;
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					String shareBody = buildNowPlayingText(audioItem);
					// buildNowPlayingText never returns an empty string, since it always wraps its
					// result, so this app-name fallback cannot be reached through that path.
					if (shareBody.length() == 0) {
						shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
					}
					sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (sharingIntent != null) {
				startActivity(sharingIntent);
				return true;
			}
			break;
		case AUDIO_RINGTONE_GROUP_ID:
			if (!ringtoneAllowed)
				break;
			if (canWriteSettings())
				requestStoragePermissionForRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, id);
			else
				requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, id);
			return true;
		case AUDIO_NOTIFICATION_GROUP_ID:
			if (!notificationAllowed)
				break;
			if (canWriteSettings())
				requestStoragePermissionForRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, id);
			else
				requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, id);
			return true;
		case AUDIO_ALARM_GROUP_ID:
			if (!alarmAllowed)
				break;
			if (canWriteSettings())
				requestStoragePermissionForRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, id);
			else
				requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, id);
			return true;
		case AUDIO_DOWNLOAD_START_GROUP_ID:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					// Live streams and non-downloadable items are skipped silently, and the click
					// is still reported as handled.
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each download gets its own request code, so its pending intent is not
						// merged with earlier ones.
						int requestCode = RequestCodes.next();
						Playlist playlistRef = this.playlist;
						String title = audioItem.title;
						Intent audioIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", id);
						audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
						if (playlistRef != null) {
							audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlistRef.id);
						}
						audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
								Radio75586_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
						Intent playlistLoadIntent = Radio75586_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						// The pending load intent lets the service reload this playlist by ID when
						// the download finishes, even if this screen is gone.
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
						audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound it is called directly. Otherwise the
							// same request is sent as a started-service intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							logPlayerEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case AUDIO_DOWNLOAD_GROUP_ID:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;
		case AUDIO_DOWNLOAD_CANCEL_GROUP_ID:
			if (this.playlist != null && audioCacheService != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case AUDIO_PLAY_GROUP_ID:
		case AUDIO_SELECT_GROUP_ID:
			playTrackAt(id);
			logPlayerEvent();
			getActivityTitleForAnalytics();
			break;
		case AUDIO_PAUSE_GROUP_ID:
			// Pause and stop act only when the service is playing this same playlist and the row
			// is playable.
			if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
				return true;
			}
			break;
		case AUDIO_STOP_GROUP_ID:
			if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
				return true;
			}
			break;
		case AUDIO_RESET_GROUP_ID:
			// Reset rewinds the service only when it is on this playlist. The stored progress is
			// cleared in either case, if the cache service is bound.
			if (audioService != null && this.playlist != null) {
				boolean update = false;
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
					}
					update = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
						update = true;
					}
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case AUDIO_REMOVE_GROUP_ID:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75586_activity_title);

		@SuppressWarnings("deprecation")
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View myInflatedView = viewStub.inflate();
			if (myInflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up playback control buttons
		@SuppressWarnings("deprecation")
		ImageButton button = playButton;
		if (button == null) {
			playButton = button = (ImageButton) findViewById(R.id.play);
		}
		if (button != null)
			button.setOnClickListener(this);
		button = pauseButton;
		if (button == null) {
			pauseButton = button = (ImageButton) findViewById(R.id.pause);
		}
		if (button != null)
			button.setOnClickListener(this);
		button = stopButton;
		if (button == null) {
			stopButton = button = (ImageButton) findViewById(R.id.stop);
		}
		if (button != null)
			button.setOnClickListener(this);

		// Set up the recycler view....
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		// If the track-info dialog was open, or a lookup was in progress, it forces a fresh
		// playlist load further down.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is already loading or expanding, this path waits for its
		// broadcast instead of starting another request.
		if (!Radio75586_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75586_track_types, R.array.Radio75586_track_files);
			if (playlistExpandable) {
				// App code indicates the playlist must be expanded.
				needRefreshAction = true;
				long maxAgeMillis = ONE_DAY_MILLIS;
				// A max age of 0 forces a reload rather than accepting a cached playlist up to a
				// day old.
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A non-expandable playlist is built directly from the resource arrays on the UI
				// thread. No manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = DOWNLOADS_PLAYLIST_NAME;
				Playlist.PlaylistExpander pendingExpander = expander.fromResources(this, R.array.Radio75586_track_files,
						R.array.Radio75586_track_titles, R.array.Radio75586_track_descriptions, R.array.Radio75586_track_types);
				pendingExpander.expandMode = ExpandMode.AUTOMATIC;
				pendingExpander.shuffleMode = getPlaylistMode();
				pendingExpander.repeatMode = RepeatMode.OFF;
				pendingExpander.ownerClassName = getClass().getName();
				playlist = pendingExpander.build();

				refreshTrackList();
			}
		} else {
			// After recreation, the expandable flag is taken from the saved state. It is
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio75586_track_types, R.array.Radio75586_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio75586_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set initial last known screen orientation....
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		@SuppressWarnings("deprecation")
		ProgressDialog progressDialog;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case GETTING_INFO_DIALOG_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_INFO_DIALOG_ID);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. A progress request made before
		// the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			logPlayerEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.share:
			String sharingText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharingText = getString(R.string.listening_to, title);
				}
				AudioItem currentAudioItem = this.audioService.getCurrentItem();
				if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
					if (sharingText.length() > 0) {
						sharingText += " ";
					}
					sharingText += currentAudioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					sharingText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (sharingText.length() == 0) {
				sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
			startActivity(sharingIntent);
			handled = true;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The field values are applied only while a track-info display is active and the view
			// has been inflated. Otherwise the dialog keeps its previous content.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						// The scroll is posted because the text has only just been set, and its
						// height is not laid out yet.
						sv.post(new Runnable() {

							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		case GETTING_INFO_DIALOG_ID:
			// GETTING_INFO prepares a background lookup for pendingTrackInfoItem. Live streams use
			// the stream info task. Assets are opened from the app's assets, under the playlist
			// folder when one is set. Other items are read from their uri.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrackInfoItem = item;
						AudioItemCallback taskCallback = new AudioItemCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(taskCallback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
					break;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "a" and uri "b.mp3" give "a/b.mp3". An empty folder
						// uses the uri unchanged.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new TrackResetRunnable(this, item));
						}
					}
				} else {
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			} else if (uiHandler != null) {
				uiHandler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
			// A denied or empty result does nothing. The pending pair is cleared afterwards in
			// every case.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an EXPANDED status triggers a re-expansion, while a SAVED status reloads the
		// saved list if it is at most a day old.
		if (playlistExpandable) {
			// See if the playlist state is OK.
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio75586_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(ONE_DAY_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved so that a recreated activity reopens the progress dialog and
		// restarts the lookup.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding starts at most once per start. The started flag blocks a second bind while the
		// first is still connecting.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, to
		// avoid overlapping writes.
		if (playlistExpandable && !Radio75586_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The started flag is cleared together with the binding, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColor(int color) {

		// An all-ones colour, which is also the value onCreate passes, means "use the toolbar
		// theme colour". If the theme attribute does not resolve, lastColor keeps its previous
		// value.
		if (color == 0xFFFFFFFF) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				lastColor = color;
			}
		} else {
			lastColor = color;
		}
		// lastColor tints the controls. resolvedColor is the theme-adjusted variant of the same
		// colour.
		resolvedColor = lastColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			resolvedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), lastColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(lastColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(lastColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the share text in the form "title (artist, album, year) uri", leaving out any empty
	 * parts. For example, title T with only the year Y gives "T (Y)". With no title, the URI is
	 * used alone. The result is always wrapped in the listening_to string, even when it is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String sharingText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Construct the remainder of the message.
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					sharingText = title + " (";
					if (hasArtist) {
						sharingText += artist;
						if (hasAlbum) {
							sharingText += ", " + album;
						}
						if (hasYear) {
							sharingText += ", " + year;
						}
					} else if (hasAlbum) {
						sharingText += album;
						if (hasYear) {
							sharingText += ", " + year;
						}
					} else if (hasYear) {
						sharingText += year;
					}
					sharingText += ")";
				} else {
					sharingText = title;
				}
				if (audioItem.hasShareableUri()) {
					if (sharingText.length() > 0)
						sharingText += " ";
					sharingText += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					sharingText = audioItem.uri;
				}
			}
		}
		sharingText = getString(R.string.listening_to, sharingText);
		return sharingText;
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback state. It returns true when any record changed, so the list is
	 * redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75586 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			// Both the playlist and the cache service are required. If either is null the task
			// does nothing and reports no update.
			if (playlist != null && audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays a different playlist, an empty item stands in for its
					// current track, so no row in this list is treated as the one playing.
					AudioItem currentItem = playlistIsSame ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks for cancellation before each item. A cancelled run stops
					// part way and leaves the remaining items untouched.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							// If the task has been cancelled, stop work in the background.
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentIsSame = item.isSameAs(currentItem);

							if (audioCacheService.hasItem(uri)) {
								boolean changed = false;
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry stays pinned only while its cached file still
								// exists. Otherwise the pin is cleared.
								if (cacheItem.cached) {
									if (!activity.isCachedFileCheck(cacheItem.fileName)) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheOK = activity.isCachedFileCheck(cacheItem.fileName);
									if (cacheOK) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// This reads the state captured before the changes above, so a
								// status just set here does not affect the checks below within the
								// same item.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started only when downloads are allowed
								// and the item is a downloadable non-live track.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playlistIsSame || !currentIsSame) {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
								if (changed) {
									updated = true;
								}
							}
							// The row the service is on is re-marked every pass, as STREAMING or
							// PLAYING while sound is active, or as PAUSED when paused. This keeps
							// it consistent even after the STOPPED reset above.
							if (playlistIsSame && currentIsSame) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}

						}
					}
				} else {
					// Without a bound audio service only the pin and download checks run, because
					// there is no current track to compare against.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							// If the task has been cancelled, stop work in the background.
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								boolean changed = false;
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean cacheOK = activity.isCachedFileCheck(cacheItem.fileName);
									if (!cacheOK) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheOK = activity.isCachedFileCheck(cacheItem.fileName);
									if (cacheOK) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								if (changed) {
									updated = true;
								}
							}
						}
					}
				}

			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task never touches the adapter, because the activity may already be
			// stopping.
			if (!isCancelled() && updated.booleanValue()) {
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
	 * Aligns the service with a newly loaded playlist. If the service holds a playlist that
	 * matches neither the current field nor the argument, the method returns early and the service
	 * keeps its own playlist. Otherwise the argument's current index is moved to the service's
	 * track, and the argument is handed to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (servicePlaylist.isSameAs(newPlaylist)) {
						int index = servicePlaylist.getCurrentIndex();
						// The service's own index is trusted only if it still points at the item
						// the service reports as current. If it does not, the item is looked up in
						// the new list, first by item and then by URI.
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = newPlaylist.indexOf(currentItem);
								if (index == -1) {
									index = newPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index of -1, meaning no match, fails this check, so the new playlist
						// keeps whatever current index it had.
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					} else {
						// The service's playlist doesn't match either.
						return;
					}
				}
				// The playback state is copied so that saveListPosition and the adapter reflect
				// what the service is actually doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75586));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Attempt to restore list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int lastIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastIndex);
		}
		// Auto-play requested by the launching intent runs only after both the playlist and the
		// service exist. An explicit track index takes priority over playing from the start.
		if (playlist != null) {
			if (audioService != null) {
				if (pendingAutoPlayTrack >= 0) {
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					// The request is honoured when the service is stopped, or when it is paused on
					// a different playlist. It is consumed either way, so it fires at most once.
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrackAt(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private SharedPreferences getPreferencesStore() {
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistMode() {
		// The mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set.
		ShuffleMode mode = ShuffleMode.valueOf(getPreferencesStore().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The mode is written to both the activity and service playlists and stored, so that they
	 * agree after a restart.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPreferencesStore();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPreferencesStore();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single toast is reused, so a quick series of mode changes replaces the message
			// instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the playback
	 * state and index. refreshTrackList restores the row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.action.LOAD", null, this,
				Radio75586_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Plays the given row through the service. The playlist index moves first so the service sees
	 * the chosen track. Nothing is sent when the adapter has no item at that position.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the title text again for
			// the new track.
			trackTitleView = null;
			// If the service is not yet bound, the same play intent is used to bind it. The UI
			// refresh then happens in onServiceConnected rather than here.
			if (!audioServiceBound) {
				audioServiceStarted = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(formatTime(position));
				} else {
					setTimeText("0:00");
				}
				// The first progress tick is scheduled only while playing. Later ticks are
				// scheduled by the runnable itself.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this playlist. Otherwise the
		// play button shows.
		boolean visible = isPlaying && isPlayingPlaylist();
		ImageButton button = playButton;
		if (button == null) {
			playButton = button = (ImageButton) findViewById(R.id.play);
		}
		if (button != null) {
			if (visible) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}
		button = pauseButton;
		if (button == null) {
			pauseButton = button = (ImageButton) findViewById(R.id.pause);
		}
		if (button != null) {
			if (visible) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist matching this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as a phone, so ringtone options stay available in
		// that case.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void showTrackInfo(final AudioItem selectedItem, final LoadResult info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler == null)
			return;
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(GETTING_INFO_DIALOG_ID);
				String shoutcast;
				String title;
				// Identity comparison. Only the shared empty instance counts as "no info". Any
				// other instance fills in the station status lines.
				if (info == null || info == LoadResult.empty()) {
					title = selectedItem.title;
					shoutcast = "";
				} else {
					String newLine = System.getProperty("line.separator");
					String description = info.getStreamTitle();
					if (description.length() > 0) {
						title = selectedItem.title + newLine + newLine + description;
					} else {
						title = selectedItem.title;
					}
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
					sBuilder.append(newLine);
					sBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
					sBuilder.append(newLine);
					sBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
					sBuilder.append(newLine);
					sBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
					sBuilder.append(newLine);
					sBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
					shoutcast = sBuilder.toString();
				}
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = selectedItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);
				// The return value is ignored here.
				isNewTrackInfo(selectedItem.uri);
			}
		});

	}

	static void showTrackInfo(Radio75586 activity, AudioItem item, LoadResult info) {
		activity.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Radio75586 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75586 activity) {
		activity.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75586 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	private boolean isCachedFileCheck(String path) {
		AudioCacheService cacheService = this.audioCacheService;
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * A URI equal to lastBadHtml is treated as already known to have no fetchable info. In that
	 * case the live-stream lookup is skipped and an empty info dialog is shown.
	 */
	private boolean isNewTrackInfo(String uri) {
		return (uri != null && !uri.equals(this.lastBadHtml));
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// State broadcasts for other playlists are ignored, so another screen's playback does
			// not drive these controls.
			if (!isPlayingPlaylist()) return;
			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkRunnable != null && timeCurrentView != null) {
						blinkRunnable.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkRunnable != null && timeCurrentView != null) {
						blinkRunnable.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkRunnable != null && timeCurrentView != null) {
						blinkRunnable.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A non-empty now-playing text that arrives after a stop is blanked, unless
					// the status is already showing the "no track" text.
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static String logPlayerEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the activity's playlist with the
			// manager's current one. The register flag is computed before that replacement, so it
			// compares the service against the old list.
			if ("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean register = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true
						: false;
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode mode = getPlaylistMode();
				Playlist tempList = Radio75586_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					tempList.repeatMode = repeatMode;
					tempList.shuffleMode = mode;
					syncPlaylistWithService(tempList);
					playlist = tempList;
					refreshTrackList();

					// Update stored playlist info...
					savePlaylist();

					if (register) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The intent didn't succeed, so expand the playlist now.
				expandPlaylist();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean register = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true
						: false;
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode mode = getPlaylistMode();
				Playlist tempList = Radio75586_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					tempList.repeatMode = repeatMode;
					tempList.shuffleMode = mode;
					syncPlaylistWithService(tempList);
					playlist = tempList;
					refreshTrackList();

					if (register) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden even when the manager had no playlist, so it never
				// stays spinning.
				hideRefreshProgress();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio75586_PlaylistManager.class);
		// The manager receives an empty shell playlist that carries the modes and ID. The resource
		// arrays go in the intent for the service to expand.
		Playlist.PlaylistExpander pendingExpander = new Playlist.PlaylistExpander(this);
		pendingExpander.path = DOWNLOADS_PLAYLIST_NAME;
		pendingExpander.expandMode = ExpandMode.AUTOMATIC;
		pendingExpander.shuffleMode = getPlaylistMode();
		pendingExpander.repeatMode = RepeatMode.OFF;
		pendingExpander.ownerClassName = getClass().getName();
		Radio75586_PlaylistManager.setCurrentPlaylist(pendingExpander.build());
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75586_track_files);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75586_track_titles);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio75586_track_descriptions);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75586_track_types);
		expandIntent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		// The expanded list is written to PLAYLIST_FILENAME so later launches can load it instead
		// of expanding.
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshMenuItem();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75586.PlaylistManager.action.SAVE", null, this,
				Radio75586_PlaylistManager.class);
		saveIntent.putExtra(PLAYLIST_FILE, PLAYLIST_FILENAME);
		Radio75586_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressWhenReady and
	 * applied in onCreateOptionsMenu.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	// Toggles the elapsed time text while playback is paused.
	private Blinker blinkRunnable = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs once a second while playing. It reschedules itself on the seek bar or on the
			// time view, and stops once playback is not playing.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(formatTime(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Requires mounted external storage and a valid, non-live track. A plain ringtone also needs a
	 * phone-capable device, while notification and alarm sounds do not.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the requested action and track, then asks the user to open the system write-settings
	 * screen. Every path other than the positive button clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int originalRequestCode, int track) {
		pendingPermissionType = originalRequestCode;
		pendingPermissionTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
					startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(Radio75586.this);
		}
		return hasPermission;

	}

	/**
	 * Once write-settings is available, the storage permission is checked. The request code
	 * carries the sound type, so the permission callback knows which sound to set.
	 */
	private void requestStoragePermissionForRingtone(final int originalRequestCode, int track) {
		pendingPermissionType = originalRequestCode;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio75586.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio75586.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, originalRequestCode);
			}
		} else {
			// The permission is already held, so the sound is set immediately and the pending pair
			// is cleared.
			switch (originalRequestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:

				setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:

				setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:

				setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionClickListener).setNegativeButton(android.R.string.cancel, permissionClickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted. Any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

	private static final String PLAYLIST_FILENAME = "Radio75586_playlist.json";
	private static final String PLAYLIST_FILE = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_EXTRA = "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;
	private static final int GETTING_INFO_DIALOG_ID = 3;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final String DOWNLOADS_PLAYLIST_NAME = "Radio75586/radio_playlist_401260_432666_75586";

	private static final int AUDIO_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
	private static final int AUDIO_ALARM_GROUP_ID = 3;
	private static final int AUDIO_SHARE_GROUP_ID = 4;
	private static final int AUDIO_DETAILS_GROUP_ID = 6;
	private static final int AUDIO_DOWNLOAD_START_GROUP_ID = 11;
	private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
	private static final int AUDIO_DOWNLOAD_CANCEL_GROUP_ID = 13;
	private static final int AUDIO_PLAY_GROUP_ID = 14;
	private static final int AUDIO_SELECT_GROUP_ID = 15;
	private static final int AUDIO_PAUSE_GROUP_ID = 16;
	private static final int AUDIO_STOP_GROUP_ID = 17;
	private static final int AUDIO_RESET_GROUP_ID = 18;
	private static final int AUDIO_REMOVE_GROUP_ID = 19;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder svcBinder) {
			// The binder carries a reference to the service. If that reference has been cleared,
			// audioService becomes null and the rest of this callback does nothing with it.
			audioService = (AudioService) ((ServiceBinder) svcBinder).serviceReference.get();
			audioServiceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced by this activity's list. A
					// matching one is adopted instead, so that the activity and the service share
					// a single object and its current index.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// The pending auto-play is handled here as well as in refreshTrackList,
					// because either the service or the playlist can arrive last.
					if (pendingAutoPlayTrack >= 0) {
						playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName svcName) {
			audioServiceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName svcName, IBinder svcBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) svcBinder).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected before the per-screen file is merged into it. The
			// merge needs a selected target.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio75586_cache.dat");
			// Brings the list's cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio75586.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName svcName) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	static final class TrackInfoCallback implements com.zaldedex.Classic.Country.Music.TrackInfoCallback {
		private final Radio75586 radio;
		private final AudioItem item;
	
		TrackInfoCallback(final Radio75586 target,
				final AudioItem passedItem) {
			this.radio = target;
			this.item = passedItem;
		}

		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			// Removes dialog 3 before the fields are filled in and dialog 2 is shown.
			radio.removeDialog(GETTING_INFO_DIALOG_ID);
			Radio75586.clearPendingTrackInfoItem(radio);
			radio.trackInfoTitle = item.title;
			// A null result still shows the dialog, with empty artist, album and year, and the item's
			// own title and description.
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio75586.resetTrackInfoScroll(radio);
			// The flag is set before showDialog, so the dialog code sees it as true.
			radio.showingTrackInfo = true;
			Radio75586.clearTrackInfoTask(radio);
			radio.showDialog(TRACK_INFO_DIALOG_ID);
		}

	}
}
