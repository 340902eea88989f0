/*
 * Runs a radio screen that lists stations in a RecyclerView, plays them through a bound
 * AudioService and tracks per-item download state through a bound AudioCacheService. The playlist
 * comes either straight from resource arrays or from Radio75582_PlaylistManager, which is driven
 * by LOAD, EXPAND and SAVE intents and answers with local broadcasts. The PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts replace the playlist field, hand it to the service and redraw the
 * list. onStart binds both services and registers the receivers; onStop saves the playlist,
 * unbinds the services and unregisters the receivers. A one-second runnable, the receivers and a
 * blinker keep the title, time and buttons in step with the player.
 */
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
 * Passes itself to PlaylistAdapter as the item-click and context-menu listener, and to the control
 * buttons as their click listener, so all list and button input arrives in the methods below.
 */
public class Radio75582 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no accent color has been read yet; onCreate fills it from AppUtils.getAccentColor
	 * only while it is still -1. It is also passed to AppUtils.getAppName when building fallback
	 * share text.
	 */
	int accentColor = -1;

	/**
	 * Static, so one checker instance serves every instance of this screen; isParentReachable
	 * queries it with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Together with pendingItemIndex, holds a ringtone request while a permission dialog or the
	 * system settings screen is open. The value is the context-menu group (1 ringtone, 2
	 * notification, 3 alarm), which is also used as the permission request code. -1 means no
	 * request is pending, and every path that finishes or abandons a request resets both fields to
	 * -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences.getPlayerType on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Mirrors the last text given to setTrackTitle. It is saved and restored across recreation,
	 * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to
	 * decide whether to blank the title.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	/**
	 * Starting value only; onCreate calls applyToolbarColor(-1), which replaces it with the
	 * toolbar theme's text color whenever that theme resolves.
	 */
	private int textColor = -536870913;
	/**
	 * Tinted form of textColor, recomputed by applyToolbarColor whenever the toolbar theme can be
	 * resolved.
	 */
	private int activeColor = textColor;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds the boolean returned by bindService for the cache service, so a bind that is requested
	 * but not yet connected still counts as bound and onStart does not bind twice.
	 */
	private boolean cacheBound;
	/**
	 * Set only when onServiceConnected runs; onStop unbinds only when this is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call for the audio service that has not connected yet, so onStart does
	 * not issue a second bind. onStop clears it after unbinding so the next onStart binds again.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on; with their starting values only the share and track-info
	 * entries are added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * while this is set. It is saved in instance state under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when refreshNeeded is
	 * false; the refresh animation calls check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel fires; saved
	 * across recreation so the dialog contents can be rebuilt.
	 */
	boolean showingTrackInfo;

	// Set when the refresh animation should start once the refresh menu item exists.
	private boolean showRefreshProgress;
	/**
	 * Inflated in onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	/**
	 * Last toolbar swatch color other than -1, painted onto the music controls background.
	 */
	private int swatchColor;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to that thread's Looper; track-info
	 * results are posted through it to build dialogs there.
	 */
	private final Handler handler = new Handler();
	private Blinker blinker;
	/**
	 * Current cache-sync run, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Compared by isNewHtml against a live stream's uri; when they match, onPrepareDialog skips
	 * the stream metadata fetch. The value is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means no
	 * auto-play. Whichever of refreshPlaylistView or onServiceConnected runs first with a bound
	 * service and a playlist consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Requests playback of track 0 once the service and playlist are both available; onCreate sets
	 * it false, and the same two methods clear it after use.
	 */
	private boolean playFirstTrack;
	/**
	 * Whether the track resources describe a playlist that needs expanding; it drives loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private CacheListener cacheListener;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int screenRotationValue = -1;
	/**
	 * Item whose track info is being fetched. It is parcelled into saved state so that, after
	 * recreation, onPrepareDialog(3) can restart the fetch; it is cleared when a result arrives,
	 * on cancel, on failure and in onDestroy.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running metadata loader, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the track-info dialog. It is saved only while the dialog is showing and
	 * is reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog's sections; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The blinker's runnable toggles the time view each time it runs, which makes the elapsed time
	 * flash while playback is paused; it does nothing until timeCurrentView has been looked up.
	 */
	public Radio75582() {
		blinker = new Blinker(new Runnable() {
			public final void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // Streaming
						// The play action and target class are taken from the bound service
						// itself, so the intent reaches the same service class that was bound.
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Start at the playlist's current track.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3); // Streaming
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					if (isPlayingPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						// The service is not on this playlist, so only the local index moves; the
						// redraw lets the highlighted row follow it without starting playback.
						playlist.previous();

						// Update the list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null){
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update the list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.indicator_shuffle:
					// The current mode is read from the stored preference rather than from the
					// playlist, so the toggle works even before a playlist exists.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
					// counts as OFF, so the first tap then selects ONE_TRACK.
					switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the row saved by savePlaybackState. Pending auto-play is handled here only when the
	 * service is already bound; otherwise onServiceConnected handles it. For example, with
	 * autoPlayTrackIndex 2 and the service paused on another playlist, track 2 starts; if it is
	 * paused on this playlist, nothing starts, but the index is still reset to -1.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// create an instance of the custom adapter
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75582));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Always restore previous position.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) // Auto-play when stopped
					playTrack(autoPlayTrackIndex);
				else if (audioService.isPaused() && !isSamePlaylist) // Auto-play when paused unless paused on this playlist
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else if (playFirstTrack) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) // Auto-play when stopped
					playTrack(0);
				else if (audioService.isPaused() && !isSamePlaylist) // Auto-play when paused unless paused on this playlist
					playTrack(0);
			}
			// Cleared only inside the bound-service branch, so without a service the request waits
			// for onServiceConnected.
			playFirstTrack = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75582_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and with what the player is doing. The radio field must be set before execute, because
	 * doInBackground reads the activity's playlist and service fields through it. The returned
	 * Boolean tells onPostExecute whether any entry changed and the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75582 radio;

		@Override
		// Do the long-running work in here
		protected Object doInBackground(Object[] list) {
			boolean dirty = false;
			Playlist currentPlaylist = radio.playlist;
			AudioCacheService cacheService = radio.audioCacheService;
			AudioService audioService = radio.audioService;
			if (currentPlaylist != null && cacheService != null) {
				// Download permission is read once per pass, so a network change during the loop
				// affects only the next pass.
				boolean canDownload = NetworkState.isDownloadAllowed();
				AudioItem currentItem;
				if (audioService != null) {
					boolean playingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service is on another playlist, items are compared with an empty
					// item instead of the service's current track.
					currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = currentPlaylist.size();
					// The loop re-checks isCancelled on every item, so the cancel in onStop stops
					// the pass between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.hasItem(cacheUrl)) {
								CacheItem cacheItem = cacheService.getItem(cacheUrl);
								// An entry flagged as cached is kept only if its file name is
								// non-empty and the file exists under the cache service's item
								// path; otherwise the flag is cleared and the pass is marked
								// dirty.
								if (cacheItem.cached) {
									boolean validCacheFile = false;
									// A cache file counts as valid only when the file exists.
									// Otherwise the cached flag is cleared.
									if (cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
												validCacheFile = true;
										}
									}
									if (!validCacheFile) {
										cacheService.setItemFlag(cacheUrl, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validCacheFile = false;
									if (cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
												validCacheFile = true;
										}
									}
									if (validCacheFile)
										cacheService.setItemFlag(cacheUrl, true);
									else
										cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
									dirty = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are started here only when the network allows
								// it and the item is downloadable and not a live stream.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start queued downloads.
									if (item.isDownloadable() && !item.type.isLiveStream())
										cacheService.download(item.uri);
								}
								// An item that is not the one being played cannot be playing.
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !isCurrentItem) {
										cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// If the item is the currently playing item set the service cache state to whatever is actually happening.
							if (playingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STREAMING);
									else
										cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PLAYING);
									dirty = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							if (cacheService.hasItem(cacheUrl)) {
								CacheItem cacheItem = cacheService.getItem(cacheUrl);
								if (cacheItem.cached) {
									boolean validCacheFile = false;
									if (cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
												validCacheFile = true;
										}
									}
									if (!validCacheFile) {
										cacheService.setItemFlag(cacheUrl, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validCacheFile = false;
									if (cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getItemPath(cacheItem.fileName));
											if (file.exists())
												validCacheFile = true;
										}
									}
									if (validCacheFile)
										cacheService.setItemFlag(cacheUrl, true);
									else
										cacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
									dirty = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
			}

			// The flag is boxed because the raw AsyncTask signature returns Object.
			return new Boolean(dirty);
		}

		@Override
		protected void onCancelled() {
		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean)result;
			// Skips the redraw when the task was cancelled or nothing changed.
			if (!isCancelled() && dirty) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Update tracklist selection and current time.
			updateNowPlayingUi();

			// Now that the service is connected, we can find out whether we are playing a
			// playlist or not and update the blinker.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Pass the service our playlist, but only if it is not already playing.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without auto-starting. If the service
				// already holds the same playlist, this activity adopts the service's instance so
				// both share one current index and player state. A service on a different playlist
				// is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Play track if autoplay.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Defines callbacks for audio cache service binding, passed to bindService()
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio75582_cache.dat");
			// Bring the list's cache states in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio75582.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Recycler view item click listener
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Stores a playlist built by PlaylistExpander (path, modes and owner class) as the manager's
	 * current playlist, then sends EXPAND with the four resource array ids and the file to save
	 * to. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
	 * until then. Shuffle comes from the stored preference and repeat is always OFF.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75582_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio75582/radio_playlist_401260_432666_75582";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio75582_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75582_track_files);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75582_track_titles);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75582_track_descriptions);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75582_track_types);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75582_playlist.json");
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting it only if it is younger than
	 * maxAgeInMillis; 0 is passed when track info is being restored. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent readIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.LOAD", null, this, Radio75582_PlaylistManager.class);
		readIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75582_playlist.json");
		readIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
	    startService(readIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.action.SAVE", null, this, Radio75582_PlaylistManager.class);
		saveIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75582_playlist.json");
		// The SAVE intent carries only the file name, so the playlist has to be published to the
		// manager's static slot before the service is started.
		Radio75582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Called when the track metadata is loaded (or not).
	private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		trackInfoTask = null;
		pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Close the progress dialog before showing the track info.
					removeDialog(3);

					// With no result or an empty one, the dialog shows only the item title and the
					// listener-statistics section stays hidden.
					if (loadResult == null || loadResult == LoadResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty stream title goes under the item title after two line
						// separators; for example, title "Station" with stream title "Song" shows
						// "Station", a blank line, then "Song".
						trackInfoTitle = loadResult.getStreamTitle().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + loadResult.getStreamTitle() : item.title;
						// Builds five lines: online or offline (status other than 0 counts as
						// online), current and unique listeners, peak, maximum and bitrate, each
						// filled from the result's fields through a format string.
						trackInfoShoutcast = getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + System.getProperty("line.separator") + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + System.getProperty("line.separator") + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + System.getProperty("line.separator") + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + System.getProperty("line.separator") + getString(R.string.metadata_bitrate, loadResult.bitrate);
					}
					// Artist, album and year are always blanked for this screen, so
					// onPrepareDialog hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that takes the activity explicitly and delegates to the private
	 * showTrackInfo.
	 */
	static void showTrackInfo(Radio75582 radio, AudioItem item, LoadResult loadResult) {
		radio.showTrackInfo(item, loadResult);
	}

	/**
	 * Returns the new scroll value, 0, after resetting it on the given activity.
	 */
	static int resetTrackInfoScroll(Radio75582 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75582 radio) {
		radio.pendingAudioItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75582 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist; the receivers, buttons and now-playing updates all depend on this gate.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml; every other value counts
	 * as new.
	 */
	private boolean isNewHtml(String host) {
		return host != null && !host.equals(lastBadHtml);
	}

	/**
	 * Always yields "radio_event": "Radio" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		String baseClassName = "Radio";
		// Use a base class without the final line number to group calls.
		return baseClassName.toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Continue with the pending ringtone request if permission was granted.
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingItemIndex != -1)
					startSetRingtone(pendingPermissionCode, pendingItemIndex);
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as the flag.
			if (ringtoneEnabled && hasGsmPhone())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index travels as the item id, so -1 marks an entry that did not come from this
		// menu.
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The pending item must be set before showDialog(3), because
						// onPrepareDialog(3) reads it to start the metadata fetch.
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// When writing system settings is allowed, the request goes straight to the
				// storage-permission step; otherwise the user is first asked to grant
				// write-settings, and onActivityResult resumes from there.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						startSetRingtone(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						startSetRingtone(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						startSetRingtone(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
					return true;
				}
				break;
			case 4:
				// Shares the item's listening text as plain text; a missing playlist or item shows
				// a toast instead.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 11:
				// Download and play when done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play and load PendingIntents get separate request codes, so neither
						// one replaces the other when the system matches PendingIntents.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75582_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
						Intent loadIntent = Radio75582_PlaylistManager.createLoadIntent(this, "Radio75582_playlist.json");
						// Gives the audio service a way to reload this playlist from its file when
						// the play intent fires after the download finishes.
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the cache service is
						// started with a DOWNLOAD intent that carries the same autoplay
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12:
				// Download only.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Download only: the bound service is called directly, otherwise the
							// cache service is started with autoplay off.
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause (16) and stop (17) act only when the row is the service's current track on
				// this playlist; for any other row they fall through to the final return.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18:
				// Rewinds a row to the start. For the service's current track the player position
				// is reset as well as the cached progress; any other row needs the cache service
				// and only has its stored progress set to 0. The list is redrawn only if something
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete the downloaded file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups that fall out of their case also report true, so the share entry with no
		// playlist shows its toast and still consumes the selection.
		return true;
	}

	// Return false if this activity will do its own setting of
	// window custom-title layout.
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Separate from getPreferences(0); it holds the "PLAYLIST_MODE" and "REPEAT_MODE" entries
	 * written by the setters below.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The shuffle mode that setShuffleMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is set.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist (which may be the same
	 * object), stores it under "PLAYLIST_MODE" with a synchronous commit, then shows the toast if
	 * one was given; a null or empty toastText shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The service's mode is changed through its setter and this playlist's mode through its field;
	 * the value is stored under "REPEAT_MODE" and the optional toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Reuses a single Toast, so quick repeated taps replace the visible text instead of queueing
	 * several toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the toolbar theme's text color; if that theme attribute does not resolve,
	 * textColor keeps its previous value. activeColor is the theme's tint of that color. Play,
	 * pause, stop and the title and time texts are then recolored with textColor.
	 */
	private void applyToolbarColor(int newColor) {
		if (newColor == -1) { // Use theme default
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = newColor;
			}
		} else {
			textColor = newColor;
		}

		activeColor = textColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		// Apply to the player controls
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newColor) {
		// A swatch of -1 leaves the controls background unchanged; the text color is applied
		// either way.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null)
				view.setBackgroundColor(this.swatchColor);
		}

		applyToolbarColor(newColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
				// Saves scroll and player state first, then rebuilds the playlist through the
				// manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// Prefers the service's now-playing text (unless it is the no-track text) plus the
				// current item's shareable uri. If the service has no track, the playlist's
				// current item is used. If both give nothing, it falls back to the app name.
				String listeningText = "";
				if (audioService != null && audioService.hasTrack()) {
					// Check for now playing in case we are playing a shoutcast URL.
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds a space and the uri when
	 * it is shareable, and wraps the result in the listening_to string. For example, title "Song"
	 * with only artist "Band" gives "Song (Band)". An item without a title contributes just its
	 * uri, and a null item contributes an empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					listeningText = audioItem.title + " (";
					if (hasAlbum) {
						listeningText += album;
						if (hasArtist) {
							listeningText += ", " + artist;
							if (hasYear)
								listeningText += ", " + year;
						} else if (hasYear)
							listeningText += ", " + year;
					} else if (hasArtist) {
						listeningText += artist;
						if (hasYear)
							listeningText += ", " + year;
					} else if (hasYear)
						listeningText += year;

					listeningText += ")";
				} else {
					listeningText = audioItem.title;
				}

				if (audioItem.hasShareableUri()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					listeningText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Listens to the audio service's local broadcasts and updates the title, time, seek bar,
	 * buttons, blinker and list, ignoring every broadcast while the service is not playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If intent is not for the currently playing playlist, do nothing.
			if (!isPlayingPlaylist()) return;

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; Enum.valueOf throws for null or
				// any other value.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing resets the time and seek bar to zero, stops the blinker and shows
					// the pause button.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up lazily here because onStop drops the
						// reference.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts the blinker so the frozen time
						// flashes.
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}

				// Update tracklist selection
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is updated even when there is no seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String musicText = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the service is stopped, non-empty
				// text is replaced with an empty title unless the title currently shows the
				// no-track string.
				if (musicText == null || musicText.length() == 0) {
					musicText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// When stopped, clear the title unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							musicText = "";
					}
				}
				setTrackTitle(musicText);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

				// A non-null error message replaces the track title.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Receives the results that SetRingtoneService broadcasts; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded playlist replaces the field, is synced to
	 * the service and saved back; a failed load falls back to expansion; an expanded playlist
	 * replaces the field and ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If playlist loaded, sync it to our member variable.
			if ("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Flag whether the service has no playlist or is using this one.
				boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist =  Radio75582_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// Loaded playlists always start with repeat OFF and take the stored shuffle
					// mode.
					updatedPlaylist.repeatMode = repeatMode;
					updatedPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(updatedPlaylist);
					playlist = updatedPlaylist;
					refreshPlaylistView();
					savePlaylist();
					if (usePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Flag whether the service has no playlist or is using this one.
				boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist =  Radio75582_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (usePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name; Enum.valueOf throws for any
					// other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Finish the progress animation.
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's position and player state over to a replacement playlist before
	 * handing it to the service. For example, if the service is on track 3 and the new list holds
	 * that item at index 5, the new playlist's current index becomes 5. The item is looked up
	 * first as an item and then by uri; if neither finds it, the index stays unchanged.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Carry the service's current position over to the new playlist.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// This compares against the activity's playlist field, not newPlaylist. When they match,
				// no index is carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// Sanity check
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							// Also match by url in case user renamed track.
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					// An index that is not found leaves newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Runs whenever the service has a playlist, even when no index was carried over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the scroll row and, when a playlist exists, its player state name and current index
	 * into the activity-private preferences that refreshPlaylistView reads back. The playlist's
	 * playerState must not be null here, because name() is called on it.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

    	// Now save the first completely visible item for when we come back.
		// We save the first completely visible item because the first visible
		// can be mostly off the screen.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(0); // 0 - for private mode
		if (prefs == null)
			return;
    	SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
    	editor.putInt("listIndex", listIndex);

		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

    	// Commit the edits
    	editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio75582_activity_title);

		// Inflate the radio controls into their placeholder.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it with a new
			// one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view must exist in audio_main; later code calls getAdapter on it without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info counts as being restored when the dialog was showing or a fetch was still
			// pending.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;

		if (!Radio75582_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, an expandable playlist is requested from the saved file and
			// arrives by broadcast; a fixed playlist is built here from the resource arrays and
			// shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75582_track_types, R.array.Radio75582_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Accept a saved playlist up to a day old unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio75582/radio_playlist_401260_432666_75582";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio75582_track_files,
						R.array.Radio75582_track_titles,
						R.array.Radio75582_track_descriptions,
						R.array.Radio75582_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75582_track_types, R.array.Radio75582_track_files);
			if (Radio75582_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			screenRotationValue = defaultDisplay.getRotation();
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		// Scroll and player state are written on every pause.
		super.onPause();

		// Make sure we always write out our state.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pause button is shown only when playback is active on this playlist; otherwise the play
	 * button is shown. For example, while the service plays another playlist, this screen still
	 * shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the text still
		// survives recreation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Moves the playlist index to the row. It starts playback only when the adapter returns an
	 * item and the service is bound; otherwise only the index changes.
	 */
	private void playTrack(int trackIndex) {
		// Reset current playlist item in playlist.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// get the item that was clicked
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex);
			startService(service);
			// Dropping the cached title view makes the next updateNowPlayingUi set the title again
			// from the service.
			trackTitleView = null;

			// If the service is not bound yet, the play intent also binds it; otherwise the
			// now-playing views are refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				// Bind to the audio service.
				bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Sends the item, the playlist folder and the ringtone type to SetRingtoneService. It first
	 * requires mounted external storage, a valid index, a non-live item, and, for the ringtone
	 * type only, a phone radio. Each failed check shows its own toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Make sure storage is available for changing ringtone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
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
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
		        LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}
					   )
					   .setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If user cancels, tell the task not to deliver a result.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	// Fill in the dialog contents before it is shown.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title is replaced by the track_has_no_title string
						// instead of hiding the section.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);;
					lineView = trackInfoView.findViewById(R.id.artist_line);;
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);;
					lineView = trackInfoView.findViewById(R.id.album_line);;
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);;
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);;
					lineView = trackInfoView.findViewById(R.id.year_line);;
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);;
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);;
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);;
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);;
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);;
					lineView = trackInfoView.findViewById(R.id.description_line);;
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // Track info progress dialog
				final AudioItem item = pendingAudioItem;
				if (item != null) {
					// Live streams use StreamInfoTask unless their uri equals lastBadHtml, in
					// which case the dialog opens at once with an empty result.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingAudioItem = item;
							Radio75582TrackInfoResultListener streamListener = new Radio75582TrackInfoResultListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, LoadResult.empty());
						return;
					}
					pendingAudioItem = item;
					Radio75582ShowTrackInfoCallback listener = new Radio75582ShowTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when it is non-empty; for example,
							// folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
							// empty folder leaves "a.mp3".
							String mediaPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetPath : assetPath;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingAudioItem = null;
							if (handler != null)
								handler.post(new Radio75582ShowBlankTrackInfoRunnable(this, item));
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						// Start the asynchronous process
						remoteTrackInfoTask.execute(new String[]{item.uri});
					}
				}
				else {
					// With no pending item, an error runnable is posted instead of starting a
					// loader.
					if (handler != null)
						handler.post(new Radio75582TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If a saved playlist is available, reload it. Else, re-expand it.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio75582_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get any changed preferences.
		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bind to the audio service.
			Intent bindIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3); // Streaming
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registers the receiver and its intent filters
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Registers the receiver and its intent filters
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zaldedex.Classic.Country.Music.Radio75582.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Registers the receiver and its intent filters
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateNowPlayingUi();
	}

	/**
	 * Runs only while the service plays this playlist. The title is fetched only when no title
	 * view is cached, a position of -1 shows "0:00", and while playing any pending progressUpdater
	 * is removed before a new one is posted, so only one one-second chain runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Update current position even when paused so that blinker has something to work with.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setTimeText(TimeFormatter.format(seekPosition));
				else
					setTimeText("0:00");

				// Keep updating the position while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows the service position every second while it plays and stops rescheduling once it no
	 * longer plays. It posts through the seek bar when one is cached and through the time view
	 * otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				 if (seekBar != null) {
					 int seekPosition = audioService.getPosition();
					// Displays current track progress, text and seekbar.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update the progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
            	 } else {
					 int seekPosition = audioService.getPosition();
					 if (seekPosition != -1) {
						 setTimeText(TimeFormatter.format(seekPosition));
					 } else {
						 setTimeText("0:00");
					 }

					 if (audioService.isPlaying()) {
						 // Update the progress every second
						 timeCurrentView.postDelayed(progressUpdater, 1000);
					 }
				 }
			}
		}
	};

	/**
	 * From Android 6.0 (API 23) writing system settings needs a grant the user can revoke, so
	 * canWrite is checked; older versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns true when there is no TelephonyManager or when the phone type is anything other than
	 * NONE.
	 */
	private boolean hasGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then checks storage write permission. With the permission it sets the
	 * sound at once and clears the request. Without it, it either shows a rationale dialog first
	 * or asks directly, using the ringtone type as the request code, so the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void startSetRingtone(int ringtoneType, int itemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										return;
									default:
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										return;
								}
								// Reached only through the positive button; the other buttons
								// returned earlier after clearing the request.
								ActivityCompat.requestPermissions(Radio75582.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio75582.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionCode);
			}
		} else {
			// We already have permission, so set the ringtone.
			switch (pendingPermissionCode)
			{
				case 1:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset parameters.
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request and offers to open the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles. Any other button, or cancelling, drops the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
		pendingPermissionCode = ringtoneType;
		pendingItemIndex = itemIndex;
		showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								return;
							default:
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so the listeners passed in tell them apart
		// by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If the menu does not exist yet, showRefreshProgress remembers the request and
	 * onCreateOptionsMenu starts the animation once the refresh item is found.
	 */
	private void startRefreshAnimation() {
		showRefreshProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu built later does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		showRefreshProgress = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Make it always show as an icon in the toolbar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio75582_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false; // Make sure we don't try to do it again until we bind.
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			// The cache service reference is dropped on unbind so later code does not call into an
			// unbound service.
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			// Unregisters the receiver, so it is no
			// longer listening for broadcast intents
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

		// Always release view references.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
}
