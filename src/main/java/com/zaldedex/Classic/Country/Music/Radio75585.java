/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * using a bound AudioCacheService for cached files. Playlist loading, expanding and saving are
 * handed to the Radio75585_PlaylistManager service by intent, and each result comes back as a
 * local broadcast to PlaylistManagerReceiver, which installs the new Playlist and reconciles it
 * with whatever the player holds. Player state arrives through AudioServiceReceiver broadcasts
 * plus a one-second progressUpdater poll. onStart binds both services and registers all receivers,
 * and onStop undoes each of those steps. Track info runs as a background task started from
 * onPrepareDialog, and its callbacks fill the trackInfo fields shown in a second dialog.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so all user actions enter through onClick,
 * onItemClick and onContextItemSelected.
 */
public class Radio75585
	extends AndromoActivity
	implements View.OnClickListener,
		       PlaylistAdapter.ItemClickListener,
		       PlaylistAdapter.ContextMenuListener {

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created; it is also saved across
	 * recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is built by the manager service and saved to a file, as opposed to
	 * being built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; it is checked in
	 * refreshPlaylistView and in onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private Playlist playlist;
	protected RecyclerView playlistView;
	/**
	 * -1 means the accent color has not been looked up yet; onCreate resolves it once.
	 */
	int accentColor = -1;
	/**
	 * Request code of a ringtone, notification or alarm action (1, 2 or 3) waiting on a permission
	 * answer; -1 means nothing is waiting.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name this holds the playlist track index for the waiting action, and it is later
	 * passed as setAudioAsType's trackIndex; -1 means none.
	 */
	private int pendingPermissionType = -1;
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Toolbar icon and text colors, overwritten by applyThemeColors from the theme or from the
	 * toolbar swatch.
	 */
	private int toolbarIconColor = -0x20000001;
	private int toolbarTextColor = -0x20000001;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time before the connection
	 * callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean timeBlinkState = false;
	private Blinker timeBlinker;
	/**
	 * Created with the activity, so runnables posted here run on the thread that created the
	 * activity, which lets background track-info callbacks touch views safely.
	 */
	private final Handler handler = new Handler();
	private Runnable progressUpdater;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlaylistManagerReceiver playlistReceiver;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1; it is consumed at most once
	 * and reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	private CacheListener cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask scanTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * True while the track info dialog is open; it is saved across recreation and controls whether
	 * onPrepareDialog fills the dialog.
	 */
	boolean   showingTrackInfo;
	private String statusText;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when the
	 * result is shown or the progress dialog is cancelled, and pendingItem is saved so a recreated
	 * activity can restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Each added item uses the playlist index as its id and an action code as its group id (1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 info); onContextItemSelected decodes both.
		// An invalid index adds nothing, so no menu items appear.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, because a ringtone makes no sense on a
			// device without telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share line for one item. The title is used with any album, artist and year in
	 * parentheses, and the uri is appended when it is shareable. For example title "Song", no
	 * album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title only the uri is
	 * used, without the parenthesised details; a null item gives an empty name. The name is then
	 * placed into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			trackName = item.title;
			if ((trackName == null) || (trackName.length() == 0)) {
				trackName = item.uri; // use file name if track has no title
				if ((trackName == null) || (trackName.length() == 0)) {
					trackName = "";
				} else {
					trackName = item.uri;
				}
			} else {
				// if track has album, artist or year, add info enclosed in parentheses after title
				String album  = item.album;
				String artist = item.artist;
				String year   = item.year;
				boolean hasAlbum  = (album != null) && album.length() > 0;
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasYear   = (year != null) && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
							if (hasYear) {
								trackName += ", " + year;
							}
						} else if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri; // add file name if track is remote
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Final step before setting a sound: on a grant it calls setAudioAsType directly, otherwise it
	 * asks for storage write permission. The request is saved in the pending fields first, because
	 * the dialog and onRequestPermissionsResult answer later and read them from there.
	 */
	private void setAudioWithPermission(int requestCode, int requestType) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = requestType;
		if (ContextCompat.checkSelfPermission(this,
			                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)
				  != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the request is only made after the user
			// confirms; declining or cancelling clears the pending fields so a later answer cannot
			// act on stale values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					                 new DialogInterface.OnClickListener() {
						                 @Override
						                 public final void onClick(DialogInterface dialog, int which) {
							                 switch (which) {
								                 case DialogInterface.BUTTON_POSITIVE:
									                 ActivityCompat.requestPermissions(Radio75585.this,
										                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										                                                          pendingPermissionRequest);
									                break;
								                case DialogInterface.BUTTON_NEGATIVE:
								                default:
									                pendingPermissionRequest = -1;
									                pendingPermissionType = -1;
									                break;
							                }
						                }
					                },
					                 new DialogInterface.OnCancelListener() {
						                 @Override
						                 public final void onCancel(DialogInterface dialog) {
							                 pendingPermissionRequest = -1;
							                 pendingPermissionType = -1;
						                 }
					                 });
				return;
			} else {
				ActivityCompat.requestPermissions(this,
					                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                                 requestCode);
				return;
			}
		}

		// Maps the action code to a RingtoneManager type; any other code does nothing and the
		// pending fields are still cleared.
		switch (requestCode) {
			case 1:       // ringtone
				setAudioAsType(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:       // notification sound
				setAudioAsType(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:       // alarm sound
				setAudioAsType(requestType, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.action.LOAD", null,
			                              this,
			                              Radio75585_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75585_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Entry point for the track-info tasks' results, which may arrive off the main thread, so all
	 * work is posted to the handler. Clearing pendingTask and pendingItem first keeps
	 * onSaveInstanceState from restarting a fetch that has already finished.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		pendingTask = null;
		pendingItem = null;
		final Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS_ID);
					String shoutcast = "";
					if (info != null) {
						// LoadResult.empty() is compared by identity, so only that exact shared
						// instance counts as "no metadata".
						if (info != LoadResult.empty()) {
							String nl = System.getProperty("line.separator");
							// A non-empty stream title is appended to the track title after a
							// blank line, for example "Station" plus "Now Song" becomes "Station",
							// a blank line, then "Now Song".
							if (info.getStreamTitle().length() > 0) {
								trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// A status value of 0 is shown as offline and any other value as
							// online, followed by the listener counts and bitrate, one per line.
							shoutcast = getString((info.status != 0) ? R.string.metadata_status_online
								              : R.string.metadata_status_offline)
									  + nl
									  + getString(R.string.metadata_current_listeners,
										             info.currentListeners, info.uniqueListeners)
									  + nl
									  + getString(R.string.metadata_peak_listeners, info.peakListeners)
									  + nl
									  + getString(R.string.metadata_max_listeners, info.maxListeners)
									  + nl
									  + getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this result. The scroll offset is reset so the new dialog opens at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects, then stores the mode name under PLAYLIST_MODE, which getPlaybackMode
	 * reads back. commit writes synchronously.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE",
					                    mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern as setPlaybackMode, but the service is told through setRepeatMode and the mode
	 * is stored under REPEAT_MODE. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE",
					                    mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
		                                    DialogInterface.OnClickListener ocl,
		                                    DialogInterface.OnCancelListener occl) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, ocl)
				.setNegativeButton(android.R.string.cancel, ocl)
				.setOnCancelListener(occl)
				.create()
				.show();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and starts it at the current index, or at 0
			// when no playlist exists; with no bound service the click falls through and does
			// nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						                                  this,
						                                  audioService.getClass());
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						                                  this,
						                                  audioService.getClass());
					startService(intent);

					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						                                  this,
						                                  audioService.getClass());
					startService(intent);

					return;
				}
			} else if (id == R.id.prev) {
				// When this playlist is the one playing, previous and next go to the service.
				// Otherwise only the local cursor moves and the rows are redrawn, so nothing
				// starts playing.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						                                  this,
						                                  audioService.getClass());
					startService(intent);

					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						                                  this,
						                                  audioService.getClass());
					startService(intent);

					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
						                       getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
						                       getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							                     getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							                     getString(R.string.repeating_all_songs));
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The view lookup is cached lazily; it is retried on each call until the view exists.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts the given row on the service and also binds if not yet bound, reusing the play
	 * intent. trackTitleView is cleared on purpose, because updateNowPlayingUi only sets the title
	 * when that field is null, so the next update rewrites the title. With no service nothing
	 * happens, although the playlist index has already moved.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					                                  this,
					                                  audioService.getClass());
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared against
	 * the no_track string by the receivers.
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
	 * Ids for the legacy showDialog API. The progress dialog starts a fetch and the track info
	 * dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_PROGRESS_ID   = 3;

	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service's playlist is this activity's playlist, so
			// another playlist's playback never changes this screen.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Paused starts the blinking time display. Playing, Preparing and Stopped stop
					// it and force the time visible, because the blinker may have left it hidden.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if ((timeBlinker != null) && (currentTimeView != null)) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((timeBlinker != null) && (currentTimeView != null)) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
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
						if ((timeBlinker != null) && (currentTimeView != null)) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track text,
						// so that placeholder survives.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the rows so they reflect the playing, paused or
				// stopped track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int time = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));
				} else {
					int time = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(time));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. While the service is stopped, a real
				// title is blanked unless the screen already shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null)
					                   && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				// play error
				String error = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// check to see if the playing track is ours
	private boolean isPlaylistPlaying() {
		// Playlists are compared with isSameAs rather than by reference, and a missing service or
		// playlist counts as not playing.
		return (audioService != null) && (playlist != null)
				       && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Holds the shuffle and repeat modes. It is a named preferences file, separate from the
	 * getPreferences file that stores list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode() {
		// The mode that setPlaybackMode keeps in the preferences, SEQUENTIAL until one is set.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
		}
		return mode;
	}

	//
	// save playback state in preferences
	//
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState",
							                    playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	// service connections
	{
		// Runs once the bind from onStart or playTrackAt completes. The UI is refreshed first,
		// then the playlist is reconciled. If the service holds no or an empty playlist it gets
		// this one; if it holds the same playlist, the activity adopts the service's object so
		// both share one current index and state. Finally any waiting autoplay request is carried
		// out.
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;

				updateNowPlayingUi();

				if ((audioService != null) && isPlaylistPlaying()) {
					AudioService.PlaybackState state = audioService.getState();
					if (AudioService.PlaybackState.Paused == state) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}

				if (playlist != null) {
					if (audioService != null) {
						Playlist pl = audioService.getPlaylist();
						if ((pl == null) || (pl.size() == 0)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoStart(false);
						} else // if a playlist is playing, update current playlist to reflect what we have displayed
						{
							if (playlist.isSameAs(pl)) {
								playlist = pl;
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(pl);
								}
							}
						}
						// A specific launch track takes priority over autoPlayPending; both flags
						// are cleared so the request runs once.
						if (autoPlayTrack >= 0) {
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrackAt(0);
							autoPlayPending = false;
						}

					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};

		// Selects the shared cache index file and merges this activity's own cache file into it,
		// then starts CacheSyncTask to bring each row's cache state in line with the files on disk
		// and the player. onStop cancels the task.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;

				// set file name for cache index
				audioCacheService.selectCacheFile("audio_cache.dat");
				// merge this activity's cache file
				audioCacheService.mergeCacheFile("Radio75585_cache.dat");
				// bring the list's cache states in line with the files and the player
				scanTask = new CacheSyncTask();
				scanTask.activity = Radio75585.this;
				scanTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheLoader = null;
			}
		};
	}

	// seek bar updater
	{
		// Each run flips the time view between visible and invisible; Blinker decides when runs
		// happen.
		timeBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
					timeBlinkState = !timeBlinkState;
				}
			}
		});

		// Refreshes the seek bar and time from the service position, then reschedules itself one
		// second later only while the service is playing, so the loop ends by itself on pause or
		// stop. A position of -1 means buffering and shows 0:00.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int time = audioService.getPosition();
						if (time != -1) {
							seekBar.setProgress(time);
							setTimeText(TimeFormatter.format(time));
						} else { // currently buffering
							seekBar.setProgress(time);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						int time = audioService.getPosition();
						if (time != -1) {
							setTimeText(TimeFormatter.format(time));
						} else { // currently buffering
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * The playlist is passed through the manager's static current-playlist slot, because the
	 * intent carries only the file name; the slot must be set before the service starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.action.SAVE", null,
			                              this, Radio75585_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75585_playlist.json");
		Radio75585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the stored shuffle mode and repeat off and puts it in the
	 * manager's current slot. It then asks the manager to fill it from the resource arrays and
	 * save it afterwards. The refresh animation is stopped by PLAYLIST_EXPANDED or by an
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = null;
		intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.action.EXPAND", null,
			                       getApplicationContext(), Radio75585_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75585/radio_playlist_401260_432666_75585";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio75585_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75585_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75585_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75585_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75585_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75585_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * back to the saved first row. Autoplay runs only when the service is stopped, or paused on a
	 * different playlist. A paused track of this same playlist is left alone.
	 */
	private void refreshPlaylistView() {

		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				                                                   R.layout.audio_list_row_radio75585));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			boolean isPlaying = false;
			if (autoPlayTrack >= 0) {
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
				// For example, a request for track 2 while the service is paused on this playlist
				// does not restart; while stopped, track 2 starts.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
			} else {
				// Without a pending autoplay request there is nothing more to do, so
				// autoPlayPending keeps its value.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise refreshInProgress
	 * records the request, so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean needActionItem = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needActionItem = false;
		}
		refreshInProgress = needActionItem;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	// if there are queued items waiting for wifi, start downloading them
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * directly from its worker thread.
		 */
		Radio75585 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean wifiConnected = NetworkState.isWifiConnected();

				if (audioService != null) { // player started
					boolean isPlaylist =
							(playlist != null)
									&& playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// track, so no row here matches it.
					AudioItem currentTrack = (isPlaylist) ? audioService.getCurrentItem()
						                                         : AudioItem.empty();
					int count = playlist.size();
					for (int ix = 0; (ix < count) && !isCancelled(); ++ix) {
						AudioItem item = playlist.getItem(ix);
						if (item != null) {
							String filename = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audioCacheService.hasItem(filename)) {
								// verify cached track is still available
								CacheItem cacheItem = audioCacheService.getItem(filename);
								boolean deleted = false;
								if (cacheItem.cached) {
									// A cached entry counts as deleted when its local file name
									// is empty, or when the file is missing.
									deleted = !((audioCacheService != null)
													            && (cacheItem.fileName != null)
													            && (cacheItem.fileName.length() > 0)
													            && (new File(audioCacheService.getItemPath(cacheItem.fileName)).exists()));
									if (deleted) {
										audioCacheService.setItemFlag(filename, false);
										modified = true;
									}
								} else {
									// An entry in the DOWNLOADED state without the cached flag
									// gets the flag if its file exists, or falls back to NONE;
									// either way the list must redraw.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										deleted = !((audioCacheService != null) && (cacheItem.fileName != null)
														            && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getItemPath(cacheItem.fileName)).exists()));
										if (deleted) {
											audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
										} else {
											audioCacheService.setItemFlag(filename, true);
										}
										modified = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								if (wifiConnected && (status == CacheItem.CacheState.QUEUED)) {
									// Live streams and non-downloadable items are never queued for
									// download, even on Wi-Fi.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING)
										           || (status == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylist || !isCurrentTrack) {
										audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's cache state mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// leaves it untouched and does not count as a change.
							if (isPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								} else {
									continue; // don't set modified flag
								}
								modified = true;
							}
						}
					}
				} else { // player not started yet - just restore cache state
					// Without a player only file existence is checked. A still-present cached
					// file, or an entry not in the DOWNLOADED state, is skipped without counting
					// as a change.
					int count = playlist.size();
					for (int ix = 0; (ix < count) && !isCancelled(); ++ix) {
						AudioItem item = playlist.getItem(ix);
						if (item != null) {
							String filename = item.uri;
							if (audioCacheService.hasItem(filename)) {
								CacheItem cacheItem = audioCacheService.getItem(filename);
								boolean deleted = false;
								if (cacheItem.cached) {
									deleted = !((audioCacheService != null) && (cacheItem.fileName != null)
													            && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getItemPath(cacheItem.fileName)).exists()));
									if (deleted) {
										audioCacheService.setItemFlag(filename, false);
									} else {
										continue;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									deleted = !((audioCacheService != null) && (cacheItem.fileName != null)
													            && (cacheItem.fileName.length() > 0) && (new File(audioCacheService.getItemPath(cacheItem.fileName)).exists()));
									if (deleted) {
										audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									} else {
										audioCacheService.setItemFlag(filename, true);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService ac = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Rows redraw only if something changed, the task was not cancelled and the list view
			// still exists.
			if (!isCancelled() && modified.booleanValue() && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only acts when this playlist is the one playing. The title is written only when the cached
	 * title view is null, which happens after onStop or playTrackAt clear it. The progress loop is
	 * removed before being posted again so only one chain of one-second updates runs.
	 */
	private void updateNowPlayingUi() {
		if ((audioService != null) && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else { // currently buffering
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtone actions.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// permission check stuff
	private boolean canWriteSettings() {
		// Before Android M, apps with the permission in their manifest may write settings, so no
		// runtime check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * First step of the chain for devices that need the write-settings grant. OK opens the system
	 * screen for this package, and the answer arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSetAudio(int requestCode, int requestType) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = requestType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			                 new DialogInterface.OnClickListener() {
				                 @Override
				                 public final void onClick(DialogInterface dialog, int which) {
					                 switch (which) {
						                 case DialogInterface.BUTTON_POSITIVE:
							                 Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							                 intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
							                 startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							                 break;
						                 case DialogInterface.BUTTON_NEGATIVE:
						                 default:
							                 pendingPermissionRequest = -1;
							                 pendingPermissionType = -1;
							                 break;
					                 }
				                 }
			                 },
			                 new DialogInterface.OnCancelListener() {
				                 @Override
				                 public final void onCancel(DialogInterface dialog) {
					                 pendingPermissionRequest = -1;
					                 pendingPermissionType = -1;
				                 }
			                 });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// pending permission operation
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
					setAudioWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		                                      String[] permission, int[] grantResult) {
		// Request codes 1 to 3 are the storage permission requests made by setAudioWithPermission.
		// The saved track index is applied only when the first result is a grant, and the pending
		// fields are cleared whatever the answer.
		switch (requestCode) {
			case 1:
				if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsType(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsType(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResult.length > 0)
					    && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAsType(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResult);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// show pause button only while our playlist is playing
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A textColor of -1 means the icon color is the text color of the toolbar theme. The text
	 * color is the toolbar theme's tint, or the icon color when the theme has none.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeId);
				toolbarIconColor = ThemeUtils.getTextColor(themed);
			}
		} else {
			toolbarIconColor = textColor;
		}

		// The text color starts as the icon color and is then replaced by the theme's tint when a
		// toolbar theme exists.
		toolbarTextColor = toolbarIconColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themed = ThemeUtils.getThemedContext(this, themeId);
			toolbarTextColor = ThemeUtils.getTintColor(themed, toolbarIconColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text use
		// the same icon color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(toolbarIconColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(toolbarIconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Receives the manager's broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
	 * animation only for expansion failures.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: playing is true when the service has no
				// playlist or holds the one shown so far, and such a service is then handed the
				// new playlist.
				boolean playing = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if ((audioPlaylist == null)
						    || audioPlaylist.isSameAs(playlist)) { // if active playlist, start playing
						playing = true;
					}
				}


				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = Radio75585.this.getPlaybackMode();

				Playlist pl = Radio75585_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					pl.repeatMode = repeatMode;
					pl.shuffleMode = shuffleMode;
					if (audioService != null) {
						boolean replacePlaylist = true;
						Playlist audioPlaylist = audioService.getPlaylist();
						if (audioPlaylist != null) {
							Playlist.ensureInitialized();
							// When the service's playlist differs from the displayed one but is
							// the same list as the loaded one, the loaded copy takes its place. It
							// keeps the playing position, and a service holding another playlist
							// is left alone.
							if (!audioPlaylist.matches(playlist)) {
								if (audioPlaylist.isSameAs(pl)) { // if playlist is currently playing, replace it
									// The service's index is kept when its item is still the
									// playing item. Otherwise the playing item is searched for in
									// the new list, first as an item and then by uri. For example,
									// a track at index 3 that moved to index 5 makes index 5
									// current. An index not found is not applied.
									int playingTrack = audioPlaylist.getCurrentIndex();
									boolean currentTrackWasReplaced = true;
									if (playingTrack != -1) {
										AudioItem audioPlaylistItem = audioPlaylist.getItem(playingTrack);
										AudioItem currentTrack = audioService.getCurrentItem();
										if (AudioItem.areSame(audioPlaylistItem, currentTrack)) {
											currentTrackWasReplaced = false;
										}
									} else {
										playingTrack = -1;
									}
									if (currentTrackWasReplaced) {
										playingTrack = -1;
										AudioItem currentTrack = audioService.getCurrentItem();
										if (currentTrack != null) {
											playingTrack = pl.indexOf(currentTrack);
											if (playingTrack == -1) {
												playingTrack = pl.indexOfUri(currentTrack.uri);
											}
										}
									}
									if (pl.isValidIndex(playingTrack)) {
										pl.setCurrentIndex(playingTrack);
									}
								} else {
									replacePlaylist = false;
								}
							}
							if (replacePlaylist) {
								pl.playerState = audioService.getState();
							}
						}
						if (replacePlaylist) {
							audioService.setPlaylist(pl);
							audioService.playerType = 3;
						}
					}
					// The loaded playlist is shown and at once written back to the playlist file.
					playlist = pl;
					refreshPlaylistView();    // reload new playlist
					savePlaylistToFile();    // save loaded playlist
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A paused player restarts the blinking time display, the same as after
					// binding.
					if ((audioService != null) && isPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (AudioService.PlaybackState.Paused == state) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}

			} else if ("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playing = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if ((audioPlaylist == null)
						    || audioPlaylist.isSameAs(playlist)) { // if active playlist, start playing
						playing = true;
					}
				}


				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = Radio75585.this.getPlaybackMode();

				Playlist pl = Radio75585_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// Unlike the loaded branch, the activity's playlist is replaced before
					// reconciling, so setCurrentIndex here acts on the same object as pl.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null) {
						boolean replacePlaylist = true;
						Playlist audioPlaylist = audioService.getPlaylist();
						if (audioPlaylist != null) {
							Playlist.ensureInitialized();
							if (!audioPlaylist.matches(playlist)) {
								if (audioPlaylist.isSameAs(pl)) { // if playlist is currently playing, replace it
									int playingTrack = audioPlaylist.getCurrentIndex();
									boolean currentTrackWasReplaced = true;
									if (playingTrack != -1) {
										AudioItem audioPlaylistItem = audioPlaylist.getItem(playingTrack);
										AudioItem currentTrack = audioService.getCurrentItem();
										if (AudioItem.areSame(audioPlaylistItem, currentTrack)) {
											currentTrackWasReplaced = false;
										}
									} else {
										playingTrack = -1;
									}
									if (currentTrackWasReplaced) {
										playingTrack = -1;
										AudioItem currentTrack = audioService.getCurrentItem();
										if (currentTrack != null) {
											playingTrack = pl.indexOf(currentTrack);
											if (playingTrack == -1) {
												playingTrack = pl.indexOfUri(currentTrack.uri);
											}
										}
									}
									if (pl.isValidIndex(playingTrack)) {
										playlist.setCurrentIndex(playingTrack);
									}
								} else {
									replacePlaylist = false;
								}
							}
							if (replacePlaylist) {
								pl.playerState = audioService.getState();
							}
						}
						if (replacePlaylist) {
							audioService.setPlaylist(pl);
							audioService.playerType = 3;
						}
					}
					refreshPlaylistView();            // reload expanded playlist
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();

			} else if ("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so it is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

				if (statusName != null) {

					// Only ERROR_EXPANDING changes the UI; loading and saving errors are ignored.
					// A missing status name skips the switch.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * trackIndex selects the playlist item and ringtoneType is a RingtoneManager type. It needs
	 * mounted external storage, a valid item that is not a live stream, and telephony for
	 * ringtones. The actual change is done by SetRingtoneService, which gets the item, the
	 * playlist folder and the type.
	 */
	private void setAudioAsType(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// don't set live stream as ringtone
						String type = getAudioTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, type);
						Toast.makeText(Radio75585.this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Radio75585.this,
							                      R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio75585.this,
						                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio75585.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				                                      getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	//
	// reusable toast
	//
	private void showToast(String message) {
		// A single Toast is reused, so quick successive messages replace its text instead of
		// queueing up.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Kept apart from the 1 to 3 storage permission codes, so onActivityResult only reacts to the
	 * settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info fetch so its callback cannot post to a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isDifferentFromLastBad(String url) {
		// Returns false for a null url or for one equal to lastBadHtml; onPrepareDialog then skips
		// the stream query and shows an empty result.
		return (url != null) && !(url.equals(lastBadHtml));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here records the scroll and player state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved so the recreated activity can restart an unfinished fetch.
		// When the info dialog is open, its live scroll offset is read so the dialog reopens at
		// the same place. onCreate reads all these keys back.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// update scroll position of track info, if any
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		// The START intent binds with BIND_AUTO_CREATE, and onServiceConnected completes setup.
		// cacheBound takes bindService's result, so a failed bind is retried on the next start.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null,
				                                  this,
				                                  AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				                        Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, keeping registration paired across start and stop.
		// localBroadcastManager is set in onCreate, which runs first.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// query service state
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding, which would write the file anyway.
		if (playlistExpandable && !Radio75585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false; // we unbound, so clear the flags
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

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
		// Dropping the cached title view makes the next updateNowPlayingUi rewrite the title, and
		// dropping the seek bar makes later updates look it up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		// An rgbColor of -1 leaves the controls background unchanged, while textColor is always
		// passed on, where -1 means use the theme.
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			LinearLayout rootView = (LinearLayout) findViewById(R.id.music_controls);
			if (rootView != null) {
				rootView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75585_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	//
	// returns names of parent classes (to support back-navigation)
	//
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	static {
		initialized = true;
	}

	private static boolean initialized;
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
			// showingTrackInfo.
			case (DIALOG_TRACK_INFO_ID):
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case (DIALOG_PROGRESS_ID):
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and drops the pending item, so no
				// result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields. Each section's heading, divider and
		// text are shown only when its field is non-empty, so an empty description hides all three
		// of its views.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							             ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; scrolling at once
								// would have no laid-out content to scroll.
								scrollView.post(new Runnable() {
									                @Override
									                public final void run() {
										                scrollView.scrollTo(0, trackInfoScrollY);
									                }
								                });
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			// Preparing the progress dialog starts the fetch for pendingItem and picks a task by
			// item kind: live streams get StreamInfoTask, assets get AssetInfoTask, and anything
			// else gets RemoteTrackInfoTask. Each task is stored in pendingTask so cancel and
			// onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						Radio75585TrackInfoResultListener callback = new Radio75585TrackInfoResultListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					Radio75585ShowTrackInfoCallback callback = new Radio75585ShowTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3", and a null or empty
							// folder opens "a.mp3" itself.
							if ((folder == null) || ("".equals(folder))) {
								// no folder
							} else {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							final Handler h = handler;
							if (h != null) {
								h.post(new Radio75585ShowBlankTrackInfoRunnable(this, item));
							}
						}

					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after recreation lost it, an error runnable is
				// posted instead.
				final Handler h = handler;
				if (h != null) {
					h.post(new Radio75585TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getAudioTypeName(int ringtoneType) {
		int resid = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
					                                   + ringtoneType);
		}
		return getString(resid);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean processed = false;

		switch (itemId) {
			// Refresh saves the first visible row first, so the rebuilt list can scroll back to
			// it.
			case R.id.refresh:
				// refresh playlist
				savePlaybackState();        // save first visible item for restoring later
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			// The shuffle items change the mode without setting processed, so super still receives
			// them.
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.share:
				// While the service has a track, the share text uses its now-playing text and a
				// shareable uri. Otherwise it uses the playlist's current item, and when empty it
				// falls back to the app name.
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
						    && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this,
						                                                                         accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						                                      this,
						                                      audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
		}
		return processed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the playlist index set in onCreateContextMenu. The group id
		// picks the action.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			AudioItem audioItem;
			switch (groupId) {
				// Actions 1 to 3 first need the write-settings grant where the platform requires
				// it, and then the storage grant; each step carries the code and row index
				// forward.
				case 1:        // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAudioWithPermission(1, index);
						} else {
							requestWriteSettingsThenSetAudio(1, index);
						}
					}
					return true;
				case 2:        // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAudioWithPermission(2, index);
						} else {
							requestWriteSettingsThenSetAudio(2, index);
						}
					}
					return true;
				case 3:        // alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAudioWithPermission(3, index);
						} else {
							requestWriteSettingsThenSetAudio(3, index);
						}
					}
					return true;
				case 4:        // share
					if (!shareAllowed) {
						return true;
					}
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = "";
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);
							}
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									                             AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Radio75585.this,
								                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio75585.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);

						return true;
					}
					return true;
				// Only sets pendingItem and opens the progress dialog; onPrepareDialog then starts
				// the matching fetch task.
				case 6:    // info
					if (playlist != null) {

						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							showDialog(DIALOG_PROGRESS_ID);
						}
					}

					return true;

				// Builds a play intent for this row and wraps it in a PendingIntent, which the
				// cache service fires once the download ends, together with a PendingIntent that
				// reloads the playlist file. Each PendingIntent gets its own request code from
				// RequestCodes.next. Without a bound cache service, the download is started by
				// intent.
				case 11:    // cache and play
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem != null)
							    && audioItem.isDownloadable()
							    && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist pl = playlist;
							String trackTitle = audioItem.title;
							intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null,
								                           this,
								                           AudioService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
							if (pl != null) {
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", pl.id);
							}
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
								                       Radio75585_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Radio75585_PlaylistManager.createLoadIntent(this, "Radio75585_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
								                                                              RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this,
								                                                                  requestCode, intent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
										                                         null,
											                                         this.getApplicationContext(),
										                                         AudioCacheService.class);
									serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Radio75585.this,
									                      R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					return true;
				// Queues the track for download, through the bound service when there is one,
				// otherwise by intent.
				case 12:    // cache
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem != null)
							    && audioItem.isDownloadable()
							    && !audioItem.type.isLiveStream()) {
							// add track to download queue
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else { // if service not started yet
								Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
									                                         null,
										                                         this.getApplicationContext(),
									                                         AudioCacheService.class);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					return true;
				case 13:    // cache never
					if (playlist != null) {
						if (audioCacheService != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					return true;
				case 14:
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; otherwise they are consumed silently.
				case 16: // pause
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())
							    && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null,
								                           this,
								                           audioService.getClass());
							startService(intent);

							return true;
						}
					}
					return true;
				case 17: // stop
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())
							    && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null,
								                           this,
								                           audioService.getClass());
							startService(intent);

							return true;
						}
					}
					return true;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean isAudioPlaylist =
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean modified = false;
						// For the playing track, playback is rewound before its cache progress is
						// reset. Other tracks only have their cache progress reset.
						if (isAudioPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							modified = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						return true;
					}
					return true;
				case 19: // delete from cache
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
									                                         null,
										                                         this.getApplicationContext(),
									                                         AudioCacheService.class);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// localBroadcastManager must be set here, before onStart registers any receiver.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio75585_activity_title);

		// Inflates the radio controls into the stub; the button lookups that follow depend on
		// this.
		ViewStub vsHeader = (ViewStub) findViewById(R.id.music_controls);
		if (vsHeader != null) {
			vsHeader.setLayoutResource(R.layout.radio_controls);
			vsHeader.setInflatedId(View.NO_ID);
			View v = vsHeader.inflate();
			if (v == null) {
				vsHeader.setVisibility(View.GONE);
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

		// set up layout manager
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Restores the track-info and refresh state saved by onSaveInstanceState. A saved pending
		// item marks an unfinished fetch.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		Intent intent = getIntent();
		// The autoplay extra is honoured only on a fresh launch, so recreation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file with a one-day
		// max age, or 0 while track info is being restored. A plain playlist is built directly
		// from the resource arrays. When the manager is busy, its broadcast will deliver the
		// playlist later.
		if (!Radio75585_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				                                       R.array.Radio75585_track_types,
				                                       R.array.Radio75585_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!(showingTrackInfo || gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else { // build playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio75585/radio_playlist_401260_432666_75585";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
					                  R.array.Radio75585_track_files,
					                  R.array.Radio75585_track_titles,
					                  R.array.Radio75585_track_descriptions,
					                  R.array.Radio75585_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaybackMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					                                       R.array.Radio75585_track_types,
					                                       R.array.Radio75585_track_files);

				needRefreshAction = playlistExpandable;
			}
			if ((Radio75585_PlaylistManager.isExpanding(this))) {
				startRefreshAnimation();
			}
		}
		// set up volume button behavior
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// cache display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar when shown. The refresh item is kept only for
		// expandable playlists, and an animation requested earlier is started once the item
		// exists.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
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
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist re-reads the manager status: EXPANDED rebuilds the
		// list, and SAVED reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio75585_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Static bridges let the track-info callback classes reach this activity's private method and
	 * fields.
	 */
	static void showTrackInfo(Radio75585 radio, AudioItem item, LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Each helper clears one field on the given activity and returns the cleared value.
	 */
	static int resetTrackInfoScroll(Radio75585 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75585 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75585 radio) {
		radio.pendingTask = null;
		return null;
	}
}
