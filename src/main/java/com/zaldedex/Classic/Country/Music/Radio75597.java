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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on buttons and rows all land in onClick, onItemClick and
 * onCreateContextMenu here.
 */
public class Radio75597 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable is its only user in this class.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private static boolean tracingEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A value of -1 means the accent colour has not been read yet; onCreate fills it from AppUtils
	 * once, and the share paths pass it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the return of bindService in onStart and again when the connection arrives; onStop
	 * and onServiceDisconnected clear it, so a failed bind is retried on the next onStart.
	 */
	private boolean cacheServiceBound;
	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm, the same numbers as the
	 * context-menu groups and the permission request codes) held across permission prompts; -1
	 * means nothing is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index that the pending ringtone request applies to; -1 when nothing is pending, and
	 * reset together with pendingRequestType after every outcome.
	 */
	private int pendingRequestItem = -1;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	private int toolbarThemeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * True between onServiceConnected and onStop; playTrack binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bind that is already in flight, so onStart does not call bindService a second time
	 * before the connection arrives; onStop clears it with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * These flags gate both the context-menu entries in onCreateContextMenu and the matching
	 * actions in onContextItemSelected, so a disabled entry cannot be triggered either way.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private CacheListener cacheConnectionHolder;
	/**
	 * Set when the activity is retaining state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configurationChanging;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found, and it survives recreation
	 * through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
	 * playlistExpandable, since only an expandable playlist can be refreshed by expanding.
	 */
	private boolean needRefreshAction;
	/**
	 * Flipped on every blinker tick so the current-time view alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread;
	 * track-info results are delivered through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * A request to play the first track that waits until both a playlist and a bound service
	 * exist.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1; whichever of
	 * onServiceConnected and refreshAdapter first sees both playlist and service consumes it and
	 * resets it, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * True when the track resources describe a playlist the manager must load or expand; then the
	 * list arrives by broadcast and is saved on stop, otherwise onCreate builds it directly from
	 * the resource arrays.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Receives the AudioService once bound and reconciles this screen's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast depends on the AudioService binder being a ServiceBinder; the service
			// object is read through its serviceReference.
			Radio75597.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio75597.this.serviceBound = true;
			Radio75597.this.refreshPlaybackUi();
			// A service paused on this playlist starts the time blinker so the paused state shows
			// as soon as the screen reconnects.
			if (Radio75597.this.audioService != null && Radio75597.this.isPlayingThisPlaylist()
					&& Radio75597.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio75597.this.progressBlinker != null) {
					Radio75597.this.progressBlinker.start();
				}
			}

			// With an empty service the activity's playlist is handed over without autostart; with
			// a matching one the service's instance is adopted so list and player share one object
			// with one current index and state; a different playlist in the service is left alone.
			if (Radio75597.this.playlist != null && Radio75597.this.audioService != null) {
				Playlist servicePlaylist = Radio75597.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Radio75597.this.audioService.setPlaylist(Radio75597.this.playlist);
					Radio75597.this.audioService.playerType = 3;
					Radio75597.this.audioService.setAutoStart(false);
				} else if (Radio75597.this.playlist.isSameAs(servicePlaylist)) {
					Radio75597.this.playlist = servicePlaylist;
					Radio75597.this.audioService.playerType = 3;
					Radio75597.this.audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Radio75597.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit AutoPlayTrack wins over the generic pending flag, and both are
				// cleared so the request runs once.
				if (Radio75597.this.autoPlayTrack >= 0) {
					Radio75597.this.playTrack(Radio75597.this.autoPlayTrack);
					Radio75597.this.autoPlayTrack = -1;
					Radio75597.this.autoPlayPending = false;
				} else if (Radio75597.this.autoPlayPending) {
					Radio75597.this.playTrack(0);
					Radio75597.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			Radio75597.this.serviceBound = false;
		}
	};
	/**
	 * Receives the AudioCacheService and starts a background reconciliation of cache states once
	 * it is bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio75597.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio75597.this.cacheServiceBound = true;
			// selectCacheFile runs before mergeCacheFile, and the sync task starts only after both
			// calls, so it reads the cache after the merge.
			Radio75597.this.audioCacheService.selectCacheFile("audio_cache.dat");
			Radio75597.this.audioCacheService.mergeCacheFile("Radio75597_cache.dat");
			// Brings the list's cache states in line with the files and the player.
			Radio75597.this.cacheSyncTask = new CacheSyncTask();
			Radio75597.this.cacheSyncTask.activity = Radio75597.this;
			Radio75597.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio75597.this.cacheServiceBound = false;
			// Drops the holder along with the flag so nothing keeps using the lost connection.
			Radio75597.this.cacheConnectionHolder = null;
		}
	};
	/**
	 * Each tick from the Blinker toggles the current-time view; it is started while playback is
	 * paused on this playlist and stopped on Playing, Stopped or Preparing, where the view is
	 * forced visible so it is not left hidden.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (Radio75597.this.timeCurrentView != null) {
				if (Radio75597.this.timeBlinkVisible) {
					Radio75597.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio75597.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

				Radio75597.this.timeBlinkVisible = !Radio75597.this.timeBlinkVisible;
			}

		}
	});

	private CacheSyncTask cacheSyncTask;
	/**
	 * Reads the service position on each run; -1 means no position, so the time shows 0:00 while
	 * the seek bar receives the raw value.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio75597.this.audioService != null) {
				if (Radio75597.this.seekBar != null) {
					int position = Radio75597.this.audioService.getPosition();
					if (position != -1) {
						Radio75597.this.seekBar.setProgress(position);
						Radio75597.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio75597.this.seekBar.setProgress(position);
						Radio75597.this.setTimeText("0:00");
					}

					// Reposts itself one second later only while the service is playing, so the
					// chain ends by itself after a pause or stop; refreshPlaybackUi restarts it.
					if (Radio75597.this.audioService.isPlaying()) {
						Radio75597.this.seekBar.postDelayed(Radio75597.this.positionUpdater, 1000L);
					}
				} else {
					// Without a seek bar the same update is done on the time text alone and the
					// repost goes through the time view.
					int position = Radio75597.this.audioService.getPosition();
					if (position != -1) {
						Radio75597.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio75597.this.setTimeText("0:00");
					}

					if (Radio75597.this.audioService.isPlaying()) {
						Radio75597.this.timeCurrentView.postDelayed(Radio75597.this.positionUpdater, 1000L);
					}
				}
			}

		}
	};
	/**
	 * Text shown in info dialog 2: filled by showTrackInfo, saved and restored through the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up while progress dialog 3 is showing; saved as a
	 * parcelable under GettingTrackInfo, and its presence on restore counts as track info being
	 * shown.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup; cancelled when progress dialog 3 is cancelled and in onDestroy, and
	 * cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI compared by differsFromLastBad; a live stream whose URI equals it gets the
	 * empty result at once instead of a network lookup. It is saved and restored under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while info dialog 2 is open; its OK and cancel handlers clear it, and
	 * onSaveInstanceState reads the dialog's scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill its rows and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Builds the share text for an item: the title followed by whichever of artist, album and year
	 * are non-empty in brackets, then the URI when it is shareable, all wrapped in the
	 * listening_to string; an item without a title contributes its URI alone.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// Worked case: title Song, no artist, album Live, year 1999 goes to the album
				// branch and gives Song (Live, 1999); title only, with no details, stays Song.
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

				// A shareable URI is appended after a space, giving for example Song (Live, 1999)
				// followed by the stream URI.
				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				// Without a title the details are skipped entirely and only the URI is used, if
				// any.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Even a null item or an empty text is still passed through the listening_to format.
		return this.getString(R.string.listening_to, new Object[]{text});
	}

	/**
	 * Yields radio_event, built by lower-casing the screen type.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Static bridges for the track-info callbacks: showTrackInfo reaches the private method, the
	 * others clear the pending item, the dialog scroll offset and the finished lookup task.
	 */
	static void showTrackInfo(Radio75597 radio, AudioItem item, LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	static AudioItem clearPendingTrackInfoItem(Radio75597 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScroll(Radio75597 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75597 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Clears the task and pending item at once, so a state save before the posted runnable runs no
	 * longer restores an in-progress lookup.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Runs on the handler: the progress dialog is removed before the info dialog
					// is shown so both are never up together.
					Radio75597.this.removeDialog(3);
					String separator;
					// No result, or the shared empty result, means no stream metadata: the title
					// is the item's own and the stream section stays empty, which hides that row.
					if (result == null || result == LoadResult.empty()) {
						Radio75597.this.trackInfoTitle = item.title;
						Radio75597.this.trackInfoShoutcast = "";
					} else {
						separator = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							// A non-empty stream title is added under the item title after a blank
							// line, for example Station, empty line, Current Song.
							Radio75597.this.trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
						} else {
							Radio75597.this.trackInfoTitle = item.title;
						}

						// A non-zero status picks the online string; then current and unique
						// listeners, peak, maximum and bitrate follow, one per line.
						Radio75597.this.trackInfoShoutcast = Radio75597.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio75597.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + separator + Radio75597.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + separator + Radio75597.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + separator + Radio75597.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
					}

					// Artist, album and year are blanked so onPrepareDialog hides those rows; the
					// scroll offset restarts at the top for a fresh result.
					Radio75597.this.trackInfoArtist = "";
					Radio75597.this.trackInfoAlbum = "";
					Radio75597.this.trackInfoYear = "";
					Radio75597.this.trackInfoDescription = item.description;
					Radio75597.this.trackInfoScrollY = 0;
					Radio75597.this.showingTrackInfo = true;
					Radio75597.this.showDialog(2);
					Radio75597.this.differsFromLastBad(item.uri);
				}
			});
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument: -1 for
	 * the positive button and -2 for the negative one. The cancel listener covers dismissal by
	 * back or by touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist; any
	 * other case shows the play button. The buttons are looked up lazily because the controls come
	 * from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingThisPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only for a non-null URI that is not the remembered lastBadHtml value; a null URI yields
	 * false, which skips the stream lookup.
	 */
	private boolean differsFromLastBad(String uri) {
		boolean differs;
		if (uri != null && !uri.equals(this.lastBadHtml)) {
			differs = true;
		} else {
			differs = false;
		}

		return differs;
	}

	/**
	 * Writes the mode into the activity's playlist and into the service's playlist, which can be
	 * separate objects, then stores the enum name under PLAYLIST_MODE with a synchronous commit; a
	 * toast appears only for a non-empty message, so menu callers passing null stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = this.getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Sets the mode on the service and on the activity's playlist and stores its name under
	 * REPEAT_MODE; the toast rule matches setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences preferences = this.getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Records the request, then checks storage write permission. Without it, the user either sees
	 * a rationale dialog first or gets the system prompt directly; the request kind doubles as the
	 * request code so onRequestPermissionsResult can map the answer back. With permission the
	 * ringtone is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingRequestItem = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The negative button, or any value other than the positive one,
							// abandons the request by clearing both pending values.
							case -2:
							default:
								Radio75597.this.pendingRequestType = -1;
								Radio75597.this.pendingRequestItem = -1;
								break;
							// The positive button asks for the permission using the pending kind
							// as request code; the pending values stay so the result handler can
							// use the item index.
							case -1:
								ActivityCompat.requestPermissions(Radio75597.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Radio75597.this.pendingRequestType);
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio75597.this.pendingRequestType = -1;
						Radio75597.this.pendingRequestItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}
		} else {
			// Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; any other kind
			// sets nothing but still clears the pending values.
			switch (requestType) {
				case 1:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestType = -1;
			this.pendingRequestItem = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting one no older
	 * than maxAgeMillis; onCreate passes 0 while track info is being restored and one day
	 * otherwise. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.LOAD", null, this,
				Radio75597_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75597_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * One Toast is created on first use and then reused with new text, so rapid messages replace
	 * each other instead of queueing; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Records the request and asks the user to grant write-settings access; on OK the system
	 * settings screen for this package opens with request code 50, which onActivityResult uses to
	 * retry the request with the stored values.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingRequestItem = itemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
					default:
						Radio75597.this.pendingRequestType = -1;
						Radio75597.this.pendingRequestItem = -1;
						break;
					case -1:
						Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse(
								"package:com.zaldedex.Classic.Country.Music"));
						Radio75597.this.startActivityForResult(intent,
								50);
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Radio75597.this.pendingRequestType = -1;
				Radio75597.this.pendingRequestItem = -1;
			}
		});
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}

	}

	/**
	 * With -1 the text colour of the theme's toolbar_theme attribute is used, and the previous
	 * colour stays when the theme has none; any other value is used as given. The tint is derived
	 * from the themed context when one exists.
	 */
	private void applyToolbarTheme(int color) {
		int themeResId;
		if (color == -1) {
			themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.toolbarThemeColor = color;
		}

		this.tintColor = this.toolbarThemeColor;
		themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarThemeColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN and the title and time texts
		// recoloured, so the controls match the toolbar; onCreate calls this with -1 and
		// onToolbarSwatchReady with the swatch's foreground.
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarThemeColor);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarThemeColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type, that the device has phone service; the
	 * first failing check shows a long toast and stops.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		String message;
		if ("mounted".equals(storageState)) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										new Object[]{this.getRingtoneTypeName(ringtoneType)}),
								Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// On success SetRingtoneService receives the item, the playlist's folder
						// and the ringtone type; its result comes back as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			message = this.getString(R.string.unable_to_set_no_external_storage,
					new Object[]{this.getRingtoneTypeName(ringtoneType)});
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The text is also kept in statusText, which is saved with the instance state and compared
	 * against no_track by the playback receiver.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Moves the current index, looks the item up through the adapter and, only when both item and
	 * service exist, hands the playlist to the service and sends the play action with the track
	 * index.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// recyclerView is set in onCreate, so this must not run before then.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again, because it sets the title only while this reference is null.
			this.trackTitleView = null;
			// Before the first bind the same play intent is used to bind, so the connection
			// callback finishes the UI update.
			if (!this.serviceBound) {
				this.serviceStarting = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	/**
	 * Maps a RingtoneManager type to its display name; an int without a matching string makes it
	 * throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
		}

		return this.getString(nameResId);
	}

	// Mirrors the loaded playlist into the service, keeping the currently playing track selected.
	private void syncServicePlaylist(Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.isSameAs(this.playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}

					// The service playlist's own index is kept when it points at the item the
					// service is playing; otherwise the loaded playlist is searched by item, then
					// by URI. For example, if index 4 holds the playing item, loaded gets index 4
					// even if the item moved.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				// The player state is copied so the loaded playlist shows the same playing or
				// paused state as the service.
				loaded.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loaded);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * False without a cache service or file name; otherwise checks that the file at the service's
	 * path for that name exists. It is called from the sync task's background thread.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService cacheService = this.audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Pairs with onStop: binds AudioService with the START action and AUTO_CREATE, binds the cache
	 * service, registers the three local receivers and redraws the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind still in flight from onCreate-era callers or playTrack
		// is not repeated.
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound) {
			// The bindService result is stored so a failed bind leaves the flag false and is tried
			// again on the next start.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, keeping registration balanced across start and stop.
		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop only if it is expandable and the manager is not saving or
		// expanding, so a save does not overlap that work.
		if (this.playlistExpandable && !Radio75597_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// The sync task reads this activity's fields from a background thread, so it is cancelled
		// before the services it uses are unbound.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both bind flags are reset so onStart binds again; the cache service reference is dropped
		// because calls on it would no longer be valid.
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.audioCacheService = null;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped and the refresh spinner collapsed, so the next start looks the
		// views up afresh.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * Stores a seed playlist built by the expander (this path, automatic expansion, the stored
	 * shuffle mode, repeat off, this class as owner) with the manager before starting the EXPAND
	 * action with the track resource ids and file name.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio75597_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75597/radio_playlist_401260_432666_75597";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio75597_PlaylistManager.setLastLoadedPlaylist(expander.build());
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio75597_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio75597_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio75597_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio75597_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75597_playlist.json");
		// The manager is told to save the expanded playlist afterwards; the refresh spinner
		// started below stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as both listeners, and later only swaps
	 * its playlist; the list then scrolls to the row savePlayerState stored.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio75597));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending auto-play is honoured only now that playlist and service both exist;
			// otherwise it waits for onServiceConnected.
			if (this.playlist != null && this.audioService != null) {
				boolean sameAsService;
				if (this.autoPlayTrack >= 0) {
					sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
					// Because && binds tighter than ||, this reads stopped or (paused and not this
					// playlist): a service playing something, or paused on this playlist, is not
					// interrupted.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					// Without a pending request the method returns here, leaving autoPlayPending
					// untouched.
					if (!this.autoPlayPending) {
						return;
					}

					sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
						this.playTrack(0);
					}
				}

				this.autoPlayPending = false;
			}
		}

	}

	/**
	 * Player-wide preferences holding PLAYLIST_MODE and REPEAT_MODE; the per-activity preferences
	 * from getPreferences hold list position and player state instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode that setPlaylistMode persists under PLAYLIST_MODE, SEQUENTIAL until one is stored.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(this.getPlayerPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's player state name
	 * and current index, with a synchronous commit; called from onPause and before a refresh.
	 */
	private void savePlayerState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Checks only that the service holds a playlist matching this one, whatever its play state;
	 * paused and stopped playback also yield true.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing;
		if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
			playing = true;
		} else {
			playing = false;
		}

		return playing;
	}

	/**
	 * Before API 23 write-settings access is treated as granted; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A phone type of 0, PHONE_TYPE_NONE, means no phone service; a missing TelephonyManager
	 * counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		boolean hasPhone;
		if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			hasPhone = false;
		} else {
			hasPhone = true;
		}

		return hasPhone;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	/**
	 * The pending flag is cleared in both cases so a later menu creation does not restart a
	 * finished spinner.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist; then sets title, time and buttons from
	 * the service.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					// Any queued update is removed before posting a new one, so repeated calls
					// keep a single once-a-second chain.
					this.timeCurrentView.removeCallbacks(this.positionUpdater);
					this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * The playlist is handed to the manager through setLastLoadedPlaylist before the SAVE action
	 * starts, so the service finds it there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.action.SAVE",
				null, this, Radio75597_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75597_playlist.json");
		Radio75597_PlaylistManager.setLastLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the controls and list, restores saved state, picks up an auto-play request and then
	 * starts or skips the playlist load.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio75597_activity_title);
		// The controls come from a ViewStub; View.NO_ID keeps the inflated layout's own id, and
		// the stub is hidden if inflation returns nothing.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID leaves the inflated layout's own id in place.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when only row content changes.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was open or a lookup was pending,
		// which later forces a fresh playlist load.
		if (savedState != null) {
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			// A saved title is shown again straight away instead of waiting for the service.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not replay the
		// same track.
		if (intent != null && savedState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// While the playlist manager is already loading or expanding, no new load is started.
		// Expandability is recomputed only on a cold start, because otherwise it was restored from
		// the saved state.
		if (!Radio75597_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75597_track_types, R.array.Radio75597_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// While track info is being shown or restored, a maximum age of 0 is passed;
				// otherwise a saved playlist up to one day old is accepted.
				if (this.showingTrackInfo || restoringTrackInfo) {
					restoringTrackInfo = true;
				} else {
					restoringTrackInfo = false;
				}

				long maxAge;
				if (restoringTrackInfo) {
					maxAge = 0L;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the same settings expandPlaylist uses, and the list is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio75597/radio_playlist_401260_432666_75597";
				expander = expander.fromResources(this, R.array.Radio75597_track_files, R.array.Radio75597_track_titles,
						R.array.Radio75597_track_descriptions, R.array.Radio75597_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshAdapter();
			}
		} else {
			if (savedState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75597_track_types,
						R.array.Radio75597_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// A running expansion picks its spinner back up after recreation.
			if (Radio75597_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The display rotation is recorded once here.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyToolbarTheme(-1);
	}

	/**
	 * The request code is the ringtone kind chosen in setRingtoneWithPermission; a grant sets the
	 * pending item with the matching type, a denial does nothing, and the pending values are
	 * cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestType = -1;
		this.pendingRequestItem = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the settings screen from requestWriteSettingsPermission; once access is
		// granted the request is retried through setRingtoneWithPermission, which still checks
		// storage permission.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingRequestItem != -1) {
					this.setRingtoneWithPermission(this.pendingRequestType, this.pendingRequestItem);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept as an action only when shareMenuVisible is set; otherwise it is
		// removed.
		if (shareMenuVisible)
		{
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null)
			{
				menuitem.setShowAsAction(2);
				if (menuitem != null)
				{
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a spinner request made
		// before the menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (menuItem.getItemId()) {
			// This item shows the no-current-track message in every case.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// Shuffle changes are applied, but handled stays false so the selection is also
				// passed to the superclass.
				this.setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				// Repeat changes need a playlist; without one the selection goes to the
				// superclass.
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is used unless it is empty or the no_track
				// placeholder, and a shareable URI of the current item is appended after a space.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildTrackText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.accentColor)});
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position and player state are saved before the expansion replaces the
				// playlist.
				this.savePlayerState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Saves the pending lookup item, the info dialog texts, the spinner and refresh flags,
	 * expandability and the title, all read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and player state are saved on every pause, before the activity may be
	 * stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlayerState();
		this.configurationChanging = false;
	}

	/**
	 * The running lookup is cancelled and references dropped before the activity is destroyed, so
	 * a finishing lookup finds no task or item to continue with.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists the manager's last status decides: after an expansion the playlist
	 * is expanded again, after a save it is reloaded with a one-day age limit, and other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio75597_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch colour, so the controls keep their background; the
		// foreground goes to applyToolbarTheme, which treats -1 as the theme default.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected decodes. Entries appear only for a valid position, and track info only
	 * for a non-null item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			// Play gives the service this playlist and starts the playlist's current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}

					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist; otherwise only
				// this playlist's index moves and the list is redrawn.
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles against the stored mode, not the playlist field, and announces
				// the new state.
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// it starts from OFF.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
				}
			}
		}

	}

	/**
	 * Group ids select the action and the item id is the playlist position; an item id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			Intent intent = null;
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound: write-settings access
				// is asked for first when missing, otherwise the storage-permission step runs.
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
					}
					return true;
				case 2:
					if (this.notificationSoundEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
					}
					return true;
				case 3:
					if (this.alarmSoundEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
					}
					return true;
				// Share builds the same text as buildTrackText for the chosen item, with the app
				// name as fallback for an empty text.
				case 4:
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								String trackText = this.buildTrackText(item);
								String shareText = trackText;
								if (trackText.length() == 0) {
									shareText = this.getString(R.string.listening_to,
											new Object[]{AppUtils.getAppName(this, this.accentColor)});
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					return true;
				// Track info stores the item and shows progress dialog 3, whose onPrepareDialog
				// starts the lookup.
				case 6:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.type.isLiveStream();
							this.pendingTrackInfoItem = item;
							this.showDialog(3);
						}
					}
					return true;
				// Download-and-play applies only to downloadable items that are not live streams.
				case 11:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Separate request codes keep the play and load PendingIntents from
							// matching each other or earlier ones.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = item.title;
							intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
									Radio75597_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
							}

							// The play intent carries a PendingIntent that starts the manager's
							// load of the same playlist file, along with the playlist id and the
							// manager's action prefix.
							Intent loadIntent = Radio75597_PlaylistManager.createLoadIntent(this, "Radio75597_playlist.json");
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// A bound cache service starts the download directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY and the play PendingIntent goes to
								// the cache service.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(item.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
											item.uri);
									downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
											playIntent);
									this.startService(downloadIntent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
					return true;
				// Plain download uses the bound service when present and otherwise a DOWNLOAD
				// intent without autoplay.
				case 12:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item.uri);
								return true;
							}

							intent = new Intent(
									"com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
					return true;
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
						}
					}
					return true;
				// Both groups play the chosen position through playTrack.
				case 14:
				case 15:
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current index.
				case 16:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					return true;
				case 17:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					return true;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean progressReset = false;
						// For the current item the service position is reset as well; other items
						// have only their stored cache progress set to 0, which needs the cache
						// service.
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
							this.audioService.resetPosition();
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
							}

							progressReset = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
							progressReset = true;
						}

						if (progressReset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Delete uses the bound cache service when present and otherwise a DELETE intent.
				case 19:
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(item.uri);
								return true;
							}

							intent = new Intent(
									"com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
									item.uri);
							this.startService(intent);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Dialog 2 is the info dialog built around trackInfoView; dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the lookup. removeDialog discards the managed instance so
	 * the next showDialog(3) builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Radio75597.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Radio75597.this.showingTrackInfo = false;
							}
						}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio75597.this.trackInfoTask != null) {
							Radio75597.this.trackInfoTask.cancel(true);
							Radio75597.this.trackInfoTask = null;
							Radio75597.this.pendingTrackInfoItem = null;
							Radio75597.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Runs each time a managed dialog is shown: dialog 2 gets its rows filled, dialog 3 starts the
	 * lookup for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					// An empty title shows the track_has_no_title text instead.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					} else {
						title = this.getString(R.string.track_has_no_title);
					}

					titleView.setText(title);
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each row has a heading, a separator line and a text view, all shown with the
				// text when it is non-empty and all hidden otherwise; the same pattern repeats for
				// album, year, stream info and description.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it takes
						// effect after the dialog's layout gives the scroll view its height; it is
						// applied only when a description is present.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio75597.this.trackInfoScrollY);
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

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (dialogId == 3) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams get a stream-metadata lookup unless their URI equals lastBadHtml,
				// in which case the empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (this.differsFromLastBad(item.uri)) {
						this.pendingTrackInfoItem = item;
						TrackInfoResultListener streamListener = new TrackInfoResultListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					this.showTrackInfo(item, LoadResult.empty());
					return;
				}

				this.pendingTrackInfoItem = item;
				ShowTrackInfoCallback infoListener = new ShowTrackInfoCallback(this, item);

				// Assets are opened from the playlist's folder when it is non-empty, for example
				// folder/track.mp3; an IOException clears the lookup and posts a blank info result
				// instead.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.trackInfoTask = assetTask;

					try {
						String assetPath = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}

						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new ShowBlankTrackInfoRunnable(this, item));
						}
					}
					return;
				}

				// Anything else is looked up remotely by URI.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item there is nothing to look up, so the progress dialog is
			// removed on the next main-thread pass and the failure is told.
			if (this.handler != null) {
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio75597_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The ad banner is loaded again after a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * A raw AsyncTask that needs its activity field set before execute, as the cache connection
	 * does; it returns whether any cache state changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75597 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled run that changed something, and only
			// while the list still exists.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Reconciles the cache service's item states with the files on disk and the current playback.
		@Override
		protected final Object doInBackground(Object[] params) {
			// The fields are read once at the start; the loop checks cancellation before each
			// item.
			Playlist playlist = this.activity.playlist;
			AudioCacheService cache = this.activity.audioCacheService;
			AudioService service = this.activity.audioService;
			boolean changed = false;
			if (playlist != null && cache != null) {
				boolean storageReady = NetworkState.isExternalStorageReady();
				boolean connected = NetworkState.isConnected();
				if (service != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// A cached flag without a present file, or with storage unavailable,
							// is cleared; a DOWNLOADED entry without the flag gets the flag when
							// the file exists and drops back to NONE when it does not.
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
										cache.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume when the network is up; PLAYING or
								// STREAMING marks on items that are not the service's current one
								// become STOPPED.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the service's state; a stopped service leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState playbackState;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cacheService = cache;
										playbackState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = cache;
										playbackState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!service.isPaused()) {
										continue;
									}
									cacheService = cache;
									playbackState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setItemStatus(uri, playbackState);
								changed = true;
							}
						}
					}
				} else {
					// Without an AudioService only the file checks run, with no playback states
					// touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached) {
									if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cache.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}

			return new Boolean(changed);
		}
	}

	/**
	 * Applies manager results: a loaded or expanded playlist replaces this screen's, NOT_LOADED
	 * starts an expansion, and an expansion error stops the spinner; a SAVED broadcast and the
	 * other error statuses change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean attachToService = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loaded;
			if ("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to hand the new playlist to the service is decided before it replaces
				// the old one, because the test compares the service's playlist with the old one.
				if (Radio75597.this.audioService != null && (Radio75597.this.audioService.getPlaylist() == null || Radio75597.this.audioService.getPlaylist()
						.isSameAs(Radio75597.this.playlist))) {
					attachToService = true;
				}

				// Loaded playlists get repeat off and the stored shuffle mode before they are
				// synced with the service and shown.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio75597.this.getPlaylistMode();
				loaded = Radio75597_PlaylistManager.getLastLoadedPlaylist();
				if (loaded != null) {
					loaded.repeatMode = repeatMode;
					loaded.shuffleMode = shuffleMode;
					Radio75597.this.syncServicePlaylist(loaded);
					Radio75597.this.playlist = loaded;
					Radio75597.this.refreshAdapter();
					// A loaded playlist is saved back at once through the manager.
					Radio75597.this.savePlaylist();
					if (attachToService) {
						Radio75597.this.audioService.setPlaylist(Radio75597.this.playlist);
						Radio75597.this.audioService.playerType = 3;
					}

					Radio75597.this.refreshPlaybackUi();
					// A service paused on the new playlist starts the blinker, as
					// onServiceConnected does.
					if (Radio75597.this.audioService != null && Radio75597.this.isPlayingThisPlaylist()
							&& Radio75597.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio75597.this.progressBlinker != null) {
							Radio75597.this.progressBlinker.start();
						}
					}
				}
			} else {
				if ("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// When there is no usable saved playlist, it is expanded from the resources
					// instead.
					Radio75597.this.expandPlaylist();
					return;
				}

				// Expansion follows the load path without saving, since the manager saves after
				// expanding, and ends the spinner.
				if ("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					if (Radio75597.this.audioService != null && (Radio75597.this.audioService.getPlaylist() == null || Radio75597.this.audioService.getPlaylist()
							.isSameAs(Radio75597.this.playlist))) {
						attachToService = true;
					}

					repeatMode = Playlist.RepeatMode.OFF;
					shuffleMode = Radio75597.this.getPlaylistMode();
					loaded = Radio75597_PlaylistManager.getLastLoadedPlaylist();
					if (loaded != null) {
						loaded.repeatMode = repeatMode;
						loaded.shuffleMode = shuffleMode;
						Radio75597.this.syncServicePlaylist(loaded);
						Radio75597.this.playlist = loaded;
						Radio75597.this.refreshAdapter();
						if (attachToService) {
							Radio75597.this.audioService.setPlaylist(Radio75597.this.playlist);
							Radio75597.this.audioService.playerType = 3;
						}
					}

					Radio75597.this.stopRefreshProgress();
					return;
				}

				if (!"com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					if ("com.zaldedex.Classic.Country.Music.Radio75597.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
						String statusName = intent.getStringExtra(
								"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
						if (statusName != null) {
							// A status name that is not a PlaylistStatus constant makes valueOf
							// throw.
							PlaylistStatus status = PlaylistStatus.valueOf(statusName);
							switch (status) {
								case ERROR_LOADING:
								case ERROR_SAVING:
									break;
								case ERROR_EXPANDING:
									Radio75597.this.stopRefreshProgress();
									return;
								default:
									break;
							}
						}
					}
				}
			}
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
	 * Ignores every broadcast unless the service holds this playlist, then updates controls, time
	 * and title from the broadcast.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Radio75597.this.isPlayingThisPlaylist()) {
				String nowPlayingText;
				if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
					intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE extra makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Paused shows the play button and starts the time blinker.
						case Paused:
							Radio75597.this.updatePlayPauseButtons(false);
							if (Radio75597.this.progressBlinker != null) {
								Radio75597.this.progressBlinker.start();
								break;
							}
							break;
						case Playing:
							// Playing refreshes the UI, which restarts the once-a-second position
							// updates, and stops the blinker with the time left visible.
							Radio75597.this.refreshPlaybackUi();
							Radio75597.this.updatePlayPauseButtons(true);
							if (Radio75597.this.progressBlinker != null && Radio75597.this.timeCurrentView != null) {
								Radio75597.this.progressBlinker.stop();
								Radio75597.this.timeCurrentView.setVisibility(View.VISIBLE);
								break;
							}
							break;
						case Stopped:
							// Stopped zeroes the seek bar and time and clears the title unless it
							// already shows the no_track text.
							if (Radio75597.this.seekBar == null) {
								Radio75597.this.seekBar = (SeekBar) Radio75597.this.findViewById(R.id.seekbar);
							}

							if (Radio75597.this.seekBar != null) {
								Radio75597.this.seekBar.setProgress(0);
							}

							Radio75597.this.setTimeText("0:00");
							Radio75597.this.updatePlayPauseButtons(false);
							if (Radio75597.this.progressBlinker != null && Radio75597.this.timeCurrentView != null) {
								Radio75597.this.progressBlinker.stop();
								Radio75597.this.timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (Radio75597.this.statusText != null && !Radio75597.this.statusText
									.equals(Radio75597.this.getString(R.string.no_track))) {
								Radio75597.this.setTrackTitle("");
								break;
							}
							break;
						case Preparing:
							// Preparing shows the service's now-playing text and the pause button
							// and zeroes the progress.
							if (Radio75597.this.audioService != null) {
								Radio75597.this.setTrackTitle(Radio75597.this.audioService.getNowPlayingText());
							}

							Radio75597.this.updatePlayPauseButtons(true);
							if (Radio75597.this.progressBlinker != null && Radio75597.this.timeCurrentView != null) {
								Radio75597.this.progressBlinker.stop();
								Radio75597.this.timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (Radio75597.this.seekBar != null) {
								Radio75597.this.seekBar.setProgress(0);
							}

							Radio75597.this.setTimeText("0:00");
						default:
							break;
					}

					// After any state change the list is redrawn so rows can reflect the new
					// state.
					RecyclerView.Adapter adapter = Radio75597.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
						int position;
						if (Radio75597.this.seekBar != null) {
							// The seek position extra defaults to 0 and updates the bar when it
							// exists and the time text in both cases.
							position = intent.getIntExtra(
									"com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
							Radio75597.this.seekBar.setProgress(position);
							Radio75597.this.setTimeText(TimeFormatter.format(position));
							return;
						}

						position = intent.getIntExtra(
								"com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
						Radio75597.this.setTimeText(TimeFormatter.format(position));
						return;
					}

					if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						String receivedText = intent.getStringExtra(
								"com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
						// An empty text becomes the no_track string; a new text arriving while the
						// service is stopped and a real title is shown is replaced by an empty
						// title.
						if (receivedText != null && receivedText.length() != 0) {
							nowPlayingText = receivedText;
							if (Radio75597.this.audioService != null
									&& Radio75597.this.audioService.getState() == AudioService.PlaybackState.Stopped
									&& Radio75597.this.statusText != null
									&& !Radio75597.this.statusText.equals(Radio75597.this.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						} else {
							nowPlayingText = Radio75597.this.getString(R.string.no_track);
						}

						Radio75597.this.setTrackTitle(nowPlayingText);
						return;
					}

					if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
							&& "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
						// An error broadcast's message replaces the title when present.
						String errorMessage = intent.getStringExtra(
								"com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Radio75597.this.setTrackTitle(errorMessage);
						}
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
	 * Posted when progress dialog 3 is prepared without a pending item: removes that dialog and
	 * shows a long unable-to-get-track-info toast.
	 */
	static final class TrackInfoErrorRunnable
	  implements Runnable
	{
	  final Radio75597 radio;

	  TrackInfoErrorRunnable( Radio75597 radio ) {
	    this.radio = radio;
	  }

	  @Override
	  public void run() {
	    radio.removeDialog( 3 );
	    Toast
	      .makeText(
	        radio,
	        R.string.unable_to_get_track_info,
	        Toast.LENGTH_LONG )
	      .show();
	  }
	}
}
