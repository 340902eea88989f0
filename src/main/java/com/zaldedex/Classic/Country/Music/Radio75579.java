/*
 * Runs one radio playlist screen. The list comes either straight from resource arrays or from
 * Radio75579_PlaylistManager, which loads, expands and saves it and reports back by local
 * broadcast; a RecyclerView shows it. Playback is handed to a bound AudioService through intents
 * and direct calls, and AudioCacheService tracks cached copies. onStart binds both services and
 * registers three receivers, and onStop undoes all of it; in between, playerConnection and the
 * receivers keep the title, time, seek bar and play/pause buttons in step. Preparing dialog 3
 * starts a background track info lookup, and dialog 2 displays the trackInfo fields.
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

public class Radio75579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Sent as MAX_AGE_MILLISECS with the manager's LOAD
	 * request by onCreate and onRestart.
	 */
	private static final long EXPAND_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	private static final long EXPAND_PLAYLIST_ASAP_DELAY = 0; // as soon as possible

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * All three receivers register through this local manager, so they only get broadcasts sent
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static boolean enabled = true;
	/**
	 * bindingInProgress is set just before bindService and cleared with serviceBound in onStop;
	 * together they keep onStart from binding again while an earlier bind has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Taken from the binder in playerConnection and nulled only in onDestroy, so it can outlive an
	 * unbind; code that uses it checks for null, directly or through isCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Holds bindService's return value from onStart and is set true again on connection; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Started on every cache service connection and cancelled in onStop; it reads this activity's
	 * fields from a background thread.
	 */
	private Radio75579.PlaylistCacheSyncTask cacheTask;
	/**
	 * Static, so all instances share it; isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and sharing passes it
	 * to AppUtils.getAppName when the text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * Kind of the pending sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
	 * is also the request code given to requestPermissions, so onRequestPermissionsResult can map
	 * the answer back.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The playlist position of the pending ringtone request. -1 means nothing is pending.
	 */
	private int permissionItemPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both set up in onCreate. The layout manager's first fully visible row is what
	 * savePlaybackState stores and refreshPlaylistList scrolls back to.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list on screen. onServiceConnected swaps in the service's instance when the two are
	 * isSameAs, and the manager receiver swaps in the manager's instance after a load or
	 * expansion.
	 */
	private Playlist playlist;

	private CacheListener cacheNotice;

	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog is first built.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. Saved only while the dialog shows, reset to 0 for
	 * each new result, and applied by a posted scrollTo when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Text for dialog 2; onPrepareDialog hides a section's heading, separator and text when its
	 * field is null or empty. The fields are package-private, so other classes in the package can
	 * set them, and all of them go into the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@SuppressWarnings("FieldCanBeLocal")
	private MenuItem refreshMenuItem;
	/**
	 * True while dialog 2 should show. Set just before showDialog(2), cleared by the dialog's OK
	 * button and by cancel, and saved; onCreate uses it to choose the playlist load's age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Saved under the LastBad7Html key. isNewHtml compares a live stream's URI with it to choose
	 * between starting a StreamInfoTask and showing an empty result.
	 */
	volatile String lastBadHtml;
	private boolean autoPlayFirst;
	/**
	 * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu then expands
	 * the refresh item. Kept across recreation under StartProgressWhenActionReady.
	 */
	private boolean refreshProgress;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * it is true.
	 */
	private boolean needRefreshAction;

	/**
	 * Item whose details are being fetched. Set before showDialog(3), read by onPrepareDialog to
	 * start the lookup, cleared when a result arrives or the lookup is cancelled, and saved so
	 * onCreate knows a lookup was pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; dialog 3's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;

	private boolean retainingInstance;

	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. When true the manager
	 * loads, expands and saves the list, onRestart refreshes it and onStop saves it; when false
	 * onCreate builds the list itself.
	 */
	private boolean playlistExpandable;

	/**
	 * As set here, onCreateContextMenu adds only the track info and share entries; the ringtone,
	 * notification and alarm entries stay off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean shareMenuEnabled = true;

	/**
	 * Looked up lazily by setTimeText and resetProgress. onStop drops seekBar, so resetProgress
	 * looks it up again; while it is null, progress updates only change the time text.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Found in onCreate after the controls stub is inflated, each with this activity as click
	 * listener; updatePlayPauseButtons shows one of play and pause at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int rotation = -1;

	/**
	 * applyToolbarTheme replaces the toolbar defaults: toolbarColor tints the play, pause and stop
	 * icons and colours the title and time text.
	 */
	private int swatchColor;
	private int toolbarColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;

	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none.
	 * Whichever of onServiceConnected and refreshPlaylistList meets it first with both a playlist
	 * and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * statusText mirrors the last title text and is saved, so a recreated activity shows it before
	 * the service sends new text. onStop and playTrack null the view so updatePlayerUi rewrites
	 * the title.
	 */
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; lookup results and dialog changes are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Blink tick for the time view while paused; startBlinking and stopBlinking drive it from the
	 * playback state.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text once, then reposts itself after 1000 ms only while the
	 * service is playing, so the loop ends by itself after a pause or stop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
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
					// The repost goes on the seek bar when it exists, else on the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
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

	/**
	 * Static bridge to the private showTrackInfo for classes outside this one, such as the stream
	 * info listener; the item and result pass through unchanged.
	 */
	static void showTrackInfo(Radio75579 radio, AudioItem item, LoadResult trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * These three helpers each reset one field used by the track info flow and return the value
	 * just stored.
	 */
	static int resetTrackInfoScroll(Radio75579 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75579 radio)
	{
		radio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75579 radio)
	{
		radio.infoTask = null;
		return null;
	}

	/**
	 * Builds share text for one item and wraps it in the listening_to string, so even a null item
	 * yields that string with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String metadata = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				String data;
				if (haveAlbum || haveArtist || haveYear) {
					data = title + " (";
					// Album, artist and year are joined with ", " in that order, skipping empty
					// ones. Example: title "Blue", no album, artist "Trio", year "1970" gives
					// "Blue (Trio, 1970)"; with none of the three it is just "Blue".
					if (haveAlbum) {
						data += album;
						if (haveArtist)
							data += ", " + artist;
						if (haveYear)
							data += ", " + year;
					} else if (haveArtist) {
						data += artist;
						if (haveYear)
							data += ", " + year;
					} else if (haveYear) {
						data += year;
					}
					data += ")";
				} else {
					data = title;
				}
				// data holds the non-empty title here, so a space always separates it from the
				// URI.
				if (item.hasShareableUri()) {
					if (data.length() > 0)
						data += " ";
					data += item.uri;
				}
				metadata = data;
			} else {
				// Without a title the URI alone is used; a null or empty URI leaves the text
				// empty.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					metadata = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, metadata);
	}

	/**
	 * Stores the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles. Cancel, any other button
	 * or dismissing clears the stored request.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemPosition)
	{
		permissionRequestCode = type;
		permissionItemPosition = itemPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionItemPosition = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionItemPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
		});
	}

	/**
	 * Needs external storage write permission. Granted: types 1, 2 and 3 map straight to ringtone,
	 * notification and alarm. Not granted: either a rationale dialog whose OK asks for it, or a
	 * direct request; the answer comes to onRequestPermissionsResult with the type as request
	 * code.
	 */
	private void setRingtoneWhenPermitted(int type, final int itemPosition)
	{
		// Stored first, since the rationale dialog and onRequestPermissionsResult read them later.
		permissionRequestCode = type;
		permissionItemPosition = itemPosition;
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio75579.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionItemPosition = -1;
										break;
									default:
										permissionRequestCode = -1;
										permissionItemPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionItemPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Any other type sets nothing, but the pending request is still cleared.
			switch (type) {
				case 1:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemPosition = -1;
		}
	}

	// ==========================================================
	// AndromoActivity method overrides:

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio75579_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour: the controls keep their background, but the text colour below
		// is still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int textColor)
	{
		// -1 means: take the text color from the toolbar theme
		if (textColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			toolbarColor = textColor;
		}

		// The tint starts as the text colour and is refined from the toolbar theme when that
		// attribute resolves to a non-zero resource id.
		toolbarTint = toolbarColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
		}

		// SRC_IN recolours each icon with toolbarColor while keeping the icon's own alpha as its
		// shape.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio75579_activity_title);

		// The controls live in a ViewStub replaced by radio_controls; setInflatedId(View.NO_ID)
		// leaves the inflated root with the id it has in that layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not set yet, and this activity handles their clicks in
		// onClick.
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

		// The RecyclerView must exist in audio_main, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Starts from the saved ShowingTrackInfo flag and also becomes true when a pending item
		// was saved, so either case counts in the load below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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
			// The saved status text is shown at once, before the service reports anything.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The extras are read only on a fresh start, so recreation does not queue the same
		// auto-play track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// The manager is not loading or expanding yet. An expandable playlist is loaded from its saved
		// file. The age limit is one day normally, or zero when track info is showing or pending.
		// Otherwise the playlist is built directly from resources and the list is filled at once.
		if (!Radio75579_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75579_track_types,
					R.array.Radio75579_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the options menu.
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? EXPAND_PLAYLIST_MAX_AGE_MILLISECS :
						EXPAND_PLAYLIST_ASAP_DELAY);
			} else {
				// A list that does not need the manager is built here from the resource arrays and
				// shown at once, without waiting for a manager broadcast.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio75579/radio_playlist_401260_432666_75579";
				Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio75579_track_files,
						R.array.Radio75579_track_titles, R.array.Radio75579_track_descriptions,
						R.array.Radio75579_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle follows the mode kept in the audio preferences; repeat always starts
				// OFF.
				loaded.shuffleMode = getPlaybackMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistList();
			}
		} else {
			// The manager is already at work on the playlist. Expandability is worked out again only on a
			// fresh start, because after recreation it comes from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75579_track_types,
						R.array.Radio75579_track_files);
			}
			// A running expansion shows refresh progress now, or flags it for onCreateOptionsMenu
			// if the menu does not exist yet.
			if (Radio75579_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The binding intent carries the START action and player type 3; BIND_AUTO_CREATE creates
		// the service if it is not running. The two flags block a second bind while one is
		// pending.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns false when the bind fails; the flag then stays false, so the next
		// onStart tries again.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Service broadcasts for state, now-playing text, position, track change and errors;
			// AudioServiceReceiver ignores them unless the service plays this playlist.
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Manager outcomes for this screen's playlist: loaded, not loaded, saved, expanded,
			// and errors.
			IntentFilter filter = new IntentFilter(
					"com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates the controls straight away when audioService survives from before; a fresh bind
		// updates them in onServiceConnected instead.
		updatePlayerUi();
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is set only when the title
	 * view has not been looked up, which onStop and playTrack arrange by nulling it; time,
	 * progress loop and buttons then follow the service.
	 */
	private void updatePlayerUi()
	{
		if (audioService != null && isCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Removing first keeps a single progress loop running.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from stopped, an expandable list is refreshed by manager status: EXPANDED
		// starts a new expansion, SAVED a load limited to one day, any other status nothing. The
		// ad banner is refreshed only for expandable lists.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio75579_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(EXPAND_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stops any lookup and forgets the pending item and service reference before the activity
		// goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves only when the manager is not saving or expanding, so that work is not overlapped.
		if (playlistExpandable && !Radio75579_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync loop checks isCancelled on each item, so cancelling ends the pass early.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindingInProgress is cleared together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// The cache service reference goes with its binding, whereas audioService is kept until
		// onDestroy.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Both views are looked up again on next use; the null title view also lets updatePlayerUi
		// rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Collapses the refresh item's action view when the menu exists and clears any deferred
	 * request either way.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		} else {
			// the menu is not ready yet; show the progress once it is created
			refreshProgress = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onPause()
	{
		// List position and player state are written on every pause; refreshPlaylistList reads
		// listIndex back to restore the scroll.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Only a non-null pending item is written; onCreate reads an absent key as null.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it is showing; otherwise the key is
		// skipped and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshProgress);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as with an empty list; 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored by the time onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share entry is forced into the toolbar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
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

		// Without the refresh action the item is removed and the field nulled, so
		// showRefreshAction and hideRefreshAction only change flags.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed is applied now.
			if (refreshProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// result marks the item as handled here; the shuffle items, repeat items without a
		// playlist and unknown ids go on to the base class.
		boolean result = false;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		int id = menuItem.getItemId();
		switch (id) {
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as an intent with the service's own stop action instead of a
					// direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves list and player state, then asks the manager to expand the playlist again.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.share: {
				// Text preference: the service's now-playing text unless it is the no_track
				// placeholder, plus a shareable URI; without a track, the selected playlist item;
				// as a last resort the app name.
				String metadata = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						metadata = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (metadata.length() > 0)
							metadata += " ";
						metadata += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					metadata = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (metadata.length() == 0) {
					metadata = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, metadata);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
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
		}

		if (result) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Applies the mode to the local list and the service's list, which may be the same object, and
	 * stores its name under PLAYLIST_MODE for getPlaybackMode. A null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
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
		SharedPreferences prefs = getAudioPrefs();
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

	/**
	 * Repeat mode goes to the service through its setRepeatMode and to the local list, and is
	 * stored under REPEAT_MODE; a non-empty message shows as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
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
	 * One Toast object is reused, so a new message updates the visible toast rather than queueing
	 * another.
	 */
	private Toast toast = null;
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; others go to playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. An invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position from onCreateContextMenu; the group id picks the action.
		int itemPosition = menuItem.getItemId();
		if (itemPosition != -1) {
			int group = menuItem.getGroupId();
			Intent intent;
			AudioItem item;

			String shareText;
			switch (group) {
				case 6:
					// The item type does not change the path here: the item is stored and dialog 3
					// is shown, and onPrepareDialog picks the lookup from the type.
					if (playlist != null && ((item = playlist.getItem(itemPosition)) != null)) {
						if (item.type.isLiveStream()) {
							pendingTrackItem = item;
							showDialog(3);
						} else {
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Sound entries first need the system write-settings permission; with it,
					// setRingtoneWhenPermitted handles the storage permission, otherwise the user
					// is asked and onActivityResult continues.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(1, itemPosition);
						} else {
							requestWriteSettingsPermission(1, itemPosition);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(2, itemPosition);
						} else {
							requestWriteSettingsPermission(2, itemPosition);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(3, itemPosition);
						} else {
							requestWriteSettingsPermission(3, itemPosition);
						}
					}
					break;
				case 4:
					// Shares the selected row's text; a missing playlist or item gives an error
					// toast instead.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							item = playlist.getItem(itemPosition);
							if (item != null) {
								shareText = buildNowPlayingText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					// Download then play, for downloadable items that are not live streams. The
					// AudioService PLAY intent for this row is wrapped in a PendingIntent and
					// passed with the download request, and a PendingIntent for the manager's load
					// of the saved file travels inside it as PLAYLIST_LOAD_INTENT.
					if (playlist != null && ((item = playlist.getItem(itemPosition)) != null)) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// PendingIntents with equal intents and equal request codes are
							// treated as one, and with flags 0 the older one keeps its extras, so
							// each takes its code from RequestCodes.next().
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent;
							Intent loadIntent;
							Intent playIntent;
							playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
									itemPosition);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
									Radio75579_PlaylistManager.getActionPrefix());
							String title = item.title;
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
							}
							loadIntent = Radio75579_PlaylistManager.createLoadIntent(this, "Radio75579_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service when connected, else starts
								// AudioCacheService with an equivalent DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				case 12:
					// Download only: no autoplay intent, and the fallback intent sets AUTOPLAY to
					// false.
					if (playlist != null && ((item = playlist.getItem(itemPosition)) != null)) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							} else {
								intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback.
					if (playlist != null && ((audioCacheService != null) &&
							((item = playlist.getItem(itemPosition)) != null))) {
						audioCacheService.cancelDownload(item.uri);
					}
					break;
				// Both groups play the row, as onItemClick does.
				case 14:
				case 15:
					playTrack(itemPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause here and stop below act only when the row is the service's current
					// track in this same playlist; auto-start is turned off first.
					if (audioService != null && (playlist != null) &&
							(playlist.isSameAs(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(itemPosition))) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && (playlist != null) &&
							(playlist.isSameAs(audioService.getPlaylist())) &&
							(playlist.isCurrentIndex(itemPosition))) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Rewinds a row: its saved cache progress goes to 0 and, when it is the
					// service's current track in this playlist, the service position is reset too.
					// The list redraws only after such a change.
					if (audioService != null && (playlist != null)) {
						boolean needUiUpdate = false;
						if ((playlist.isSameAs(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(itemPosition))) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
							}
							needUiUpdate = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(itemPosition), 0);
								needUiUpdate = true;
							}
						}
						if (needUiUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the row's cached copy, through the bound service or a DELETE intent.
					if ((playlist != null) && ((item = playlist.getItem(itemPosition)) != null)) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can refill it
			// on each show; OK and cancel both clear showingTrackInfo, so a later recreation does
			// not reopen it.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling works only while a task exists: it stops the task, forgets
						// the item and removes the dialog so the next showDialog(3) builds it
						// afresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog. For dialog 2 the artist, album, year, shoutcast and description
		// sections show heading, separator and text only when their field has text; an empty title
		// shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				String title;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The offset is applied in a posted runnable, after the new text is laid
						// out, because a ScrollView clamps scrollTo to content it has not measured
						// yet. It is restored only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingTrackItem: StreamInfoTask for live
			// streams, AssetInfoTask for assets and RemoteTrackInfoTask for other items.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network and opens
					// dialog 2 with LoadResult.empty().
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						Radio75579TrackInfoResultListener listener = new Radio75579TrackInfoResultListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingTrackItem = item;
					Radio75579ShowTrackInfoCallback listener = new Radio75579ShowTrackInfoCallback(this, item);

					// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
					// or empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null)) {
								if (!"".equals(folder)) {
									filename = folder + "/" + filename;
								}
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
						} catch (IOException e) {
							// openFd throws when the asset is missing or stored compressed; the
							// lookup state is cleared and Radio75579ShowBlankTrackInfoRunnable is
							// posted for the item instead.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio75579ShowBlankTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				// Without a pending item there is nothing to look up, so the error runnable is
				// posted.
				handler.post(new Radio75579TrackInfoErrorRunnable(this));
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// Null is never new; any other string is new unless it equals lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final LoadResult trackInfo)
	{
		// The lookup state is cleared at once on the calling thread; the dialog swap is posted so
		// it runs on the handler's main thread, whichever thread delivered the result.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(3);
							setTrackInfo(item, trackInfo);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	private void setTrackInfo(AudioItem item, LoadResult trackInfo)
	{
		String shoutcast;
		// With a real result the stream title and a statistics block are added; otherwise only the
		// item title is used and the block is empty. Artist, album and year are always emptied.
		if (trackInfo != null && trackInfo != LoadResult.empty()) {
			String nl = System.getProperty("line.separator");
			// Example: item title "Hits" and stream title "Blue" give "Hits", a blank line, then
			// "Blue"; an empty stream title leaves just "Hits".
			if (trackInfo.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + trackInfo.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines joined by the line separator: online when status is non-zero, else
			// offline; current and unique listeners; peak; maximum; bitrate.
			shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
							trackInfo.uniqueListeners) + nl +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share one click listener, which tells them apart by which; dismissing with
		// back goes to the cancel listener.
		dialog = builder.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used when opening the write-settings screen. The permission is
		// rechecked with canWriteSettings instead of relying on resultCode; if granted, a stored
		// request continues into setRingtoneWhenPermitted, else it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionItemPosition != -1)) {
					setRingtoneWhenPermitted(permissionRequestCode, permissionItemPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the sound types from setRingtoneWhenPermitted, and an empty
		// grantResults counts as denied. The pending request is cleared afterwards for every code,
		// including ones passed to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permissionItemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionItemPosition = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			// Play gives the service the local playlist and asks it to start at that playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local selection moves and the list redraws, or an error toast shows
				// without a playlist.
				if (isCurrentPlaylist()) {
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
			} else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Shuffle toggles on the mode stored in the audio preferences, not on the
				// playlist's field, and confirms with a toast.
				boolean isSequential = (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL);
				if (isSequential) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service plays this playlist; whenever both buttons exist,
		// exactly one is visible.
		boolean showPauseButton = (isPlaying && isCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking()
	{
		if (blinkRunnable != null) {
			blinkRunnable.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time view visible, since the blink may have left it hidden.
		if (blinkRunnable != null && timeCurrentView != null) {
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// ==========================================================
	// ServiceConnections:

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's serviceReference supplies the service; the UI is brought up to date
			// before the playlists are reconciled.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();

			// A session already paused on this playlist restarts the blinking time display.
			if (audioService != null && isCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciling: a service playlist that isSameAs the local one replaces it, so the list
			// shows the service's live selection; a missing or empty service playlist receives the
			// local one; a different non-empty one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A pending auto-play track wins over autoPlayFirst and ends the method.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private boolean isCurrentPlaylist()
	{
		// True only with a bound service whose playlist isSameAs the local one; playback buttons,
		// receivers and UI updates check it.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Both cache file calls finish before the sync task starts reading cache entries.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio75579_cache.dat");
			// Brings the list's cache states in line with the files and the player.
			cacheTask = new PlaylistCacheSyncTask();
			// The task reads the activity's fields directly, so it is given the activity before
			// execute.
			cacheTask.activity = Radio75579.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheNotice = null;
		}
	};

	// ==========================================================
	// Broadcast receivers:

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int index;
			String text;
			RecyclerView.Adapter adapter;

			String action = intent.getAction();

			// Broadcasts are dropped entirely unless the service is playing this playlist.
			if (!isCurrentPlaylist())
				return;

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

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

					default:
						break;
				}

				// Every state broadcast redraws the list so the row states follow the player.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0.
					index = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(index);
					setTimeText(TimeFormatter.format(index));
				} else {
					index = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(index));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. While the service is stopped, new text
				// is blanked unless the current title is null or already no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the field changes: true when the service has no playlist or
				// one that isSameAs the current local one.
				boolean servicePlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio75579_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					// Runs while playlist still holds the previous list, so setPlaylistOnService
					// compares against it; the EXPANDED branch assigns first, so there the
					// comparison is with the new list.
					setPlaylistOnService(loadedPlaylist);
					playlist = loadedPlaylist;
					refreshPlaylistList();
					savePlaylist();
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean servicePlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio75579_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshPlaylistList();
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an expansion error changes the UI, by hiding the refresh progress; valueOf
				// throws for an unknown status string.
				String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// Separate from the activity's own getPreferences file: this one holds PLAYLIST_MODE and
		// REPEAT_MODE, the other listIndex and player state.
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The shuffle mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE",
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

	private void playTrack(int index)
	{
		AudioItem item = null;

		if (playlist != null) {
			// The local selection moves first; playback starts only if the adapter has an item at
			// the index and audioService is set, and the PLAY intent then carries the index.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updatePlayerUi rewrite the title.
			trackTitleView = null;
			// With the binding gone, the play intent also rebinds, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setTrackTitle(String status)
	{
		// statusText keeps the text even when the view is missing, so it can be saved and shown
		// later.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String resourceName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return resourceName;
	}

	private void setAsRingtone(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and phone service for ringtones; each failure has its own toast.
		// SetRingtoneService does the work with the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void expandPlaylist()
	{
		// Expansion runs in the manager: it is handed a newly built playlist with this screen's
		// path and modes, the four resource array ids, the file to save to and
		// SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED or an ERROR broadcast reports back.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio75579_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75579/radio_playlist_401260_432666_75579";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio75579_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio75579_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio75579_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio75579_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio75579_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75579_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress stays until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshAction();
	}

	private void refreshPlaylistList()
	{
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter;
		// The adapter is created on the first call and only gets the new playlist afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio75579));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackState, or 0 if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A pending auto-play track plays only when the service is stopped, or paused on
			// another playlist; it is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void loadPlaylist(long ageLimit)
	{
		// The manager gets the file name and the age limit in milliseconds; the outcome comes back
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.LOAD", null,
				this, Radio75579_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75579_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75579.PlaylistManager.action.SAVE", null,
				this, Radio75579_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
				"Radio75579_playlist.json");
		// The SAVE intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist first.
		Radio75579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a playlist to the service. When the service's list does not match the old field but
	 * isSameAs the new one, the new list's selection moves to the service's current item; a
	 * service list matching neither leaves everything unchanged and sets nothing.
	 */
	private void setPlaylistOnService(Playlist playlist)
	{
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Compared against the field, which still holds the old playlist when a loaded one
				// is passed in.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// keep the track that the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 4 whose item is not the service's current item, or
					// index -1, starts a search of the new list by item, then by URI; an index
					// that fails isValidIndex leaves the selection unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied onto the list whenever the service has a playlist and
				// the method has not returned early.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Checks the disk for the file at getItemPath's path; false when the cache service is
		// unbound or the name is null or empty. The sync task calls it from its background thread.
		AudioCacheService cache = audioCacheService;
		return cache != null && fileName != null && fileName.length() > 0 &&
				new File(cache.getItemPath(fileName)).exists();
	}

	private static String getAnalyticsEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// The write-settings permission exists from Build.VERSION_CODES.M on; older versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reconciles cache entries with reality off the main thread. Flags are cleared when the file
	 * is gone. Queued items start downloading on Wi-Fi. Play states follow
	 * the service. It returns true when the list needs redrawing.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Radio75579 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] parms)
		{
			AudioItem playingItem;
			String path;
			// References are copied once at the start, so a field replaced mid-pass does not
			// change the pass.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService player = activity.audioService;
			boolean result = false;

			if ((currentPlaylist != null) && (cache != null)) {
				boolean wifiConnected = NetworkState.isDownloadAllowed();
				if (player != null) {
					boolean sameTrack = currentPlaylist.isSameAs(player.getPlaylist());
					// With another playlist on the service, sameTrack is false: the play-state
					// step below marks no row, and rows in PLAYING or STREAMING become STOPPED.
					playingItem = (sameTrack ? player.getCurrentItem() : AudioItem.empty());
					int listSize = currentPlaylist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled())
							break;
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							path = item.uri;
							boolean isSameItem = item.isSameAs(playingItem);
							if (cache.hasItem(path)) {
								CacheItem cacheItem = cache.getItem(path);
								// A cached flag whose file is gone is cleared.
								if (cacheItem.cached) {
									boolean isFlagged = activity.isCachedFilePresent(cacheItem.fileName);
									if (!isFlagged) {
										cache.setItemFlag(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isFlagged = activity.isCachedFilePresent(cacheItem.fileName);
									if (isFlagged) {
										cache.setItemFlag(path, true);
									} else {
										cache.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items download only when NetworkState allows it, and only
								// if downloadable and not live.
								if (wifiConnected && (itemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING) ||
										(itemState == CacheItem.CacheState.STREAMING)) {
									if (!sameTrack || !isSameItem) {
										cache.setItemStatus(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves its row unchanged.
							if (sameTrack && isSameItem) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setItemStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										cache.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (player.isPaused()) {
									cache.setItemStatus(path, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; play states are left alone.
					int listSize = currentPlaylist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled())
							break;
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							path = item.uri;
							if (cache.hasItem(path)) {
								boolean isFlagged;
								CacheItem cacheItem = cache.getItem(path);
								if (cacheItem.cached) {
									isFlagged = activity.isCachedFilePresent(cacheItem.fileName);
									if (!isFlagged) {
										cache.setItemFlag(path, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									isFlagged = activity.isCachedFilePresent(cacheItem.fileName);
									if (isFlagged) {
										cache.setItemFlag(path, true);
									} else {
										cache.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list redraws only when a row changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
