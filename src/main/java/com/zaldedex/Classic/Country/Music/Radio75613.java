/*
 * Shows a radio playlist, plays its tracks through a bound audio service and keeps their cache
 * states in line with a bound cache service. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it, and the manager's broadcasts
 * reach PlaylistManagerReceiver, which installs the result. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so everything that
 * touches mAudioService or mCacheService must allow for null. When the audio service connects, the
 * activity gives it its own playlist or adopts the service's equal one. State broadcasts then
 * drive the title, the buttons, the seek bar and the blinking time. Once the cache service
 * connects, CacheSyncTask reconciles the cache item states with the files on disk and with
 * playback.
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
 * The activity is its own listener for control buttons, playlist row clicks and row context menus,
 * so all three kinds of event land in methods of this class.
 */
public class Radio75613 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//
	// Context menu groups. The item ID of each context menu entry is the
	// track index to which the command applies.
	//
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_UNDOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY2 = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_CACHE_DELETE = 19;

	/**
	 * Managed dialog IDs used with showDialog and removeDialog; onPrepareDialog fills the info
	 * dialog and starts the lookup for the progress dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are the pending type, and they are also the request code given to
	 * requestPermissions, so onRequestPermissionsResult switches on the same numbers.
	 */
	private static final int PERMISSION_CODE_SET_AS_RINGTONE = 1;
	private static final int PERMISSION_CODE_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_CODE_SET_AS_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult acts only on this code.
	 */
	private static final int CAN_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The path is given to every playlist expander, and the file name to every load, save and
	 * expand request sent to the playlist manager.
	 */
	private static final String PLAYLIST_PATH = "Radio75613/radio_playlist_401260_432666_75613";
	private static final String PLAYLIST_FILENAME = "Radio75613_playlist.json";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_BAD_HTML = "LastBad7Html";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

	private int mToolbarColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing so it can be saved
	 * and restored; receivers compare it with the no_track string.
	 */
	private String mStatusText;
	private AudioService mAudioService;
	private AudioServiceReceiver mReceiver;
	private boolean mCacheBound;
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	private LocalBroadcastManager mBroadcastMgr;
	private CacheSyncTask mCacheSyncTask;
	private View mTrackInfoView;
	/**
	 * Track info dialog contents, filled by showTrackInfo and read by onPrepareDialog; they are
	 * saved across recreation so the dialog can be rebuilt.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending; it is saved in the bundle, and onCreate then
	 * passes 0 instead of a day as the playlist age limit.
	 */
	AudioItem mGettingTrackInfo;
	TrackInfoTask mTrackInfoTask;
	/**
	 * URI checked by isNewBadHtml; a live stream whose URI equals it skips the stream info task
	 * and gets an empty result. Volatile, since it is read by code that may run off the UI thread.
	 */
	volatile String mBadHtml;
	private boolean mPlaylistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready; it is cleared
	 * whenever it is consumed.
	 */
	private boolean mPendingPlaylistSync;
	private boolean mRetainingConfig;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem mRefreshItem;
	/**
	 * Records a refresh progress request made before the options menu existed; onCreateOptionsMenu
	 * applies it.
	 */
	private boolean mProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
	 */
	private boolean mNeedRefreshAction;
	boolean mShowingTrackInfo;
	private Playlist mPlaylist;
	private CacheListener mCacheListener;
	private SeekBar mSeekBar;
	private TextView mTimeCurrentView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils before it is used for the share
	 * fallback text.
	 */
	int mAppAccentColor = -1;
	/**
	 * Type and track index of a ringtone request waiting for a permission; they are set and
	 * cleared together, and -1 means no request.
	 */
	private int mPendingPermissionType = -1;
	private int mPendingTrackIndex = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	/**
	 * Starting values kept until applyToolbarColors derives the real colours.
	 */
	private int mAccentColor = -536870913;
	private int mTintedColor = -536870913;
	/**
	 * True from onServiceConnected until a disconnect or onStop; playTrack binds again only when
	 * it is false.
	 */
	private boolean mServiceBound = false;
	/**
	 * Set when a bind is issued so onStart does not issue a second bind before the connection
	 * arrives; onStop resets it.
	 */
	private boolean mServiceStartRequested = false;
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationEnabled = false;
	private boolean mAlarmEnabled = false;
	private boolean mShareEnabled = true;
	private boolean mShareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick, so the time text alternates between visible and invisible.
	 */
	private boolean mBlinkShowNext = false;
	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed at the
	 * first point where playlist and service are both ready.
	 */
	private int mAutoPlayTrack = -1;

	private ServiceConnection mAudioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; a null result leaves the checks below
			// skipping the service work.
			mAudioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			mServiceBound = true;

			refreshPlaybackUi();

			// If the service is already paused on this playlist, the blinking resumes so the
			// paused state shows at once.
			if (mAudioService != null && isPlayingOurPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (mPlaylist != null && mAudioService != null)
			{
				Playlist serviceList = mAudioService.getPlaylist();
				// A service holding a non-empty list keeps it; the activity adopts that list only
				// when isSameAs reports the same playlist, so the service's position and state
				// survive. A different list is left playing untouched.
				if (serviceList != null && serviceList.size() != 0)
				{
					// Two playlists: adopt the service's list if it is the same one.
					if (mPlaylist.isSameAs(serviceList))
					{
						mPlaylist = serviceList;
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// A service with no list, or an empty one, receives the activity's playlist.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
					mAudioService.setAutoStart(false);
				}

				// An auto-play request wins over the deferred start, and the return clears both,
				// so track 0 is not played on top of it.
				if (mAutoPlayTrack >= 0)
				{
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mPendingPlaylistSync = false;
					return;
				}

				if (mPendingPlaylistSync)
				{
					playTrack(0);
					mPendingPlaylistSync = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; mAudioService keeps its reference until onDestroy.
			mServiceBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			mCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			mCacheBound = true;

			// The shared cache file is selected before the activity's own cache file is merged,
			// and the sync task starts only after both calls.
			mCacheService.selectCacheFile("audio_cache.dat");
			mCacheService.mergeCacheFile("Radio75613_cache.dat");
			// Brings the list's cache states in line with the files and the player.
			mCacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference while it runs.
			mCacheSyncTask.activity = Radio75613.this;
			mCacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// mCacheService stays set here; onStop clears it after unbinding.
			mCacheBound = false;
			mCacheListener = null;
		}
	};

	// Toggles the visibility of the elapsed time while playback is paused.
	private Blinker mBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is looked up lazily by setTimeText, so ticks before that lookup do
			// nothing; the Blinker decides when ticks happen.
			if (mTimeCurrentView != null)
			{
				if (mBlinkShowNext)
				{
					mTimeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					mTimeCurrentView.setVisibility(View.INVISIBLE);
				}
				mBlinkShowNext = !mBlinkShowNext;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The updater posts itself again one second later only while the service reports
			// playing, so the chain ends by itself on pause or stop.
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int position = mAudioService.getPosition();
					// -1 means the service has no position; the text then shows 0:00.
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (mAudioService.isPlaying())
					{
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar only the time text is updated, and the next tick is posted on
				// the time view instead.
				int position = mAudioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (mAudioService.isPlaying())
				{
					mTimeCurrentView.postDelayed(mProgressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Static entry points that set this activity's track info state from outside the instance;
	 * each clearing helper returns the value it stored (0 or null).
	 */
	static void showTrackInfo(Radio75613 radio, AudioItem item, LoadResult result)
	{
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio75613 radio)
	{
		radio.mTrackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75613 radio)
	{
		radio.mGettingTrackInfo = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75613 radio)
	{
		radio.mTrackInfoTask = null;
		return null;
	}

	/**
	 * Builds the share text for one item: title with whatever album, artist and year exist in
	 * brackets, plus the URI when the item has a shareable one. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private String describeItem(AudioItem audioItem)
	{
		String details = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Build the name this way: "title (album, artist, year)"
				if (hasAlbum || hasArtist || hasYear)
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist) { text += ", " + artist; }
						if (hasYear) { text += ", " + year; }
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear) { text += ", " + year; }
					}
					else if (hasYear) { text += year; }
					title = text + ")";
				}

				// The URI follows the title after one space; the conditional only avoids a leading
				// space for an empty title.
				if (audioItem.hasShareableUri())
				{
					details = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					details = title;
				}
			}
			else
			{
				// No metadata. Use the URI.
				String uri = audioItem.uri;
				// With no title, the URI alone is used, or nothing when that is empty too.
				if (uri != null && uri.length() > 0)
				{
					details = audioItem.uri;
				}
			}
		}

		// The details are always wrapped in the listening_to string, even when they are empty.
		return getString(R.string.listening_to, details);
	}

	/**
	 * The pending type and index are stored first because, when a permission must be requested,
	 * the answer arrives later in onRequestPermissionsResult, which reads them.
	 */
	private void requestSetSound(int type, int trackIndex)
	{
		mPendingPermissionType = type;
		mPendingTrackIndex = trackIndex;

		// With the storage permission missing, the user either sees an explanation dialog first or
		// gets the system request directly; in both cases the type is the request code, and the
		// method returns without setting anything.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										mPendingPermissionType = -1;
										mPendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// The OK button requests the permission; cancel, other
										// buttons and dismissal drop the pending request.
										ActivityCompat.requestPermissions(Radio75613.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingPermissionType);
										return;
									default:
										mPendingPermissionType = -1;
										mPendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								mPendingPermissionType = -1;
								mPendingTrackIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission has already been granted
		switch (type)
		{
			// With the permission already held, the request runs at once; an unknown type does
			// nothing, and the pending values are cleared either way.
			case PERMISSION_CODE_SET_AS_RINGTONE:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_CODE_SET_AS_NOTIFICATION_SOUND:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_CODE_SET_AS_ALARM_SOUND:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		mPendingPermissionType = -1;
		mPendingTrackIndex = -1;
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved playlist with an age limit in
		// milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.action.LOAD", null,
				this, Radio75613_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// The task and pending item are cleared at once, while the dialog work is posted through
		// mHandler to run later.
		mTrackInfoTask = null;
		mGettingTrackInfo = null;
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next lookup gets
					// a new one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// LoadResult.empty() is compared by identity, so only that exact instance
					// counts as "no stream info".
					if (result != null && result != LoadResult.empty())
					{
						// Example: item title "Station" and stream title "Now" give "Station", two
						// line separators, then "Now"; an empty stream title leaves the item title
						// alone.
						String newLine = System.getProperty("line.separator");
						mTrackInfoTitle = result.getStreamTitle().length() > 0
								? item.title + newLine + newLine + result.getStreamTitle()
								: item.title;
						// Five lines: online or offline from a non-zero status, then current and
						// unique listeners, peak, maximum and bitrate.
						shoutcast = new StringBuilder()
								.append(getString(result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)).append(newLine)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners))).append(newLine)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners))).append(newLine)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate))).toString();
					}
					else
					{
						mTrackInfoTitle = item.title;
						shoutcast = "";
					}
					mTrackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this dialog.
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;

					// The new dialog starts at the top, and mShowingTrackInfo makes
					// onPrepareDialog fill it.
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The mode is written to the activity's list, to the service's list when the service
		// exists, and to preferences, which getPlaylistMode reads back.
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = mode;
		}

		Playlist serviceList;
		if (mAudioService != null)
		{
			serviceList = mAudioService.getPlaylist();
		}
		else
		{
			serviceList = null;
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}

		// commit writes synchronously, so the next getPlaylistMode call sees the new mode.
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; the shuffle button passes a message.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Unlike shuffle, repeat reaches the service through its setter, and it is stored under
		// REPEAT_MODE.
		if (mAudioService != null)
		{
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.repeatMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesNo)
				.setNegativeButton(android.R.string.cancel, onYesNo).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Update audio controls with the playback state.
	 *
	 * @param isPlaying True if something is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while the service plays this activity's own playlist, so playback of
		// another list leaves the play button visible.
		boolean showPause = isPlaying && isPlayingOurPlaylist();

		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			if (showPause)
			{
				mPlayButton.setVisibility(View.GONE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			if (showPause)
			{
				mPauseButton.setVisibility(View.VISIBLE);
				return;
			}
			mPauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cacheFileExists(String filePath)
	{
		// False when the cache service is unbound or the name is null or empty; otherwise the path
		// is resolved through the cache service and checked on disk.
		AudioCacheService cacheService = mCacheService;
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getItemPath(filePath)).exists();
	}

	private boolean isNewBadHtml(String uri)
	{
		// False for a null URI and for the stored one, so only a different non-null URI counts as
		// new.
		return uri != null && !uri.equals(mBadHtml);
	}

	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		mPendingPermissionType = type;
		mPendingTrackIndex = trackIndex;

		// The OK button opens the system write-settings screen for this package; the outcome
		// returns to onActivityResult with request code 50, which resumes the request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								mPendingPermissionType = -1;
								mPendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
								startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST_CODE);
								return;
							}
							default:
								mPendingPermissionType = -1;
								mPendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						mPendingPermissionType = -1;
						mPendingTrackIndex = -1;
					}
				});
	}

	// Bring the given playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Hands a newly loaded playlist to the service while keeping the service on its current
		// track. Example: the service plays item X at index 4 of its old list, and X is at index 6
		// of the new list; index 6 becomes current before the list is handed over.
		if (mAudioService != null && playlist != null)
		{
			Playlist serviceList = mAudioService.getPlaylist();
			if (serviceList != null)
			{
				// A service with no list skips straight to the handover below.
				Playlist.ensureInitialized();
				// Playlist.ensureInitialized() runs before the comparison. When the service already matches
				// mPlaylist, only the playback state is copied.
				if (!serviceList.matches(mPlaylist))
				{
					// A service playing an unrelated list returns here and keeps that list.
					if (!serviceList.isSameAs(playlist))
					{
						return;
					}

					// See if the list position is on the same track.
					int pos = serviceList.getCurrentIndex();
					// The old index is reused only when it still points at the service's current
					// item; otherwise the item is searched for in the new list, first by item and
					// then by URI.
					if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), mAudioService.getCurrentItem()))
					{
						// Look for the current track in the new list.
						AudioItem item = mAudioService.getCurrentItem();
						if (item != null)
						{
							pos = playlist.indexOf(item);
							if (pos == -1)
							{
								pos = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							pos = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's current index as it
					// is.
					if (playlist.isValidIndex(pos))
					{
						playlist.setCurrentIndex(pos);
					}
				}
				// The service's playback state is copied so the list rows show the right state.
				playlist.playerState = mAudioService.getState();
			}
			// Reached both after the sync and when the service had no list.
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created and reused, so a new message replaces the text of the one
			// showing instead of queuing behind it.
			if (mToast == null)
			{
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null)
			{
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	private void applyToolbarColors(int tintedColor)
	{
		// -1 means no swatch colour: the toolbar theme's text colour is used, and with no toolbar
		// theme mAccentColor keeps its previous value.
		if (tintedColor == -1)
		{
			// Use the base color of the toolbar theme.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				tintedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				mAccentColor = tintedColor;
			}
		}
		else
		{
			mAccentColor = tintedColor;
		}

		// The tinted colour starts as the accent and is refined through the toolbar theme when one
		// exists.
		mTintedColor = mAccentColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			mTintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), mAccentColor);
		}

		// Play, pause, stop, title and time all take the accent colour; each view is skipped if
		// missing.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(mAccentColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(mAccentColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Copy the indicated track and set it as the selected ringtone type.
	 *
	 * @param trackIndex The track index
	 * @param type       Ringtone, notification sound, or alarm sound
	 */
	private void setAsRingtoneType(int trackIndex, int type)
	{
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone when the type is a ringtone; each failure shows its own toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem;
				if (mPlaylist.isValidIndex(trackIndex))
				{
					audioItem = mPlaylist.getItem(trackIndex);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					// Live streams cannot be ringtones.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Setting a ringtone requires a phone.
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The copy and the setting are done by SetRingtoneService, and its result
					// arrives as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up on first use and after onStop, which leaves it to be found again.
	 */
	private void setTimeText(String text)
	{
		if (mTimeCurrentView == null)
		{
			mTimeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (mTimeCurrentView != null)
		{
			mTimeCurrentView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		// The index is set on the activity's list first, so the list handed to the service already
		// points at the chosen track.
		if (mPlaylist != null)
		{
			mPlaylist.setCurrentIndex(index);
		}

		// Playback starts only when the adapter has an item at the index and the service is
		// connected; otherwise only the local index changes.
		PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoStart(false);

			// The play intent carries the index; if the service is not bound, the same intent is
			// used to bind and the UI refresh waits for onServiceConnected.
			Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Force the title to update.
			mTrackTitleView = null;

			if (!mServiceBound)
			{
				mServiceStartRequested = true;
				bindService(playIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded before the view lookup, so it is saved even while the view is
		// missing.
		mStatusText = text;
		if (mTrackTitleView == null)
		{
			mTrackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null)
		{
			mTrackTitleView.setText(text);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Maps the three RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static String getEventKey()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the playlist from the track resource arrays and to
		// save it afterwards; completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio75613_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// A fresh playlist built with the current shuffle mode and repeat off is published to the
		// manager before the request is sent.
		Radio75613_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio75613_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio75613_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio75613_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio75613_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress stays on until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
		// hides it.
		showRefreshItem();
	}

	private void refreshPlaylistAdapter()
	{
		// Installs mPlaylist in the list, restores the saved scroll position and then consumes any
		// pending start.
		if (mRecyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist.
		if (mRecyclerView.getAdapter() == null)
		{
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio75613));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(mPlaylist);
			}
		}

		// Restore the list position.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// The position saved by savePlaylistState under listIndex, or 0 the first time.
			int listIndex = settings.getInt("listIndex", 0);
			if (mLayoutManager != null)
			{
				mLayoutManager.scrollToPosition(listIndex);
			}
		}

		// Pending starts wait until both the playlist and the service exist. Example: with the
		// service paused on this same list, an auto-play request is consumed without playing, so
		// the paused track is not replaced.
		if (mPlaylist != null && mAudioService != null)
		{
			if (mAutoPlayTrack >= 0)
			{
				boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				// Auto-play or the deferred start happens only if the service is stopped, or paused
				// on a different list. Either way the request is consumed.
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist)
				{
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			}
			else
			{
				// With no auto-play and no deferred start, the method returns here and leaves the
				// flag as it is.
				if (!mPendingPlaylistSync)
				{
					return;
				}
				boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
			}
			mPendingPlaylistSync = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file for modes, separate from getPreferences, which holds the list
		// position and player state.
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The stored mode name, or SEQUENTIAL when nothing has been stored.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (mPlaylist != null)
			{
				return mPlaylist.shuffleMode;
			}
			if (mAudioService != null)
			{
				return mAudioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistState()
	{
		if (mLayoutManager != null)
		{
			// The first fully visible row; -1 when none is, which is stored as 0.
			int topItemIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItemIndex == -1)
			{
				topItemIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topItemIndex);
					if (mPlaylist != null)
					{
						// Player state and current track are written only when a playlist exists;
						// the list position always is.
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingOurPlaylist()
	{
		// The gate used by the receivers, buttons and UI refresh: the service must exist and hold
		// a list that isSameAs reports equal to the activity's.
		return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// Visibility is restored after stopping, since a blink tick may have left the time hidden.
		if (mBlinker != null && mTimeCurrentView != null)
		{
			mBlinker.stop();
			mTimeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneAvailable()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtones.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshItem()
	{
		boolean showProgress;
		// With the menu item present its action view is expanded at once; otherwise the request is
		// kept for onCreateOptionsMenu.
		if (mRefreshItem != null)
		{
			MenuItemCompat.expandActionView(mRefreshItem);
			showProgress = false;
		}
		else
		{
			// Show it once the menu exists.
			showProgress = true;
		}
		mProgressWhenReady = showProgress;
	}

	private void resetProgress()
	{
		if (mSeekBar == null)
		{
			mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (mSeekBar != null)
		{
			mSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshItem()
	{
		if (mRefreshItem != null)
		{
			MenuItemCompat.collapseActionView(mRefreshItem);
		}
		mProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service plays this activity's playlist, so another list's
		// playback never changes these controls.
		if (mAudioService != null && isPlayingOurPlaylist())
		{
			if (mAudioService.hasTrack())
			{
				// The title is set only when the cached view is null, which playTrack and onStop
				// arrange so that the title is refreshed.
				if (mTrackTitleView == null)
				{
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				int position = mAudioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (mAudioService.isPlaying() && mTimeCurrentView != null)
				{
					// Pending ticks are removed before posting so only one updater chain runs.
					mTimeCurrentView.removeCallbacks(mProgressUpdater);
					mTimeCurrentView.postDelayed(mProgressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.action.SAVE", null,
				this, Radio75613_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The current playlist is published to the manager before the save request is sent.
		Radio75613_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (mBlinker != null)
		{
			mBlinker.start();
		}
	}

	@Override
	public final void onItemClick(int itemIndex)
	{
		// Negative indexes are ignored.
		if (itemIndex < 0)
		{
			return;
		}
		playTrack(itemIndex);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int listIndex)
	{
		// Each entry's item ID is the row index, which onContextItemSelected uses as the track
		// index.
		if (mPlaylist != null && mPlaylist.isValidIndex(listIndex))
		{
			AudioItem audioItem = mPlaylist.getItem(listIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone; notification, alarm and share depend only on
			// their flags.
			if (mRingtoneEnabled && isPhoneAvailable())
			{
				menu.add(CONTEXT_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationEnabled)
			{
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmEnabled)
			{
				menu.add(CONTEXT_GROUP_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareEnabled)
			{
				menu.add(CONTEXT_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio75613_activity_title);}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio";}

	@Override
	protected boolean getHandleCustomWindowColor() { return false;}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false;}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" key.
		return sParentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true;}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only the write-settings return is handled here; a granted permission with a request
		// pending goes on to the storage permission step in requestSetSound.
		if (requestCode == CAN_WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (mPendingPermissionType != -1 && mPendingTrackIndex != -1)
				{
					requestSetSound(mPendingPermissionType, mPendingTrackIndex);
				}
			}
			else
			{
				mPendingPermissionType = -1;
				mPendingTrackIndex = -1;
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
	 * Response to UI components (e.g. button clicks).
	 *
	 * @param view The clicked view.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the activity's list to the service and resumes its current index, or 0
			// when there is no playlist.
			if (id == R.id.play)
			{
				if (mAudioService != null)
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;

					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service only when it plays this list; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlayingOurPlaylist())
				{
					startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingOurPlaylist())
				{
					startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					mPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles against the stored mode, not the list's field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = (mPlaylist != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode)
				{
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

	/**
	 * Handle user selection of a context menu item.
	 *
	 * @param item The MenuItem selected by the user.
	 *
	 * @return true if the selection is handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index set when the menu was built; -1 goes to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			// Any case that breaks out of the switch still ends at the return true below, so only
			// unknown groups reach the superclass.
			if (groupId != CONTEXT_GROUP_TRACK_INFO)
			{
				switch (groupId)
				{
					case CONTEXT_GROUP_RINGTONE:
						if (mRingtoneEnabled)
						{
							// When the app may write settings the request goes on to the storage
							// permission; otherwise the write-settings grant is asked for first.
							if (canWriteSettings())
							{
								requestSetSound(PERMISSION_CODE_SET_AS_RINGTONE, index);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_CODE_SET_AS_RINGTONE, index);
							return true;
						}
						break;

					case CONTEXT_GROUP_NOTIFICATION_SOUND:
						if (mNotificationEnabled)
						{
							if (canWriteSettings())
							{
								requestSetSound(PERMISSION_CODE_SET_AS_NOTIFICATION_SOUND, index);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_CODE_SET_AS_NOTIFICATION_SOUND, index);
							return true;
						}
						break;

					case CONTEXT_GROUP_ALARM_SOUND:
						if (mAlarmEnabled)
						{
							if (canWriteSettings())
							{
								requestSetSound(PERMISSION_CODE_SET_AS_ALARM_SOUND, index);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_CODE_SET_AS_ALARM_SOUND, index);
							return true;
						}
						break;

					case CONTEXT_GROUP_SHARE:
						if (mShareEnabled)
						{
							Intent intent = null;
							if (mPlaylist != null)
							{
								AudioItem audioItem = mPlaylist.getItem(index);
								if (audioItem != null)
								{
									String details = describeItem(audioItem);
									// The app name fallback applies only when the description is
									// empty.
									String text = details.length() == 0
											? getString(R.string.listening_to, AppUtils.getAppName(this, mAppAccentColor))
											: details;

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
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
								return true;
							}
						}
						break;

					case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
						if (mPlaylist != null)
						{
							AudioItem audioItem = mPlaylist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Fresh request codes keep each PendingIntent distinct, since
								// intents that differ only in extras would otherwise share one
								// PendingIntent.
								int requestCode = RequestCodes.next();
								Playlist playlist = mPlaylist;
								String title = audioItem.title;

								// Intent that plays the item once it is downloaded.
								Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
										null, this, AudioService.class);
								// The play intent carries everything needed to play the item once
								// the download ends, including a pending intent that reloads the
								// saved playlist.
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
								if (playlist != null)
								{
									playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
											playlist.id);
								}
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
										Radio75613_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
								}

								Intent loadIntent = Radio75613_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service downloads directly; otherwise a
									// DOWNLOAD intent starts the service with autoplay and the
									// same pending intent.
									if (mCacheService != null)
									{
										mCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										// Start the cache service explicitly.
										Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}

									getEventKey();
									getActivityTitleForAnalytics();
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;

					case CONTEXT_GROUP_DOWNLOAD:
						if (mPlaylist != null)
						{
							AudioItem audioItem = mPlaylist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (mCacheService != null)
								{
									// Plain download without autoplay, by the bound service when
									// there is one, or else by intent.
									mCacheService.download(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break;

					case CONTEXT_GROUP_UNDOWNLOAD:
						// Cancelling needs a bound cache service; without one the case does
						// nothing.
						if (mPlaylist != null && mCacheService != null)
						{
							AudioItem audioItem = mPlaylist.getItem(index);
							if (audioItem != null)
							{
								// Stop downloading this item.
								mCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;

					case CONTEXT_GROUP_PLAY:
					case CONTEXT_GROUP_PLAY2:
						playTrack(index);
						getEventKey();
						getActivityTitleForAnalytics();
						return true;

					case CONTEXT_GROUP_PAUSE:
						if (mAudioService != null && mPlaylist != null
								&& mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
						{
							mAudioService.playerType = 3;
							mAudioService.setAutoStart(false);
							startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
							return true;
						}
						break;

					case CONTEXT_GROUP_STOP:
						if (mAudioService != null && mPlaylist != null
								&& mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
						{
							mAudioService.playerType = 3;
							mAudioService.setAutoStart(false);
							startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
							return true;
						}
						break;

					case CONTEXT_GROUP_RESET:
						if (mAudioService != null && mPlaylist != null)
						{
							boolean changed = false;
							// For the service's current track both the playback position and the
							// stored cache progress go back to 0; for other tracks only the cache
							// progress does.
							if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))
							{
								mAudioService.playerType = 3;
								mAudioService.setAutoStart(false);
								mAudioService.resetPosition();
								if (mCacheService != null)
								{
									mCacheService.setItemProgress(mPlaylist.getItemUri(index), 0);
								}
								changed = true;
							}
							else if (mCacheService != null)
							{
								mCacheService.setItemProgress(mPlaylist.getItemUri(index), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;

					case CONTEXT_GROUP_CACHE_DELETE:
						if (mPlaylist != null)
						{
							AudioItem audioItem = mPlaylist.getItem(index);
							if (audioItem != null)
							{
								if (mCacheService != null)
								{
									mCacheService.deleteItem(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (mPlaylist != null)
			{
				// The lookup itself starts in onPrepareDialog, which reads mGettingTrackInfo.
				AudioItem audioItem = mPlaylist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					mGettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);    // the task is started in onPrepareDialog()
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		mBroadcastMgr = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75613_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up, since
		// they live in it; if inflation yields nothing the stub is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// An inflated ID of NO_ID keeps the ID of the inflated layout's root view.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			mPauseButton.setOnClickListener(this);
		}

		if (mStopButton == null)
		{
			mStopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (mStopButton != null)
		{
			mStopButton.setOnClickListener(this);
		}

		// The list view is required; later code uses it without a null check.
		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAppAccentColor == -1)
		{
			mAppAccentColor = AppUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;

		// State restore happens before the playlist is requested, so the age limit below can see a
		// pending or showing track info.
		if (savedInstanceState != null)
		{
			mShowingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			mBadHtml = savedInstanceState.getString(SAVED_BAD_HTML);
			mGettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (mGettingTrackInfo != null)
			{
				gettingTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}

			mProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			mNeedRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			mPlaylistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The auto-play request is read only on a fresh start, not on recreation.
		if (intent != null && savedInstanceState == null)
		{
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		mPendingPlaylistSync = false;

		// When the manager is not already busy, an expandable list is loaded through it, and any
		// other list is built directly from the resource arrays.
		if (!Radio75613_PlaylistManager.isLoading(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio75613_track_types, R.array.Radio75613_track_files);
			if (mPlaylistExpandable)
			{
				mNeedRefreshAction = true;

				// Use a saved playlist if it's less than 24 hours old.
				loadPlaylist(!mShowingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A list that is not expandable is built synchronously and installed in the
				// adapter at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio75613_track_files,
						R.array.Radio75613_track_titles, R.array.Radio75613_track_descriptions,
						R.array.Radio75613_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				mPlaylist = trackExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// With the manager already loading, expandability is recomputed only on a fresh start,
			// since a restored bundle already holds it.
			if (savedInstanceState == null)
			{
				// Refreshing is allowed if playlist is expandable.
				mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Radio75613_track_types, R.array.Radio75613_track_files);
			}

			// Something is already running the playlist manager.
			if (Radio75613_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and show the ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded once, at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			mDisplayRotation = display.getRotation();
		}

		// Use theme color until we know what the toolbar image is.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept for onPrepareDialog and for saving the scroll
				// position; OK and cancel both mark the dialog closed.
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								mShowingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog aborts the lookup and removes the dialog
						// so a later request builds a new one.
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (mShareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a deferred progress request is
		// applied once the item is known.
		if (mNeedRefreshAction)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		mAudioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistAdapter can
				// restore it when the new list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String details = "";

				// The service's now-playing text is used unless it is the no_track placeholder,
				// and a shareable URI is appended after a space.
				if (mAudioService != null && mAudioService.hasTrack())
				{
					// Use the name of this track.
					String title = mAudioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						details = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = mAudioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (details.length() > 0)
						{
							details = details + " ";
						}
						details = details + currentItem.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
				{
					// Use the name of the current track.
					details = describeItem(mPlaylist.getCurrentItem());
				}

				// With nothing to describe, the share text names the app.
				String text = details.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, mAppAccentColor))
						: details;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items report unhandled, so the superclass also gets them and its answer
				// is returned.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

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

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and current track are saved on every pause.
		savePlaylistState();

		mRetainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			// Each optional row, with its heading and divider, is shown only when its text is
			// non-empty and hidden otherwise.
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				// Title
				TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistTextView != null)
					{
						artistTextView.setText(mTrackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
				}

				// Album
				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumTextView != null)
					{
						albumTextView.setText(mTrackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
				}

				// Year
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearTextView != null)
					{
						yearTextView.setText(mTrackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
				}

				// Shoutcast
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(mTrackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
				}

				// Description
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(mTrackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll position is applied after a post, once the description
						// has been laid out.
						final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position after layout.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
				}
				return;
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO)
		{
			// Chooses the lookup by item kind: live streams ask the stream for info, assets are
			// read from the APK, and anything else is fetched remotely.
			AudioItem audioItem = mGettingTrackInfo;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A stream whose URI equals mBadHtml skips the task and shows the dialog at
					// once with an empty result.
					if (isNewBadHtml(audioItem.uri))
					{
						mGettingTrackInfo = audioItem;
						Radio75613TrackInfoResultListener listener = new Radio75613TrackInfoResultListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						mTrackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, LoadResult.empty());
					return;
				}

				mGettingTrackInfo = audioItem;
				Radio75613ShowTrackInfoCallback listener = new Radio75613ShowTrackInfoCallback(this, audioItem);
				if (audioItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					mTrackInfoTask = task;
					try
					{
						String uri = audioItem.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the pending state is cleared and a blank
						// info dialog is posted instead.
						e.printStackTrace();
						mTrackInfoTask = null;
						mGettingTrackInfo = null;
						if (mHandler != null)
						{
							mHandler.post(new Radio75613ShowBlankTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}

				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				mTrackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}

			// Track no longer in playlist.
			if (mHandler != null)
			{
				// No pending item: an error runnable is posted instead of a lookup.
				mHandler.post(new Radio75613TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the pending types, and the stored track index is used only when the
		// first result is a grant.
		switch (requestCode)
		{
			case PERMISSION_CODE_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_CODE_SET_AS_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_CODE_SET_AS_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared in every case, granted or not.
		mPendingPermissionType = -1;
		mPendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists react: a manager status of EXPANDED triggers a new expand, and
		// SAVED reloads with a one-day age limit.
		if (mPlaylistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio75613_PlaylistManager.readStatus(this);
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
		// Marks a configuration-change retain; onPause clears the flag again.
		mRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (mGettingTrackInfo != null)
		{
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, mGettingTrackInfo);
		}

		outState.putString(SAVED_BAD_HTML, mBadHtml);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, mShowingTrackInfo);
		// The scroll position is read from the live view only while the info dialog is showing.
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

		outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, mProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, mNeedRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);

		outState.putString(SAVED_STATUS_TEXT, mStatusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!mServiceBound && !mServiceStartRequested)
		{
			// The START intent binds the audio service; mServiceStartRequested blocks a second
			// bind until onStop resets it.
			mServiceStartRequested = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBound)
		{
			// bindService's return value records whether the cache bind was accepted.
			mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field.
		if (mReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the broadcast receiver.
			mReceiver = new AudioServiceReceiver();
			if (mReceiver != null)
			{
				mBroadcastMgr.registerReceiver(mReceiver, filter);
			}
		}

		if (mRingtoneReceiver == null)
		{
			// Create and register the ringtone broadcast receiver.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null)
			{
				mBroadcastMgr.registerReceiver(mRingtoneReceiver, filter);
			}
		}

		if (mPlaylistReceiver == null)
		{
			// Create and register the playlist manager broadcast receiver.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null)
			{
				mBroadcastMgr.registerReceiver(mPlaylistReceiver, filter);
			}
		}

		// Brings the controls up to date at once if the service is already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved through the manager unless a save is already running.
		if (mPlaylistExpandable && !Radio75613_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// Flags are reset after unbinding so the next onStart binds again.
		if (mServiceBound)
		{
			unbindService(mAudioConnection);
			mServiceBound = false;
			mServiceStartRequested = false;
		}
		if (mCacheBound)
		{
			unbindService(mCacheConnection);
			mCacheBound = false;
			mCacheService = null;
		}

		if (mReceiver != null)
		{
			mBroadcastMgr.unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mRingtoneReceiver != null)
		{
			mBroadcastMgr.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}

		if (mPlaylistReceiver != null)
		{
			mBroadcastMgr.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}

		// The cached views are dropped so they are looked up again, which also makes
		// refreshPlaybackUi set the title again.
		mTrackTitleView = null;
		mSeekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintedColor)
	{
		// -1 leaves the controls background unchanged, and a tinted colour of -1 falls back to the
		// theme in applyToolbarColors.
		if (toolbarColor != -1)
		{
			mToolbarColor = toolbarColor;
			LinearLayout anchor = (LinearLayout)findViewById(R.id.music_controls);
			if (anchor != null)
			{
				anchor.setBackgroundColor(mToolbarColor);
			}
		}

		applyToolbarColors(tintedColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main);}

	/**
	 * Broadcast receiver for the ringtone setter service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before mPlaylist is replaced: true when the service has no list or
				// holds one equal to the old list.
				boolean isSameList = false;
				if (mAudioService != null
						&& (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)))
				{
					isSameList = true;
				}

				// A loaded list always starts with repeat off and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio75613_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced with the new list before mPlaylist changes, and the
					// loaded list is then saved again.
					syncServicePlaylist(playlist);
					mPlaylist = playlist;

					// Tell the adapter about the new playlist.
					refreshPlaylistAdapter();
					savePlaylist();

					if (isSameList)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (mAudioService != null && isPlayingOurPlaylist()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the manager is asked to rebuild it from resources.
				expandPlaylist();
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSameList = false;
				if (mAudioService != null
						&& (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)))
				{
					isSameList = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio75613_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					// The expanded list replaces mPlaylist first and is then synced; it is not
					// saved here, since the expand request asked the manager to save it.
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);

					// Tell the adapter about the new playlist.
					refreshPlaylistAdapter();

					if (isSameList)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 3;
					}
				}

				hideRefreshItem();
				return;
			}

			if (!"com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zaldedex.Classic.Country.Music.Radio75613.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has
					// an effect, hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver for the audio player service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingOurPlaylist())
			{
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show pause and stop blinking, Paused shows play and
				// blinks, and Stopped resets the progress.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (mAudioService != null)
						{
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null)
						{
							mSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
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
					default:
						break;
				}

				// The rows are redrawn after every state change so their indicators follow
				// playback.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
			{
				if (mSeekBar != null)
				{
					// SEEK_POSITION is a millisecond position, 0 when missing.
					int msec = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(msec);
					setTimeText(TimeFormatter.format(msec));
					return;
				}
				int msec = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(msec));
				return;
			}

			if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// A non-empty text is blanked while the service is stopped and the title is
					// not the placeholder, so a stopped player keeps an empty title.
					if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped
							&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					// Empty or missing text shows the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// An error broadcast shows its message in the title; a message of null leaves the
			// title as it is.
			if (!"com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
			{
				// There was a playback error.
				String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache service's item states in line with the playlist and
	 * the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio75613 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the UI thread and reads the activity's fields directly; the result says
			// whether any cache state changed.
			Playlist playlist = activity.mPlaylist;
			AudioCacheService cache = activity.mCacheService;
			AudioService audioService = activity.mAudioService;
			boolean changed = false;
			if (playlist != null && cache != null)
			{
				// Connectivity is read once, before the loop.
				boolean isConnected = NetworkState.isConnected();

				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Items are matched to the service's current item only when the service plays
					// this same playlist.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (cache.hasItem(uri))
							{
								// Is the file where the cache leads us?
								CacheItem cacheItem = cache.getItem(uri);
								// A pinned item stays pinned only while its file is present. An
								// unpinned downloaded item becomes pinned under the same
								// condition, or otherwise goes back to NONE.
								if (cacheItem.cached)
								{
									// A pinned item whose file is gone loses its flag.
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										cache.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item is pinned when its file exists and reset
									// to NONE when it does not.
									if (activity.cacheFileExists(cacheItem.fileName))
									{
										cache.setItemFlag(uri, true);
									}
									else
									{
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when online and only if they
								// are downloadable and not live streams.
								if (isConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										cache.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem))
								{
									// A PLAYING or STREAMING mark on anything but the current item
									// becomes STOPPED.
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item is marked STREAMING, PLAYING or PAUSED to match the
							// service; a stopped service leaves it unchanged.
							if (playingThisPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Nothing is playing. Don't sync with the audio service.
					int trackCount = playlist.size();
					// Without an audio service only the file reconciliation runs, with the same
					// rules as above.
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (cache.hasItem(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached)
								{
									if (activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									cache.setItemFlag(uri, false);
								}
								else
								{
									// Items neither pinned nor downloaded need no file check.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.cacheFileExists(cacheItem.fileName))
									{
										cache.setItemFlag(uri, true);
									}
									else
									{
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.mPlaylist != null)
			{
				AudioCacheService cacheService = activity.mCacheService;
			}

			// false when there was no playlist or no cache service.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.mRecyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
