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

public class Radio75588 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener,
               View.OnClickListener
{
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75588_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	int accentColor = -1;

	private String statusText;

	private static final String CACHE_KEY = "Radio75588_cache.dat";
	private static final String PLAYLIST_FILE = "Radio75588_playlist.json";
	private static boolean enabled = true;

	// Preference keys
	private static final String AUDIO_ACTIVITY_PREFERENCES = "com.zaldedex.Classic.Country.Music.AudioActivity";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	// Group IDs of the context menu items.
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION = 2;
	private static final int MENU_ID_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_CACHE_ONLY = 12;
	private static final int MENU_ID_CACHE_CANCEL = 13;
	private static final int MENU_ID_CACHE_PLAY = 14;
	private static final int MENU_ID_CACHE_DELETE = 19;

	private static final int MENU_ID_TRACK_PLAY = 15;
	private static final int MENU_ID_TRACK_PAUSE = 16;
	private static final int MENU_ID_TRACK_STOP = 17;
	private static final int MENU_ID_TRACK_RESET = 18;

	// Permissions requests.
	private static final int PERM_REQUEST_AUDIO_RINGTONE = 1;
	private static final int PERM_REQUEST_AUDIO_NOTIFICATION = 2;
	private static final int PERM_REQUEST_AUDIO_ALARM = 3;
	private int pendingPermRequest = -1;
	private int pendingPermArg = -1;

	// Track info dialog IDs.
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	// Use a toast for popups.
	private Toast toast = null;

	// The theme color for the toolbar and buttons.
	private int themeColor = -536870913;
	private int toolbarTintColor = -536870913;

	// The toolbar color.
	private int toolbarColor;

	// Indicates whether the AudioService is bound to this activity.
	private boolean serviceBound = false;

	// Indicates whether a start has been requested for the service.
	private boolean serviceStartRequested = false;

	// Indicators of whether the menu items are showing.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	// Indicates the time blink state.
	private boolean timeBlinkVisible = false;

	// The connection to the player service.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Save the connection.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Update the UI.
			isTimeDisplayEnabled();
			refreshPlayerUi();

			// Update buttons.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			// Set the playlist.
			if ((playlist != null) && (audioService != null))
			{
				// Check if the service has a playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means the service has nothing to play, so
				// it takes ours; otherwise ours is replaced only when both come from the same
				// source, so a different playlist that is already playing is left alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Use our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				else
				{
					// Check if the service's playlist has the same source.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service playlist instead of ours.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						// Update the playlist UI.
						PlaylistAdapter	adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				isCachingEnabled();

				// Start playback if requested.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	// Indicates whether the cache is bound to this activity.
	private boolean cacheBound = false;

	// The audio cache service.
	private AudioCacheService audioCacheService;

	// The cached media loader.
	private CacheListener mediaLoader;

	// Manages the connection to the cache service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Save the connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Activate the cache and merge the old cache file.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_KEY);
			isCachingEnabled();

			// Bring the list's cache states in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio75588.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The loader depends on the bound cache service, so it is dropped when the connection
			// is lost.
			mediaLoader = null;
			isCachingEnabled();
		}
	};

	private Playlist playlist;										// The current playlist.
	private SeekBar seekBar;										// The player's seek bar.
	private TextView currentTimeView;								// The time text (time_current).
	private TextView trackTitleView;								// The track title view.
	private ImageButton playButton;									// The play button.
	private ImageButton pauseButton;								// The pause button.
	private ImageButton stopButton;									// The stop button.


	private void applyToolbarTheme(int textColor)
	{
		// Set the theme color based on the toolbar theme.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = textColor;
			}
		}
		else
		{
			themeColor = textColor;
		}

		// Set the tint color based on the toolbar theme.
		toolbarTintColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarTintColor =
				ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		// Set the text colors in the UI.
		ImageView	imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null)
		{
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null)
		{
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView	tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		imgView = (ImageView) findViewById(R.id.stop);
		if (imgView != null)
		{
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows a short toast with the given text.
	 */
	private void showToast(String text)
	{
		// Make sure we have text.
		if ((text == null) || (text.length() <= 0))
		{
			return;
		}

		// Create the toast if necessary.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		// Show the popup.
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	// Indicates whether the playlist is expanded by the playlist manager.
	private boolean playlistExpandable;

	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	private static boolean isSeekingEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private boolean retainingInstance;

	// The layout manager that will be attached to the recycler.
	protected LinearLayoutManager layoutManager;

	// An application-specific refresh action menu item, if it exists.
	private MenuItem refreshMenuItem;

	// Indicates if we should start the refresh progress when the action becomes ready.
	private boolean refreshProgressPending;

	// Indicates if the refresh action is needed in the menu.
	private boolean needRefreshAction;

	// Indicates if we should immediately start playing when a service
	// has been bound.
	private boolean needsAutoPlay;

	// The actual RecyclerView that will be shown.
	protected RecyclerView recyclerView;

	// The track index that should start playing when the
	// service is bound; -1 means don't start.
	private int autoPlayTrack = -1;

	// The current time blink controller.
	private Blinker blinkController = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick toggles the time view, so two ticks make one full blink cycle; the
				// flag holds the state to apply on the next tick.
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// A runnable for updating the current play time.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has no position; the seek bar is still
					// set to -1 but the text falls back to "0:00".
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself every 1000 ms only while the service is
					// playing; once playback stops the chain ends and refreshPlayerUi or a state
					// broadcast has to restart it.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Radio75588.this.progressUpdater, 1000L);
					}
					// With a seek bar present the time text is already updated above, so the
					// branch below runs only when there is no seek bar.
					return;
				}
				isTimeDisplayEnabled();
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					// currentTimeView is not null-checked here; this branch assumes
					// setCurrentTimeText has just found the view.
					currentTimeView.postDelayed(Radio75588.this.progressUpdater, 1000L);
				}
			}
		}
	};

	// The last known bad HTML.
	volatile String lastBadHtml;

	// To support fast rotations, we need to track whether the track info
	// dialog is showing and its values, mainly trackInfoScrollY.
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;

	// The display rotation when the activity was created.
	private int displayRotation = -1;

	// The handler to use for posting information from background threads.
	private final Handler handler = new Handler();

	/**
	 * Whenever a a new playlist is set or the old one is changed, call this
	 * method to refresh the view.
	 */
	private void updatePlaylistView()
	{
		// Make sure we have a recycler view.
		if (recyclerView == null)
		{
			return;
		}

		// Update the UI.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio75588));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Load the last list index.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playback if needed.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// The flag is true when both playlists share a source, despite its name; a paused
				// service is restarted only when it holds a different playlist, and a stopped
				// service is always restarted.
				boolean isNewPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isNewPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback isn't started, so a later
				// refresh won't jump to it.
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track or the auto-play flag nothing is played; the early
				// return also leaves needsAutoPlay unchanged.
				if (!needsAutoPlay)
				{
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isNewPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isNewPlaylist))
				{
					playTrack(0);
				}
			}

			// Cleared on every path that reaches here, whether or not playback actually started.
			needsAutoPlay = false;
		}
	}

	/**
	 * Returns a SharedPreferences instance for the audio preferences.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Gets the current playback order.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// The mode that setPlaybackOrder keeps in the preferences, SEQUENTIAL until one is set.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString(PLAYLIST_MODE,
			Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Sets the current playback order.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode,
		String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by its enum name; readers must use valueOf with the same
				// names, so renaming a ShuffleMode constant loses the saved setting.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name like PLAYLIST_MODE, so renaming a RepeatMode constant breaks
				// previously saved values.
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Returns true if the specified HTML is not the last known
	 * bad HTML. If null is passed, returns false.
	 */
	private boolean isNewHtml(String html)
	{
		// A null lastBadHtml never equals a non-null html, so any non-null value counts as new
		// until a bad one has been recorded.
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the cached file exists.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		// Short-circuit order matters: the path lookup runs only when the cache service is bound
		// and the file name is non-empty.
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Static bridge that lets code outside this class's own methods reach the private
	 * showTrackInfo.
	 */
	static void showTrackInfo(Radio75588 radio, AudioItem item, LoadResult info)
	{
		radio.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Radio75588 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75588 radio)
	{
		radio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75588 radio)
	{
		radio.infoTask = null;
		return null;
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track
	 * if the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds our playlist instance there is nothing to remap,
				// and only the player state is copied below.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing a different source keeps its own playlist; the method
					// returns without touching the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it still points at the item the
					// service is playing; otherwise the current item is looked up in the new list,
					// first by item and then by its uri.
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one past the end of the new list leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the playback state lets savePlaylistState store a state that matches the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows the specified permission popup dialog.
	 */
	private void showPermissionDialog(String prompt,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog =
			new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Updates the play and pause button visibility as needed.
	 */
	private void updatePlaybackButtons(boolean isPlaying)
	{
		// Make required updates.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Make sure we have controls to update.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the user is playing the current playlist (either playing or
	 * paused).
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the current time text.
	 */
	private void setCurrentTimeText(String text)
	{
		// Get the time view if necessary.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// Set the text.
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns true if this is a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone, so ringtone options aren't hidden when
		// the service can't be queried.
		return (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns true if we're allowed to modify settings.
	 *
	 * @return true if it's permitted to modify settings
	 */
	private boolean canWriteSettings()
	{
		// Write-settings is a special permission only from Android 6.0 (API 23); earlier versions
		// grant it at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Calls the system to request write permissions.
	 */
	private void requestWriteSettingsPermission(final int reqCode, final int itemPosition)
	{
		// Save the request so we can call back later.
		pendingPermRequest = reqCode;
		pendingPermArg = itemPosition;

		// Show the dialog.
		String promptText = getString(R.string.write_settings_permission_request);
		showPermissionDialog(promptText,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// Every path except the positive button clears the pending request, so a
						// stale item position is never reused later.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermRequest = -1;
							pendingPermArg = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.zaldedex.Classic.Country.Music");
							intent.setData(uri);
							// Request code 50 must match the check in onActivityResult, which
							// resumes the pending ringtone action.
							startActivityForResult(intent, 50);
							break;

						default:
							pendingPermRequest = -1;
							pendingPermArg = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermRequest = -1;
					pendingPermArg = -1;
				}
			});
	}

	/**
	 * Set the track status based on its properties.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;

		// Get the title view if necessary.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// Set the text.
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Expands the current playlist.
	 */
	private void expandPlaylist()
	{
		// Create the intent to expand the playlist in the background
		// and send the result via broadcasts.
		Intent playlistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio75588_PlaylistManager.class);

		// Create the playlist expander and send all the commands.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = ("Radio75588/radio_playlist_401260_432666_75588");
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = (getClass().getName());

		// Save the playlist expander in the manager.
		Radio75588_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add the resources to expand.
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio75588_track_files);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio75588_track_titles);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio75588_track_descriptions);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio75588_track_types);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service.
		startService(playlistIntent);

		// Start the refresh animation.
		startRefreshAnimation();
	}

	/**
	 * Refreshes the player's UI elements.
	 */
	private void refreshPlayerUi()
	{
		// Make sure we have a service and that it's playing the current playlist.
		if (audioService == null)
		{
			return;
		}
		if (!isPlayingCurrentPlaylist())
		{
			return;
		}

		// Set the current time text in the time bar.
		if (audioService.hasTrack())
		{
			// Show the track title if the view isn't set yet.
			if (trackTitleView == null)
			{
				// The title is set only when the view reference was dropped (by onStop or
				// playTrack), so a title already set by a broadcast isn't overwritten.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Update the current time text.
			int currentTime = audioService.getPosition();
			String startTimeText;
			if (currentTime != -1)
			{
				startTimeText = TimeFormatter.format(currentTime);
			}
			else
			{
				startTimeText = "0:00";
			}
			setCurrentTimeText(startTimeText);

			// Queue another update while playing.
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying)
			{
				// Only one update is posted here; progressUpdater then reschedules itself while
				// playback continues.
				if (currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}

		// Update buttons.
		updatePlaybackButtons(audioService.isPlaying());
	}

	/**
	 * Starts the progress animation, if it exists.
	 */
	private void startRefreshAnimation()
	{
		// Start the progress bar animation.
		if (refreshMenuItem != null)
		{
			// Starts the refresh action's progress view; when the menu isn't built yet the request
			// is kept in refreshProgressPending and replayed by onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}

	/**
	 * Stops the progress animation, if it exists.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Saves the current index of the list view and the playlist state.
	 */
	private void savePlaylistState()
	{
		// Save the first complete visible position.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no item is fully visible, for example with an empty list, so index 0 is
			// saved instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// Save it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save the position.
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null)
					{
						// Saved together with the list index so the play state and current track
						// match the scroll position.
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Indicates the action being processed when permission has been granted.
	 */
	private void setRingtoneWithPermission(int type, final int itemNum)
	{
		// Save the request so we can call back later.
		pendingPermRequest = type;
		pendingPermArg = itemNum;

		// Make sure we can save a ringtone.
		boolean permissionGranted = false;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = true;
		}

		// Act on the result.
		if (permissionGranted)
		{
			switch (type)
			{
				// The three request codes map one-to-one onto RingtoneManager sound types; any
				// other code leaves the request unhandled.
				case PERM_REQUEST_AUDIO_RINGTONE:
				case PERM_REQUEST_AUDIO_NOTIFICATION:
				case PERM_REQUEST_AUDIO_ALARM:
					int soundType =
						type == PERM_REQUEST_AUDIO_RINGTONE ? RingtoneManager.TYPE_RINGTONE :
						type == PERM_REQUEST_AUDIO_NOTIFICATION ? RingtoneManager.TYPE_NOTIFICATION :
						RingtoneManager.TYPE_ALARM;
					setAsSound(itemNum, soundType);
					break;

				default:
					break;
			}

			pendingPermRequest = -1;
			pendingPermArg = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				// Show the dialog.
				String promptText = getString(R.string.file_save_permission_request);
				showPermissionDialog(promptText,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermRequest = -1;
									pendingPermArg = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// Uses the saved pendingPermRequest as the request code, which
									// onRequestPermissionsResult maps back to a sound type.
									ActivityCompat.requestPermissions(Radio75588.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
									break;

								default:
									pendingPermRequest = -1;
									pendingPermArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermRequest = -1;
							pendingPermArg = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
	}

	/**
	 * Saves the current playlist.
	 */
	private void savePlaylist()
	{
		// Start the service.
		Intent playlistIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.action.SAVE",
			null,
			this,
			Radio75588_PlaylistManager.class);
		playlistIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		// Save the playlist in the manager.
		Radio75588_PlaylistManager.setCurrentPlaylist(playlist);

		// Send the intent.
		startService(playlistIntent);
	}

	/**
	 * Loads the current playlist.
	 */
	private void loadPlaylistService(long maxAgeInMilliseconds)
	{
		// Start the service.
		Intent loadIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.action.LOAD",
			null,
			this,
			Radio75588_PlaylistManager.class);
		loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The play and stop controls for the UI.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		// Get the view's ID.
		final int id = v.getId();
		switch (id)
		{
			case R.id.play:
				if (audioService != null)
				{
					// The service is given this playlist before every play so the play button
					// always plays the list shown here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// Without a playlist this falls back to track 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
					// Player type 3 is sent with every play request from this activity, the same
					// value used when binding in onStart.
					startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					// Send the action.
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Send the action.
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:

				// If not playing the current playlist, just move the index but
				// don't start playing.
				if (isPlayingCurrentPlaylist())
				{
					// audioService is not null-checked here because isPlayingCurrentPlaylist has
					// just returned true, which requires a service.
					Intent previousIntent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(previousIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						// recyclerView is set in onCreate, so it is non-null whenever a click can
						// arrive.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
				break;

			case R.id.next:

				// If not playing the current playlist, just advance the index but
				// don't start playing.
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
				break;

			default:
				break;
		}
	}

	/**
	 * Indicates the type of player to use.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// The audio service.
	private AudioService audioService;

	// Listens for information from the audio service.
	private AudioServiceReceiver audioServiceReceiver;

	// The ringtone service receiver.
	private SetRingtoneReceiver ringtoneReceiver;

	// The playlist manager receiver.
	private PlaylistManagerReceiver playlistReceiver;

	// The local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	// The task for syncing the cache's items with the playlist.
	private CacheSyncTask cacheSyncTask;

	/**
	 * The currently selected track to update.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The AsyncTask that will get the track info for the specified path.
	 */
	TrackInfoTask infoTask;

	/**
	 * Creates the UI elements.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set the base values to continue.
		super.onCreate(savedInstanceState);

		// Create something that will perform a broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title.
		setToolbarTitle(R.string.Radio75588_activity_title);

		// Inflate the "music_controls" view stub into the player controls layout
		// and get the controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 keeps the inflated controls under their own ids, which the
			// findViewById calls below rely on.
			stub.setInflatedId(View.NO_ID);
			View stubInflate = stub.inflate();
			if (stubInflate == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set the button listeners.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Attach the recycler view and its layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Should set this if changes in content cannot change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Set the layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the default color scheme.
		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// Restore the saved state.
		boolean needsLoad = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was in progress when the activity was
			// destroyed; needsLoad then forces a fresh playlist load further down.
			needsLoad = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any extras that have been passed into this activity.
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// If we're not loading a playlist, check if we need to create or expand one.
		needsAutoPlay = false;
		// Creating or expanding the playlist is skipped while the playlist manager is already
		// loading, so a rotation doesn't start a second load; the later PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast supplies the playlist instead.
		if (!Radio75588_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio75588_track_types,
				R.array.Radio75588_track_files);

			// If the playlist is expandable, load it through the playlist manager.
			// Otherwise, build it from the resources and display it.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load only a recent playlist, unless track info is showing or pending.
				long maxAge = 24 * 60 * 60 * 1000;
				// The playlist expires after 24 * 60 * 60 * 1000 = 86,400,000 ms (one day); a
				// maxAge of 0 forces a reload so that restored track info or a pending info fetch
				// can find its item in the loaded playlist.
				if (showingTrackInfo || needsLoad)
				{
					maxAge = 0;
				}

				loadPlaylistService(maxAge);
			}
			else
			{
				// Create the playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = ("Radio75588/radio_playlist_401260_432666_75588");
				expander = expander.fromResources(this,
					R.array.Radio75588_track_files,
					R.array.Radio75588_track_titles,
					R.array.Radio75588_track_descriptions,
					R.array.Radio75588_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = (getClass().getName());
				playlist = expander.build();

				// Update the UI.
				updatePlaylistView();
			}
		}
		else
		{
			// Set the progress indicator if we're already expanding a playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio75588_track_types,
					R.array.Radio75588_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio75588_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Make the volume controls adjust music streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Save the rotation.
		WindowManager	windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply default toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Early steps to start playing a track. Called only from UI.
	 */
	private void playTrack(final int trackPosition)
	{
		// Let the playlist know the new state now.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackPosition);
		}

		// Get the item to play.
		AudioItem item = null;
		// The item comes from the adapter, so an index the adapter can't resolve returns without
		// starting the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackPosition);
		}
		if (item == null)
		{
			return;
		}

		// Start the player service.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackPosition);
			startService(startIntent);
			// Dropping the view reference makes refreshPlayerUi fetch the new track's title.
			trackTitleView = null;
			// If the service isn't bound yet, binding here delivers onServiceConnected, which
			// refreshes the UI; the start intent itself has already been sent.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Calls the system to perform the action after permissions are possibly
	 * granted.
	 */
	private void setAsSound(final int position,
		final int soundType)
	{
		// Make sure external storage is available.
		String state = Environment.getExternalStorageState();
		// Ringtones are written to external storage, so anything other than MEDIA_MOUNTED,
		// including read-only storage, aborts with a message.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// Cannot get external storage to write.
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType));
			Toast.makeText(this,
				message,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		// Check for a playlist.
		if (playlist == null)
		{
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		// Get the item that was tapped.
		AudioItem item = null;
		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}
		if (item == null)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		// We can't set a ringtone from a stream.
		if (item.type.isLiveStream())
		{
			String streamMessage = getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(soundType));
			Toast.makeText(this, streamMessage, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure we have phone service to set a ringtone.
		if (!hasPhoneService() &&
			(soundType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		// Start processing the ringtone.
		Intent task = new Intent(this, SetRingtoneService.class);
		task.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
		task.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		task.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(task);
	}

	/**
	 * Returns the name of the sound type.
	 */
	private String getSoundTypeName(int soundType)
	{
		int messageId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;

			default:
				// Callers only pass the three RingtoneManager types; anything else is a
				// programming error.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(messageId);
	}

	/**
	 * Shows a context menu for the item that was long-tapped.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int itemNumber)
	{
		// Don't process if the item number isn't valid.
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(itemNumber))
		{
			return;
		}

		// Set the menu title.
		final AudioItem contextItem = playlist.getItem(itemNumber);
		if (contextItem != null)
		{
			menu.setHeaderTitle(contextItem.title);
			// The item number goes in as the menu item id, and onContextItemSelected reads it back
			// as the playlist index.
			menu.add(MENU_ID_TRACK_INFO, itemNumber, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add the menu items that are allowed.
		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(MENU_ID_RINGTONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(MENU_ID_NOTIFICATION, itemNumber, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(MENU_ID_ALARM, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(MENU_ID_SHARE, itemNumber, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles clicks in the list.
	 */
	@Override
	public void onItemClick(final int itemNumber)
	{
		// Make sure we have an item number.
		if (itemNumber < 0)
		{
			return;
		}

		// Start the track.
		playTrack(itemNumber);

		// Get the analytics names.
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles menu item selections.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection.
		final int menuItemIndex = item.getItemId();
		// The item id carries the playlist index and the group id selects the action; -1 marks an
		// item without an index.
		if (menuItemIndex != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_ID_RINGTONE:
					if (ringtoneAllowed)
					{
						// Check that we have permission to write outside my app.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(PERM_REQUEST_AUDIO_RINGTONE, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_AUDIO_RINGTONE, menuItemIndex);
						}
					}
					break;

				case MENU_ID_NOTIFICATION:
					if (notificationAllowed)
					{
						// Check that we have permission to write outside my app.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(PERM_REQUEST_AUDIO_NOTIFICATION, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_AUDIO_NOTIFICATION, menuItemIndex);
						}
					}
					break;

				case MENU_ID_ALARM:
					if (alarmAllowed)
					{
						// Check that we have permission to write outside my app.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(PERM_REQUEST_AUDIO_ALARM, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERM_REQUEST_AUDIO_ALARM, menuItemIndex);
						}
					}
					break;

				case MENU_ID_SHARE:
					if (shareAllowed)
					{
						String trackText = "";

						// Share it.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(menuItemIndex);
							if (shareItem != null)
							{
								trackText = buildNowPlayingText(shareItem);
								// buildNowPlayingText always adds the listening_to wording, so
								// this fallback applies only when that string itself formats to
								// empty text.
								if (trackText.length() == 0)
								{
									String displayName = AppUtils.getAppName(this, accentColor);
									trackText =
										getString(R.string.listening_to, displayName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case MENU_ID_CACHE_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						final AudioItem menuItem = playlist.getItem(menuItemIndex);
						if ((menuItem != null) && menuItem.isDownloadable() &&
							!menuItem.type.isLiveStream())
						{
							// Each play request gets its own id so its PendingIntent isn't merged
							// with an earlier one for a different track.
							int playRequestId = RequestCodes.next();
							Playlist cachePlaylist = playlist;
							final String trackTitle = menuItem.title;

							// Create the action to start playing the track when
							// downloaded.
							Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", menuItemIndex);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
							if (cachePlaylist != null)
							{
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
									cachePlaylist.id);
							}

							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
								Radio75588_PlaylistManager.getActionPrefix());

							if ((trackTitle != null) && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", trackTitle);
							}

							// Create the playlist load intent to reload the playlist if necessary.
							Intent loadIntent =
								Radio75588_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILE);
							// The load intent lets the player reload this playlist if it is no
							// longer in memory when the download finishes.
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(),
								loadIntent,
								0);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

							// Create a pending play intent that will start playing the track.
							PendingIntent contentIntent = PendingIntent.getService(this,
								playRequestId,
								playIntent,
								0);
							if (contentIntent != null)
							{
								// If the audio cache service is available, use it.
								// Otherwise, start the service.
								if (audioCacheService != null)
								{
									// A bound cache service downloads directly; otherwise the
									// request goes through an intent that starts the service.
									audioCacheService.startDownload(menuItem.uri,
										false,
										true,
										contentIntent);
								}
								else
								{
									Intent cacheIntent =
										new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
										menuItem.uri);
									cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
										contentIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;

				case MENU_ID_CACHE_ONLY:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(menuItemIndex);
						if ((downloadItem != null) && downloadItem.isDownloadable() &&
							!downloadItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(downloadItem.uri);
							}
							else
							{
								Intent cacheIntent =
									new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
									downloadItem.uri);
								cacheIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case MENU_ID_CACHE_PLAY:
				case MENU_ID_TRACK_PLAY:
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_ID_CACHE_DELETE:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(menuItemIndex);
						if (deleteItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(deleteItem.uri);
							}
							else
							{
								Intent deleteIntent =
									new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI",
									deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case MENU_ID_CACHE_CANCEL:
					// Cancelling needs a bound cache service; there is no intent fallback here as
					// there is for download and delete.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem cancelItem = playlist.getItem(menuItemIndex);
						if (cancelItem != null)
						{
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;

				case MENU_ID_TRACK_PAUSE:
					// Pause and stop apply only when the service plays this playlist and the
					// long-tapped row is its current track.
					if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemIndex)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case MENU_ID_TRACK_STOP:
					if ((audioService != null) && (playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemIndex)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(stopIntent);
					}
					break;

				case MENU_ID_TRACK_RESET:
					if ((audioService != null) && (playlist != null))
					{
						boolean reset = false;
						// For the current track the player position is reset as well; for other
						// tracks only the stored progress is set to 0.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(menuItemIndex), 0);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_ID_TRACK_INFO:
					if (playlist != null)
					{
						// Make sure we have an item to show.
						AudioItem trackInfoItem = playlist.getItem(menuItemIndex);
						if (trackInfoItem != null)
						{
							trackInfoItem.type.isLiveStream();

							// Display the status dialog, which starts the task.
							pendingTrackItem = trackInfoItem;
							// Showing this dialog starts the info fetch in onPrepareDialog, which
							// reads pendingTrackItem.
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the specified track information dialog.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		// Clear the status.
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			// Posted to the main-thread handler because task callbacks may arrive from other
			// threads while the dialogs must be changed on the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, info);
					// A new result always opens scrolled to the top; only rotation restores a
					// saved scroll position.
					trackInfoScrollY = 0;

					// Remember we're showing.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills out the track info strings for the dialog.
	 */
	private void setTrackInfo(AudioItem item, LoadResult info)
	{
		String shoutcast;
		// LoadResult.empty() is compared by identity and marks that there is no stream metadata,
		// so only the item title is shown.
		if (info != null && info != LoadResult.empty())
		{
			String newlineText = System.getProperty("line.separator");
			String title;
			if (info.getStreamTitle().length() > 0)
			{
				title = item.title + newlineText + newlineText + info.getStreamTitle();
			}
			else
			{
				title = item.title;
			}
			trackInfoTitle = title;
			String YES_STRING = getString(R.string.metadata_status_online);
			String NO_STRING = getString(R.string.metadata_status_offline);
			String HAS_SEVERAL_LISTENERS = getString(R.string.metadata_current_listeners,
				info.currentListeners,
				info.uniqueListeners);
			String HAS_THIS_MANY_PEAK =
				getString(R.string.metadata_peak_listeners, info.peakListeners);
			String HAS_THIS_MANY_LISTENERS =
				getString(R.string.metadata_max_listeners, info.maxListeners);
			String IS_AT_THIS_BITRATE =
				getString(R.string.metadata_bitrate, info.bitrate);
			// A non-zero status is shown as online; the stream details follow, one per line,
			// separated by the platform line separator.
			shoutcast = (info.status != 0 ?
				YES_STRING :
				NO_STRING) +
				newlineText +
				HAS_SEVERAL_LISTENERS +
				newlineText +
				HAS_THIS_MANY_PEAK +
				newlineText +
				HAS_THIS_MANY_LISTENERS +
				newlineText +
				IS_AT_THIS_BITRATE;
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;

		// Fill out the other strings.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Binds the player and registers the receivers.
	 */
	@Override
	protected void onStart()
	{
		// Do the base call to start.
		super.onStart();

		// Update the player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start the user interface.
		if (!serviceBound && !serviceStartRequested)
		{
			// Start the audio service.
			serviceStartRequested = true;
			Intent audioIntent =
				new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			// Player type 3 matches the value sent with play requests from this activity.
			audioIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register the receiver for the audio service.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the receiver for the ringtone service.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the receiver for the playlist manager.
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the UI.
		refreshPlayerUi();
	}

	/**
	 * Unbinds the player and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless it's already being saved.
		if (playlistExpandable && !Radio75588_PlaylistManager.isBusySaving(this))
		{
			savePlaylist();
		}

		// Kill any cache sync process.
		if (cacheSyncTask != null)
		{
			// The task reads activity fields, so it is cancelled before the services are unbound
			// and the views dropped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service.
		if (serviceBound)
		{
			// Unbinding also clears serviceStartRequested so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Unregister the receivers.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Get rid of the player controllers.
		trackTitleView = null;
		seekBar = null;

		// Make sure the progress action is stopped.
		stopRefreshAnimation();
	}

	/**
	 * Saves local state before any rotation and unbinding from services.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Do the base class operation.
		super.onSaveInstanceState(outState);

		// Save the item whose info is being fetched.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the last bad HTML.
		outState.putString("LastBad7Html", lastBadHtml);

		// Store if dialogs are showing and their settings.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view; when the view is missing the
		// earlier value is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View svView = trackInfoView.findViewById(R.id.scrollview);
			if (svView != null)
			{
				trackInfoScrollY = svView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info status.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save status for the progress action.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status for the text views.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore the base state.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list state when paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the list position and the playlist state.
		savePlaylistState();

		// Assume we haven't called onRetainCustomNonConfigurationInstance().
		retainingInstance = false;
	}

	/**
	 * Refreshes an expandable playlist when coming back to this activity.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Determine what to do next with the playlist.
			PlaylistStatus status = Radio75588_PlaylistManager.getStatus(this);
			// An expanded playlist is expanded again on return, while a saved one is reloaded only
			// when older than 86,400,000 ms (one day).
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Only load if it's old.
				loadPlaylistService(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Marks that the instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		// Do the base class retain method.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show or remove the share action.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// This inner check is always true once the outer one passes.
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep the refresh action only if it's needed.
		if (needRefreshAction)
		{
			// The refresh item is kept so the animation can start once the menu exists; a pending
			// request is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * User clicks a toolbar Item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// Save the current list index.
				savePlaylistState();

				// Expand the playlist.
				expandPlaylist();

				// Get the analytics names.
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items set the mode but still fall through to the base class handler.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			default:
				handled = false;
				break;

			case R.id.share:

				// Get the best thing to share.
				String shareText = "";
				// The service's now-playing text is preferred; the playlist's current item is used
				// only when the service has no track.
				if ((audioService != null) && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
						!nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Fall back to a generic text.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this,
						accentColor));
				}

				// Share it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}

		return handled;
	}

	/**
	 * Creates the dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;

			case DIALOG_GETTING_INFO:
				final ProgressDialog progress =
					new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel the task.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							// The progress dialog is removed only when a task was running;
							// otherwise cancelling just closes it.
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Formats up a string telling what the user is listening to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText;

		String titleText = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				titleText = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				titleText = item.uri;
			}
		}

		nowPlayingText = getString(R.string.listening_to, titleText);

		return nowPlayingText;
	}

	/**
	 * Prepares the UI elements to be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Do the base class operation.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:

				if (showingTrackInfo && (trackInfoView != null))
				{
					// Set the title.
					TextView trackLabel =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackLabel != null)
					{
						String titleText;
						if (trackInfoTitle == null ||
							trackInfoTitle.length() <= 0)
						{
							titleText =
								getString(R.string.track_has_no_title);
						}
						else
						{
							titleText = trackInfoTitle;
						}
						trackLabel.setText(titleText);
					}

					// Set the artist. Hide it if no artist.
					boolean hasArtist;
					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null)
					{
						hasArtist = this.trackInfoArtist
							.length() > 0;
					}
					else
					{
						hasArtist = false;
					}
					if (hasArtist)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							String artistName;
							artistName = trackInfoArtist;
							artistText.setText(artistName);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					// Set the album. Hide it if no album.
					boolean hasAlbum;
					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null)
					{
						hasAlbum = this.trackInfoAlbum
							.length() > 0;
					}
					else
					{
						hasAlbum = false;
					}
					if (hasAlbum)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							String artistName;
							artistName = trackInfoAlbum;
							albumText.setText(artistName);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					// Set the year. Hide it if no year.
					boolean hasYear;
					View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null)
					{
						hasYear = this.trackInfoYear
							.length() > 0;
					}
					else
					{
						hasYear = false;
					}
					if (hasYear)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							String artistName;
							artistName = trackInfoYear;
							yearText.setText(artistName);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					// Set the shoutcast. Hide it if no shoutcast.
					boolean hasShoutcast;
					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null)
					{
						hasShoutcast = this.trackInfoShoutcast
							.length() > 0;
					}
					else
					{
						hasShoutcast = false;
					}
					if (hasShoutcast)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							String artistName;
							artistName = trackInfoShoutcast;
							shoutcastText.setText(artistName);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Set the description. Hide it if no description.
					boolean hasDescription;
					View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null)
					{
						hasDescription = this.trackInfoDescription
							.length() > 0;
					}
					else
					{
						hasDescription = false;
					}
					if (hasDescription)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							String artistName;
							artistName = trackInfoDescription;
							descriptionText.setText(artistName);
							descriptionText.setVisibility(View.VISIBLE);

							// Set the scroll position.
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the dialog lays out the new
								// text; scrolling earlier would be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_INFO:

				// Make sure we have an item to use.
				final AudioItem item = pendingTrackItem;
				if (item == null)
				{
					if (handler != null)
					{
						// Without a pending item, for example after a cancel during rotation, the
						// progress dialog is closed through a posted Radio75588TrackInfoErrorRunnable.
						handler.post(new Radio75588TrackInfoErrorRunnable(this));
					}
					return;
				}

				// Determine the track type.
				if (item.type.isLiveStream())
				{
					// Check if we already have info.
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						Radio75588TrackInfoResultListener streamCallback = new Radio75588TrackInfoResultListener(this, item);

						// Start the get information task.
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					// Save the pending track.
					pendingTrackItem = item;

					// The callback from the task.
					Radio75588ShowTrackInfoCallback callback = new Radio75588ShowTrackInfoCallback(this, item);

					// Use the content type to determine what to get.
					if (item.isAsset())
					{
						// Create the AsyncTask to get information on the local file.
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;

						// Get the file handle.
						String filePath;
						try
						{
							String trackFileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// An empty or null folder means the track name is used as the asset
							// path without a folder prefix.
							if ((folder == null) ||
								("".equals(folder)))
							{
								filePath = trackFileName;
							}
							else
							{
								filePath = folder + "/" + trackFileName;
							}

							// Start the task.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Radio75588ShowBlankTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Start the get information.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	/**
	 * Handles the result of a storage permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// Handle the request.
		switch (requestCode)
		{
			case PERM_REQUEST_AUDIO_RINGTONE:
				// An empty results array means the request was interrupted and is treated as
				// denied.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERM_REQUEST_AUDIO_NOTIFICATION:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERM_REQUEST_AUDIO_ALARM:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the permissions request.
		pendingPermRequest = -1;
		pendingPermArg = -1;
	}

	/**
	 * Called with the result of the write settings request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only handle permission requests.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must be set; a cancel or denial clears them so a returning settings
				// screen does nothing.
				if ((pendingPermRequest != -1) && (pendingPermArg != -1))
				{
					setRingtoneWithPermission(pendingPermRequest, pendingPermArg);
				}
			}
			else
			{
				pendingPermRequest = -1;
				pendingPermArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Syncs the cache states of the playlist's items in the background.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio75588 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Make sure we have a playlist and a cache service.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean changed = false;
			if ((currentPlaylist != null) && (cacheService != null))
			{
				boolean hasCellular = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist =
						currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;

					// Check each track's cache status.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = currentPlaylist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (cacheService.hasItem(uri))
							{
								// If the cached file is gone, flag it as not available.
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached entry stays available only when the file still
									// exists; a missing file marks it unavailable.
									if (!activity.isCacheFileAvailable(cacheItem.fileName))
									{
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCacheFileAvailable(cacheItem.fileName))
									{
										cacheService.setItemFlag(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Start queued downloads, stop playing states of other tracks.
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads restart only when downloads are allowed; playing or
								// streaming states of tracks that aren't current become STOPPED.
								if (hasCellular && status == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.download(track.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !isCurrent))
								{
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If this is the current track, save its state.
							if (playingThisPlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// cache status.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service the current track can't be checked.
					int count = currentPlaylist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = currentPlaylist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (activity.isCacheFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.isCacheFileAvailable(cacheItem.fileName))
									{
										cacheService.setItemFlag(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task never touches the list.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				// Refresh the list.
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The PlaylistManager service receiver for this service sets the playlist and resumes playing
	 * if so requested.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Receives status from the PlaylistManagerService and reacts accordingly.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist loadedPlaylist;

			// Process the action.
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// We loaded the playlist. Hand it to the service if it plays
				// this playlist or none.
				boolean startPlaying = false;
				// startPlaying is decided before the playlist is replaced, so the check compares
				// against the old playlist.
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist)))
				{
					startPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// The manager publishes the loaded playlist through a static slot; null leaves the
				// current playlist unchanged.
				loadedPlaylist = Radio75588_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Loaded playlists always get the default repeat mode and the current order
					// instead of their stored values.
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;

					// Update the UI.
					updatePlaylistView();

					// Save the playlist.
					savePlaylist();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekingEnabled();
					isTimeDisplayEnabled();
					refreshPlayerUi();

					// Blink the time if the current playlist is paused.
					if ((audioService != null) &&
						isPlayingCurrentPlaylist() &&
						(audioService.getState() ==
							AudioService.PlaybackState.Paused))
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
					isCachingEnabled();
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that found no usable saved playlist falls back to expanding it from
				// resources.
				expandPlaylist();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlaying = false;
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist)))
				{
					startPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				loadedPlaylist = Radio75588_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Update the UI.
					updatePlaylistView();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				stopRefreshAnimation();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75588.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Caught an error. If we're expanding, stop the progress. If saving or loading, ignore.
				String statusString =
					intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has a
					// visible effect, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from the audio service.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Receives status from the AudioService and reacts accordingly.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore events for other playlists.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			// Process the action.
			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
			{
				// The audio service changed state.
				String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:

						// Get the now playing text for newly prepared tracks.
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlaybackButtons(true);

						// Since this is a new track, make sure we're not blinking.
						if (blinkController != null)
						{
							if (currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// While preparing, indicate the position is zero.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:

						isSeekingEnabled();
						isTimeDisplayEnabled();
						refreshPlayerUi();
						updatePlaybackButtons(true);
						if (blinkController != null)
						{
							if (currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Stopped:

						// Set the seek bar to the first position.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlaybackButtons(false);

						// Stop blinking the current time view.
						if (blinkController != null)
						{
							if (currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Clear the track status unless it shows "no track".
						if ((statusText != null) &&
							!(statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					case Paused:

						updatePlaybackButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// Update the item's status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Play time changed. Show it.
					int newTime = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newTime);
					setCurrentTimeText(TimeFormatter.format(newTime));
				}
				else
				{
					// Play time changed. Show it.
					isTimeDisplayEnabled();
					int newTime = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(newTime));
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text has changed. Show it.
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() ==
						AudioService.PlaybackState.Stopped)
					{
						// While stopped, new text only replaces "no track"; otherwise the title is
						// blanked so stale text isn't shown.
						if ((statusText != null) &&
							!(statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
			{
				// Show the error in the track title.
				String errorMessage = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	/**
	 * Listens for ringtone related messages.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
