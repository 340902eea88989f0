/*
 * Shows one radio playlist and drives its playback through a bound AudioService, a bound
 * AudioCacheService and a separate playlist manager service. onCreate builds the controls and
 * either asks the manager to load a saved playlist or builds one from resource arrays. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it.
 * Manager broadcasts replace the shared playlist field. Audio service broadcasts update the title,
 * time, seek bar and play/pause buttons, but only while the service holds this same playlist. Menu
 * choices and control taps become intents sent to the services, and background tasks gather track
 * metadata for the info dialogs.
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

public class Radio75570 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	static private boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last swatch color received in onToolbarSwatchReady, used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not fetched yet; onCreate fills it from AppUtils.getAccentColor, and the share
	 * fallbacks pass it on to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * The pending pair holds the requested sound type (1 ringtone, 2 notification, 3 alarm) and
	 * the track index while a permission dialog or the system settings screen is open. -1 in
	 * either field means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * The control views are looked up lazily by the helpers that use them. onStop nulls
	 * trackTitleView and seekBar so the next use fetches them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Default tint for the control icons and texts until applyToolbarColors replaces it with a
	 * theme or swatch color.
	 */
	private int tintColor = 0xdfffffff;
	private int secondaryTintColor = 0xdfffffff;

	/**
	 * Flipped by the blinker on each tick so the time view alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread;
	 * showTrackInfo and the track info error paths rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Set from the binder in playbackConnection. serviceBound follows connect and disconnect, and
	 * bindingPending stops onStart or playTrack from issuing a second bind while one is already in
	 * flight.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * All three receivers are registered in onStart and unregistered and nulled in onStop. A null
	 * field means not registered, which keeps registration to one per start.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The playlist this screen shows. It is replaced when the manager reports a load or expansion,
	 * and by the service's own instance on connect when the two are the same list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by whichever of the service connection or refreshList runs first with a service
	 * available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Feature switches for the context menu: each sound type and sharing is offered and acted on
	 * only when its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * True when the resource track arrays must go through the playlist manager. It decides load
	 * versus local build in onCreate, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once a service and playlist are both available. onCreate resets it
	 * to false, and it is cleared after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * acts on it once the item is found.
	 */
	private boolean showProgressOnReady;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; saved and restored with the instance state.
	 */
	private boolean needsRefresh;

	/**
	 * Cache service reference and bind flag; cacheService is nulled in onStop after unbinding.
	 * cacheSyncTask is the running audit, cancelled in onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheListener cacheListener;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog state. The fields are filled by showTrackInfo, read by onPrepareDialog,
	 * and saved and restored across recreation under their own bundle keys.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URI that track info lookups compare against in isDifferentFromLastBad. It is volatile so a
	 * write from a worker thread becomes visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Reschedules itself once a second while the service reports playing, on the seek bar if there
	 * is one and otherwise on the time view. The loop ends by itself when playback pauses or
	 * stops, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int milliseconds;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					milliseconds = audioService.getPosition();

					// getPosition returns -1 when there is no position, shown as "0:00"; any other
					// value is formatted with TimeFormatter, for example 65000 ms giving the
					// one-minute-five-seconds form.
					if (milliseconds != -1)
					{
						seekBar.setProgress(milliseconds);

						setCurrentTimeText(TimeFormatter.format(milliseconds));
					}
					else
					{
						seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}

					// Reposting only while playing means a paused or stopped service ends the loop
					// after its last update.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated and the next tick is posted
					// on currentTimeView, which setCurrentTimeText looks up just before.
					milliseconds = audioService.getPosition();

					if (milliseconds != -1)
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Connects this screen to the playback service and reconciles the two playlists before any
	 * pending autoplay starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference from which the service is taken. The checks below
			// allow the result to be null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first, so time and buttons reflect the service before the
			// playlist is swapped.
			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					// Three cases: the service holds this same non-empty list, so its instance is
					// adopted; the service has no list or an empty one, so ours is handed over;
					// the service holds another non-empty list, which is left untouched.
					Playlist pl = audioService.getPlaylist();

					if ( (pl != null) && (pl.size() != 0) )
					{
						if (playlist.isSameAs(pl))
						{
							// Adopting the service's instance makes the current index and player
							// state shared objects, so the adapter and the service see the same
							// list.
							playlist = pl;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null)
								adapter.setPlaylist(pl);
						}
					}
					else
					{
						// playerType 3 is set next to every setPlaylist call on the service in
						// this class, together with turning auto start off.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// An explicit track wins over the generic flag. For example, AutoPlayTrack 4
					// plays track 4, and both markers are then cleared so refreshList does not
					// start it again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playback service's local broadcasts and mirrors state, position, now-playing
	 * text and errors onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int milliseconds;
			String action = intent.getAction();

			// Broadcasts about any other playlist are dropped, so another screen's playback never
			// changes these controls.
			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action))
			{
				String state_string = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);

				switch (state)
				{
					// While preparing, the title comes from the service, the time resets to 0:00
					// and the pause button shows ahead of actual playback.
					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Passing true still shows pause only when the service holds this
						// playlist, because updatePlayPauseButtons checks that again.
						updatePlayPauseButtons(true);

						if ( (blinker != null) && (currentTimeView != null) )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;

					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if ( (blinker != null) && (currentTimeView != null) )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// onStop nulls seekBar, so a stop arriving after a restart fetches it again
					// before resetting progress.
					case Stopped:

						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if ( (blinker != null) && (currentTimeView != null) )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A title equal to the no_track text survives a stop; any other text,
						// including an error message, is cleared.
						if (statusText != null)
						{
							if (statusText.equals(getString(R.string.no_track)) == false)
								setTrackTitle("");
						}

						break;

					// Pausing starts the blinker so the time flashes. Preparing, playing and
					// stopping each stop it and make the time view visible again, so it never
					// stays hidden.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();

						break;
					}

					default:

						break;
				}

				// Rows are redrawn after every state change so their per-item state shows the new
				// playback state; recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action))
			{
				// The new position comes in the SEEK_POSITION extra, defaulting to 0 when absent.
				if (seekBar != null)
				{
					milliseconds = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(milliseconds);
					setCurrentTimeText(TimeFormatter.format(milliseconds));
				}
				else
				{
					milliseconds = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(milliseconds));
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String now_playing_text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");

				// An empty or missing now-playing text shows the no_track string instead of a
				// blank title.
				if ( (now_playing_text == null) || (now_playing_text.length() == 0) )
				{
					now_playing_text = getString(R.string.no_track);
				}
				else
				{
					// don't override a status string

					if (audioService != null)
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
							if (statusText != null)
								if (statusText.equals(getString(R.string.no_track)) == false)
									now_playing_text = "";
				}

				setTrackTitle(now_playing_text);
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action))
			{
				// A missing error text leaves the current title in place.
				String error_message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");

				if (error_message != null)
					setTrackTitle(error_message);
			}
		}
	}

	/**
	 * Handles the playlist manager's results: it replaces the shared playlist, expands when
	 * nothing was loaded, and stops the refresh spinner when an expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Starts true and becomes false when the service is absent or holds a different
			// playlist, so a reload only pushes the list into a service that is already playing
			// it.
			boolean play_after_reload = true;

			String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null)   // null for first load - autoplay not desired/allowed
				{
					Playlist pl = audioService.getPlaylist();

					if (pl != null)
						if (pl.isSameAs(playlist) == false)
							play_after_reload = false; // new playlist from manager does not match active playlist
				}
				else
					play_after_reload = false;

				// Each reload forces repeat off and takes shuffle from the saved preference,
				// whatever the stored playlist carried.
				Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle_mode = getPlaylistMode();

				Playlist pl = Radio75570_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					pl.repeatMode = repeat_mode;
					pl.shuffleMode = shuffle_mode;

					// Syncing happens before the field is replaced because syncServicePlaylist
					// compares the service's list with the old playlist field to decide whether to
					// carry over the position.
					syncServicePlaylist(pl);
					playlist = pl;

					refreshList();
					// The loaded list is written back through the manager right after it is
					// adopted.
					savePlaylist();

					// audioService cannot be null here, because play_after_reload was set to false
					// in that case.
					if (play_after_reload)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was loaded, so the list is rebuilt from the resource arrays; the result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null) // null for first load - autoplay not desired/allowed
				{
					Playlist pl = audioService.getPlaylist();

					if (pl != null)
						if (pl.isSameAs(playlist) == false)
							play_after_reload = false; // new playlist from manager does not match active playlist
				}
				else
					play_after_reload = false;

				Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle_mode = getPlaylistMode();

				Playlist pl = Radio75570_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					// Here the field is assigned before syncing, so syncServicePlaylist compares
					// the service's list with the new list rather than the old one.
					playlist = pl;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					syncServicePlaylist(playlist);

					refreshList();

					if (play_after_reload)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is stopped even when the manager has no current playlist.
				stopRefreshSpinner();
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect, which is stopping the spinner that
				// expandPlaylist started; valueOf throws on an unknown status name.
				PlaylistStatus status;
				String status_string = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");

				if (status_string != null)
				{
					status = PlaylistStatus.valueOf(status_string);

					switch (status)
					{
					case ERROR_SAVING:

						break;

					case ERROR_LOADING:

						break;

					case ERROR_EXPANDING:

						stopRefreshSpinner();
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

			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Audits the cache table against the files on disk and the player state, off the main thread.
	 * It then redraws the list when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields from the
		 * worker thread.
		 */
		Radio75570 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// The three references are read once at the start, so a service unbound during the
			// pass does not swap objects mid-loop.
			Playlist audio_list = activity.playlist;
			AudioCacheService cache_service = activity.cacheService;
			AudioService audio_service = activity.audioService;

			if ( (audio_list != null) && (cache_service != null) )
			{
				boolean allow_download = NetworkState.isDownloadAllowed();

				if (audio_service != null)
				{
					// When the service is playing another list, AudioItem.empty() is used as its
					// item, so no row matches the service item in this pass.
					boolean is_current_playlist = audio_list.isSameAs(audio_service.getPlaylist());
					final AudioItem audio_service_item = is_current_playlist ? audio_service.getCurrentItem() : AudioItem.empty();

					int count = audio_list.size();

					for (int i = 0; i < count; ++i)
					{
						// Checked for each item, so the cancel(true) in onStop ends the loop at
						// the next row.
						if (isCancelled())
							break;

						AudioItem item = audio_list.getItem(i);

						if (item != null)
						{
							String from_uri = item.uri;
							boolean matched_service_item = item.isSameAs(audio_service_item);

							// audit cache status items

							if (cache_service.hasItem(from_uri))
							{
								CacheItem cache_item = cache_service.getItem(from_uri);

								if (cache_item.cached)
								{
									// A cached flag is kept only when the file can be confirmed on
									// disk. Otherwise uri_exists stays false and the flag is
									// cleared.
									boolean uri_exists = false;

									if (   (cache_service != null)
											&& (cache_item.fileName != null)
											&& (cache_item.fileName.length() > 0)
											&& (new File(cache_service.getItemPath(cache_item.fileName)).exists())
										)
									{
										uri_exists = true;
									}

									if (uri_exists == false)
									{
										cache_service.setItemFlag(from_uri, false);
										changed = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean uri_exists = false;

									if (   (cache_service != null)
											&& (cache_item.fileName != null)
											&& (cache_item.fileName.length() > 0)
											&& (new File(cache_service.getItemPath(cache_item.fileName)).exists())
										)
									{
										uri_exists = true;
									}

									if (uri_exists)
									{
										cache_service.setItemFlag(from_uri, true);
									}
									else
										cache_service.setItemStatus(from_uri, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState cache_item_state = cache_item.state;

								// Queued items are downloaded only when the network state allows
								// it and the item is downloadable and not a live stream.
								if ( (allow_download == true) && (cache_item_state == CacheItem.CacheState.QUEUED) )
								{
									if (item.isDownloadable() && (item.type.isLiveStream() == false) )
										cache_service.download(item.uri);
								}
								else if ( (cache_item_state == CacheItem.CacheState.PLAYING) || (cache_item_state == CacheItem.CacheState.STREAMING) )
								{
									if ( (is_current_playlist == false) || (matched_service_item == false) )
									{
										cache_service.setItemStatus(from_uri, CacheItem.CacheState.STOPPED); // fix state
										changed = true;
									}
								}
							}

							// This also runs for the service's item when it has no cache entry
							// yet, so the current item always gets its live state written.
							if (is_current_playlist && matched_service_item) // do not else-if
							{
								// update cache table for the actual state of the item held by AudioService

								CacheItem.CacheState set_state = CacheItem.CacheState.NONE;
								boolean do_set = false;

								// Playing a file gives PLAYING, playing a stream gives STREAMING,
								// paused gives PAUSED; any other service state writes nothing.
								if (audio_service.isPlaying())
								{
									if (audio_service.isStreaming() == false)
									{
										set_state = CacheItem.CacheState.PLAYING;
										do_set = true;
									}
									else
									{
										set_state = CacheItem.CacheState.STREAMING;
										do_set = true;
									}
								}
								else if (audio_service.isPaused())
								{
									set_state = CacheItem.CacheState.PAUSED;
									do_set = true;
								}

								if (do_set)
								{
									cache_service.setItemStatus(from_uri, set_state);
									changed = true;
								}
							}
						}
					}
				}
				else  // No audio service
				{
					// Without a playback service only the file audit runs; no queued downloads
					// start and no playing states are corrected.
					int count = audio_list.size();

					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = audio_list.getItem(i);

						if (item != null)
						{
							String from_uri = item.uri;

							// audit cache status items

							if (cache_service.hasItem(from_uri))
							{
								CacheItem cache_item = cache_service.getItem(from_uri);

								if (cache_item.cached)
								{
									boolean uri_exists = false;

									if (   (cache_service != null)
											&& (cache_item.fileName != null)
											&& (cache_item.fileName.length() > 0)
											&& (new File(cache_service.getItemPath(cache_item.fileName)).exists())
										)
									{
										uri_exists = true;
									}

									if (uri_exists == false)
									{
										cache_service.setItemFlag(from_uri, false);
										changed = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean uri_exists = false;

									if (   (cache_service != null)
											&& (cache_item.fileName != null)
											&& (cache_item.fileName.length() > 0)
											&& (new File(cache_service.getItemPath(cache_item.fileName)).exists())
										)
									{
										uri_exists = true;
									}

									if (uri_exists)
									{
										cache_service.setItemFlag(from_uri, true);
									}
									else
										cache_service.setItemStatus(from_uri, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					if (activity.cacheService == null)
					{
					}
				}
			}

			// The flag is boxed for onPostExecute, which unboxes it again.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();

			// A cancelled task or an unchanged table leaves the list as it is.
			if ((isCancelled() == false) && (changed == true))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect, selects the cache files and starts the audit task. On disconnect, clears the
	 * bind flag and listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The cache file "audio_cache.dat" is selected, and then "Radio75570_cache.dat" is
			// merged in, before the audit reads any entry.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio75570_cache.dat");

			// The list's cache states are brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// The task reads its activity field on the worker thread, so it is set before execute.
			cacheSyncTask.activity = Radio75570.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheService itself is kept until onStop nulls it.
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick shows the time view if blinkOn is set and hides it otherwise, then flips the flag,
	 * so successive ticks alternate.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// toggle visibility
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Static entry points that take the activity as a parameter. Each resetting helper writes one
	 * field and returns the value it wrote: 0 for the scroll offset, null for the item and the
	 * task.
	 */
	static void showTrackInfo(Radio75570 radio, AudioItem item, LoadResult result)
	{
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio75570 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75570 radio)
	{
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75570 radio)
	{
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Builds the share text for one item. It is always wrapped in the listening_to string, so a
	 * null item still yields that string with an empty track.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String track = "";

		if (item != null)
		{
			track = item.title;

			if ( (track != null) && (track.length() > 0) )
			{
				// append album, artist and year

				String album_string = item.album;
				String artist_string = item.artist;
				String year_string = item.year;

				// Example: title "Song", album "Hits", no artist, year "1970" gives "Song (Hits, 1970)".
				// A link item then appends " " and its URI.
				boolean has_album_string = (album_string != null) && (album_string.length() > 0);
				boolean has_artist_string = (artist_string != null) && (artist_string.length() > 0);
				boolean has_year_string = (year_string != null) && (year_string.length() > 0);

				if (has_album_string || has_artist_string || has_year_string)
				{
					track += " (";

					if (has_album_string)
					{
						track += album_string;

						if (has_artist_string)
							track += ", " + artist_string;

						if (has_year_string)
							track += ", " + year_string;
					}
					else if (has_artist_string)
					{
						track += artist_string;

						if (has_year_string)
							track += ", " + year_string;
					}
					else if (has_year_string)
						track += year_string;

					track += ")";
				}

				if (item.hasShareableUri())
				{
					if (track.length() > 0)
						track += " ";

					track += item.uri;
				}
			}
			else
			{
				// no title - use the uri

				track = "";

				// With no title, the URI is used; with neither, the track part stays empty.
				String item_uri = item.uri;

				if ( (item_uri != null) && (item_uri.length() > 0) )
					track = item.uri;
			}
		}

		track = getString(R.string.listening_to, track);

		return track;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main-thread handler, so
	 * callers finishing on any thread can use it.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dialog 3 is the progress dialog; removing it, rather than dismissing it,
					// means it is built again for the next lookup.
					removeDialog(3);

					String shoutcast = "";

					// LoadResult.empty() is compared by identity, so only that exact instance
					// counts as no result.
					if ( (result != null) && (result != LoadResult.empty()) )
					{
						String newline = System.getProperty("line.separator");

						// A non-empty stream title goes after two line separators, for example
						// "Station", a blank line, then "Song".
						if (result.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status selects the online text; the listener counts and
						// bitrate are each formatted on their own line.
						shoutcast =    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true; // onPrepareDialog retrieves this
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelListener
	 * covers back or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for a non-null URI that differs from lastBadHtml. A null URI, or one equal to
	 * it, returns false.
	 */
	private boolean isDifferentFromLastBad(String item_html)
	{
		if ( (item_html != null) && (item_html.equals(lastBadHtml) == false) )
			return true;
		else
			return false;
	}

	/**
	 * Records the pending request and asks before opening the system write-settings screen.
	 * Request code 50 brings the answer back to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int ringtone_type, final int index)
	{
		pendingRingtoneType = ringtone_type;
		pendingItemIndex = index;

		showConfirmDialog
				(
						getString(R.string.write_settings_permission_request),

						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case Dialog.BUTTON_POSITIVE:

									Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
									intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
									startActivityForResult(intent, 50);

									break;

								case Dialog.BUTTON_NEGATIVE:

								// The negative button falls into default, so any answer but OK
								// clears the pending request.
								default:

									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						}
				);
	}

	/**
	 * Null or empty messages are ignored. A single Toast is created once and reused, with only its
	 * text updated.
	 */
	private void showToast(String message)
	{
		if ( (message != null) && (message.length() > 0) )
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int palette_color)
	{
		// -1 takes the tint from the toolbar theme's text color. If no theme is found, the
		// previous tint, initially the default, stays.
		if (palette_color == -1)
		{
			int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme_id != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
			}
		}
		else
			tintColor = palette_color;

		// Secondary tint starts equal to the main tint and is replaced by the theme's tint color
		// when a toolbar theme exists.
		secondaryTintColor = tintColor;
		int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme_id != 0)
		{
			secondaryTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme_id), tintColor);
		}

		// The tint goes to play, pause and stop icons and to the title and time texts; views
		// missing from the layout are skipped.
		ImageView playview = (ImageView)findViewById(R.id.play);

		if (playview != null)
			playview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseview = (ImageView)findViewById(R.id.pause);

		if (pauseview != null)
			pauseview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView trackview = (TextView)findViewById(R.id.track_title);

		if (trackview != null)
			trackview.setTextColor(tintColor);

		TextView timeview = (TextView)findViewById(R.id.time_current);

		if (timeview != null)
			timeview.setTextColor(tintColor);

		ImageView stopview = (ImageView)findViewById(R.id.stop);

		if (stopview != null)
			stopview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Hands one track to SetRingtoneService as the given RingtoneManager sound type after checks.
	 * Storage must be mounted, the playlist and index valid, the item not a live stream, and a
	 * phone present for ringtones. Each failing check shows a toast instead.
	 */
	private void setSoundFromTrack(final int index, final int ringtone_type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				boolean exists = playlist.isValidIndex(index);

				if (exists)
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type)),Toast.LENGTH_LONG).show();
					}
					else if ( (hasTelephony() == false) && (ringtone_type == RingtoneManager.TYPE_RINGTONE) )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist folder and the sound type; its
						// outcome arrives as a SetRingtoneService broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
						startService(intent);
					}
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
		}
		else // can't write to external storage
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use. Text set while the view is absent is dropped.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the playlist's current index first, then starts the service on that index. Without a
	 * service only the index moves. The adapter must exist, since the item is read from it.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null)
		{
			// The service receives this playlist before the play intent, so TRACK_INDEX refers to
			// this list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null; // force reacquire on next service update

				// If not bound, the same play intent is used to bind; otherwise the controls are
				// refreshed at once.
				if (serviceBound == false)
				{
					bindingPending = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String track_title)
	{
		// The text is recorded before the view lookup, so it is saved across recreation even when
		// the view is missing.
		statusText = track_title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setText(track_title);
		}
	}

	/**
	 * Writes the mode to this playlist, to the service's current playlist and to the PLAYLIST_MODE
	 * preference that getPlaylistMode reads. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String info_message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist service_playlist = null;

		if (audioService != null)
			service_playlist = audioService.getPlaylist();

		if (service_playlist != null)
			service_playlist.shuffleMode = mode;

		SharedPreferences prefs = getPlaybackPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (info_message != null) && (info_message.length() > 0) )
			showToast(info_message);
	}

	/**
	 * Writes the mode to the service, this playlist and the REPEAT_MODE preference, then shows the
	 * message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String info_message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlaybackPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (info_message != null) && (info_message.length() > 0) )
			showToast(info_message);
	}

	/**
	 * Gives new_playlist to the service and, when it is the service's list in a new instance,
	 * keeps the playing position. Nothing happens without a service or a new playlist.
	 */
	private void syncServicePlaylist(Playlist new_playlist)
	{
		if ( (audioService != null) && (new_playlist != null) )
		{
			Playlist service_playlist = audioService.getPlaylist();

			if (service_playlist != null)
			{
				Playlist.ensureInitialized();

				// When the service's list still matches the current field, no position is
				// transferred; only the state is copied and the list handed over.
				if (service_playlist.matches(playlist) == false)
				{
					// A service playing some other playlist is left alone, and the method returns
					// without handing over the new list.
					if (service_playlist.isSameAs(new_playlist) == false)
						return;

					// same playlist; transfer position

					int pos = service_playlist.getCurrentIndex();

					// The stored index is trusted only if it points at the service's current item;
					// otherwise the item is found by identity, then by URI. For example, index 5
					// but the item now at 7 gives 7.
					if ( (pos == -1) || (AudioItem.areSame(service_playlist.getItem(pos), audioService.getCurrentItem()) == false))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							pos = new_playlist.indexOf(item);

							if (pos == -1)
								pos = new_playlist.indexOfUri(item.uri);
						}
						else
							pos = -1;
					}

					// -1 or an out-of-range index leaves the new list's own current index as it
					// was.
					if (new_playlist.isValidIndex(pos))
						new_playlist.setCurrentIndex(pos);
				}

				new_playlist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist, which simply hands the new list over.
			audioService.setPlaylist(new_playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Second gate for setting a sound: external storage write permission. The app's sound type (1
	 * to 3) is reused as the permission request code, so onRequestPermissionsResult can tell the
	 * types apart.
	 */
	private void setSoundFromPermission(final int ringtone_type, final int index)
	{
		pendingRingtoneType = ringtone_type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog
					(
						getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:

										// pendingRingtoneType still holds ringtone_type here, so
										// the request code is the same as on the direct path.
										ActivityCompat.requestPermissions(Radio75570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);

										break;

									case Dialog.BUTTON_NEGATIVE:

									default:

										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						}
					);
			}
			else  // haven't asked yet
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtone_type); // app-defined result code
			}
		}
		else
		{
			// Maps app types 1, 2 and 3 to the RingtoneManager constants; any other value sets
			// nothing. The pending pair is cleared either way.
			int sound_type;

			switch (ringtone_type)
			{
			case 1:
				sound_type = RingtoneManager.TYPE_RINGTONE;
				setSoundFromTrack(index, sound_type);
				break;

			case 2:
				sound_type = RingtoneManager.TYPE_NOTIFICATION;
				setSoundFromTrack(index, sound_type);
				break;

			case 3:
				sound_type = RingtoneManager.TYPE_ALARM;
				setSoundFromTrack(index, sound_type);
				break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, with max_age in milliseconds. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long max_age)
	{
		Intent intent =  new Intent("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.LOAD", null, this, Radio75570_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75570_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		startService(intent);
	}

	/**
	 * Takes a RingtoneManager type, not the app's 1 to 3 codes. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtone_type)
	{
		int id = 0;

		switch (ringtone_type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}

		return getString(id);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	static private String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty expander-based playlist for the resource path and modes, and stores it as
	 * the manager's current playlist. It then sends the EXPAND intent with the track array
	 * resource ids and asks for a save afterwards.
	 */
	private void expandPlaylist()
	{
		Intent intent =  new Intent("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75570_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio75570/radio_playlist_401260_432666_75570";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The manager's current playlist is set before the intent is sent.
		Radio75570_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75570_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75570_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75570_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75570_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75570_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Before the options menu exists, refreshItem is null, so the request is kept in
	 * showProgressOnReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			showProgressOnReady = false;
		}
		else
			showProgressOnReady = true; // show if available in onCreateOptionsMenu
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		showProgressOnReady = false;
	}

	/**
	 * The manager saves whatever is its current playlist, so this screen's list is placed there
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent =  new Intent("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.action.SAVE", null, this, Radio75570_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75570_playlist.json");
		Radio75570_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == -1) // invalid
			return super.onContextItemSelected(item);

		// Context items carry the track index as their item id and the action as their group id,
		// as built in onCreateContextMenu.
		int index = id; // track index
		boolean track_analytics = false;

		switch (item.getGroupId())
		{
		// Each sound type needs its allowed flag, then the system write-settings permission on
		// newer platforms, then storage permission. A failing gate opens its request and stops
		// here.
		case 1: // ringtone

			if (ringtoneAllowed == false)
				break;

			if (canWriteSettings()  == false)
			{
				requestWriteSettingsPermission(1, index);
				break;
			}

			setSoundFromPermission(1, index);
			break;

		case 2: // notification

			if (notificationAllowed == false)
				break;

			if (canWriteSettings()  == false)
			{
				requestWriteSettingsPermission(2, index);
				break;
			}

			setSoundFromPermission(2, index);
			break;

		case 3: // alarm

			if (alarmAllowed == false)
				break;

			if (canWriteSettings()  == false)
			{
				requestWriteSettingsPermission(3, index);
				break;
			}

			setSoundFromPermission(3, index);
			break;

		// The share text comes from getNowPlayingText for the chosen row.
		case 4: // share

		{
			if (shareAllowed == false)
				break;

			Intent intent = null;
			String track = "";

			if (playlist != null)
			{
				AudioItem audio_item = playlist.getItem(index);

				if (audio_item != null)
				{
					track = getNowPlayingText(audio_item);

					if (track.length() == 0)
					{
						// fall back to the app name

						String app_name = AppUtils.getAppName(this, accentColor);
						track = getString(R.string.listening_to, app_name);
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, track);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			if (intent != null)
				startActivity(intent);

			break;
		}

		case 6: // track info

		{
			if (playlist == null)
				break;

			AudioItem audio_item = playlist.getItem(id);

			if (audio_item == null)
				break;

			audio_item.type.isLiveStream();
			pendingTrackInfoItem = audio_item;  // onPrepareDialog retrieves this
			// showDialog(3) puts up the progress dialog, and its onPrepareDialog case starts the
			// lookup for pendingTrackInfoItem.
			showDialog(3);

			break;
		}

		// Downloadable, non-live items are fetched first with a play intent attached that the
		// cache service fires afterwards. Other items are left untouched by this branch.
		case 11: // play

			if (playlist != null)
			{
				AudioItem audio_item = playlist.getItem(id);

				if ( (audio_item != null) && audio_item.isDownloadable() && (audio_item.type.isLiveStream() == false) )
				{
					// after downloading, this intent will autoplay

					int request_code = RequestCodes.next();
					Playlist current_playlist = playlist;
					final String title = audio_item.title;

					Intent play_intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
					play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", id);
					play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

					if (current_playlist != null)
						play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", current_playlist.id);

					play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75570_PlaylistManager.getActionPrefix());

					if (title != null)
					{
						if (title.isEmpty() == false)
							play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
					}

					Intent load_intent = Radio75570_PlaylistManager.createLoadIntent(this, "Radio75570_playlist.json");
					int load_request_code = RequestCodes.next();

					// The reload intent travels inside the play intent, in the
					// PLAYLIST_LOAD_INTENT extra.
					PendingIntent load_pending = PendingIntent.getService(this, load_request_code, load_intent, 0);
					play_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", load_pending);

					PendingIntent pending = PendingIntent.getService(this, request_code, play_intent, 0);

					if (pending != null)
					{
						// A bound cache service is called directly; otherwise the download is
						// started through an intent carrying the same URI and autoplay intent.
						if (cacheService != null)  // ie service has been bound
						{
							cacheService.startDownload(audio_item.uri, false, true, pending);
						}
						else
						{
							Intent download_intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audio_item.uri);
							download_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
							download_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pending);
							startService(download_intent);
						}

						track_analytics = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}

			break;

		// Plain download with no autoplay, for downloadable non-live items, by direct call or by
		// intent.
		case 12: // download

		{
			if (playlist == null)
				break;

			AudioItem audio_item = playlist.getItem(id);

			if (audio_item == null)
				break;

			if (audio_item.isDownloadable())
			{
				if (audio_item.type.isLiveStream() == false)
				{
					if (cacheService != null)  // ie service has been bound
					{
						cacheService.download(audio_item.uri);
					}
					else
					{
						Intent download_intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						download_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audio_item.uri);
						download_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
						startService(download_intent);
					}
				}
			}

			break;
		}

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: // abort download

		{
			if (playlist == null)
				break;

			if (cacheService == null)
				break;

			AudioItem audio_item = playlist.getItem(id);

			if (audio_item == null)
				break;

			cacheService.cancelDownload(audio_item.uri);

			break;
		}

		// Groups 14 and 15 both play the chosen row and count toward analytics.
		case 14:
		case 15:

			playTrack(id);
			track_analytics = true;
			break;

		case 16: // pause

			if ( (audioService != null) && (playlist != null) )
			{
				// Pause, stop and clear act only when the service holds this playlist and the
				// chosen row is its current index.
				boolean playlist_matched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

				if (playlist_matched)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pause_intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause_intent);
				}
			}

			break;

		case 17: // stop

			if ( (audioService != null) && (playlist != null) )
			{
				boolean playlist_matched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

				if (playlist_matched)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stop_intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop_intent);
				}
			}

			break;

		// The current row resets both the service position and the stored progress. Another row
		// resets only the stored progress, and only with a bound cache service. The list is
		// redrawn when anything was reset.
		case 18: // clear

		{
			if ( (audioService != null) && (playlist != null) )
			{
				boolean playlist_matched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				boolean reset_pending = false;

				if (playlist_matched)
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();

					if (cacheService != null)
						cacheService.setItemProgress(playlist.getItemUri(id), 0);

					reset_pending = true;
				}
				else
				{
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
						reset_pending = true;
					}
				}

				if (reset_pending)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			break;
		}

		// Deletes the cached file for the row, by direct call or by intent.
		case 19: // delete

		{
			if (playlist == null)
				break;

			AudioItem audio_item = playlist.getItem(id);

			if (audio_item == null)
				break;

			if (cacheService != null)  // ie service has been bound
			{
				cacheService.deleteItem(audio_item.uri);
			}
			else
			{
				Intent delete_intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				delete_intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", audio_item.uri);
				startService(delete_intent);
			}

			break;
		}

		default:

			return super.onContextItemSelected(item);
		}

		if (track_analytics)
		{
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}

		// Any handled group returns true, including groups that did nothing because of a flag or a
		// missing object.
		return true;
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. An invalid index adds nothing at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int track_index)
	{
		if (playlist != null)
		{
			boolean exists = playlist.isValidIndex(track_index);
			AudioItem item = null;

			if (exists)
			{
				item = playlist.getItem(track_index);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, track_index, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry also needs a phone, checked through hasTelephony.
				if (ringtoneAllowed && hasTelephony())
					menu.add(1, track_index, Menu.NONE, R.string.audio_context_menu_ringtone);

				if (notificationAllowed)
					menu.add(2, track_index, Menu.NONE, R.string.audio_context_menu_notification_sound);

				if (alarmAllowed)
					menu.add(3, track_index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

				if (shareAllowed)
					menu.add(4, track_index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch_color, int text_color)
	{
		// A swatch color of -1 leaves the controls background unchanged. The tint is still applied.
		if (swatch_color != -1)
		{
			toolbarColor = swatch_color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(text_color);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this,ll);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio75570_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.isReachable(this, "material");

		return reachable;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] names = getResources().getStringArray(R.array.activity_000_classes);

		return names;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// superclass behaviour is not invoked
	}

	@Override 
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the controls and list, restores saved state, then loads, expands or builds the
	 * playlist unless the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean restart_pending_state = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75570_activity_title);

		// The stub is replaced by the radio_controls layout. With NO_ID as inflated id, the new
		// root keeps the id from its own layout.
		final ViewStub indicators = (ViewStub)findViewById(R.id.music_controls);

		if (indicators != null)
		{
			indicators.setLayoutResource(R.layout.radio_controls);
			indicators.setInflatedId(View.NO_ID);

			View controls = indicators.inflate();

			if (controls == null)
				indicators.setVisibility(View.GONE);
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

		// The list must exist; later code calls recyclerView without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		// Restored state, including title and dialog fields, comes back before the playlist work
		// below reads showingTrackInfo.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open track info dialog or a pending lookup marks a restart, which makes the load
			// below accept no cached age.
			restart_pending_state = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null)
			{
				restart_pending_state = true;
			}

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

			showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Intent extras are read only on a fresh start, so recreating the activity does not replay
		// the autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// load playlist

		if (Radio75570_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandable lists go through the manager: load with a one-day max age normally, or 0
			// when restoring a dialog.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75570_track_types, R.array.Radio75570_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;
				loadPlaylist( ((showingTrackInfo == false) && (restart_pending_state == false)) ? DateUtils.DAY_IN_MILLIS : 0L );
			}
			else  // not expandable: build the playlist from resources
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio75570/radio_playlist_401260_432666_75570";
				expander = expander.fromResources(this, R.array.Radio75570_track_files, R.array.Radio75570_track_titles, R.array.Radio75570_track_descriptions, R.array.Radio75570_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// When the manager is busy, the results come by broadcast later. The flags come from
			// the bundle when restoring, otherwise from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio75570_track_types, R.array.Radio75570_track_files);
				needsRefresh = playlistExpandable;
			}

			// An expansion already running gets its spinner back.
			if (Radio75570_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this,ll);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// The initial tint comes from the toolbar theme; onToolbarSwatchReady may replace it
		// later.
		applyToolbarColors(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds both services and registers the receivers.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending guards the time between bindService and the connect callback, so a second
		// start does not bind again.
		if (serviceBound == false)
		{
			if (bindingPending == false)
			{
				bindingPending = true;

				Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// cacheBound holds the result of bindService, so it is true as soon as binding has
		// started.
		if (cacheBound == false)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The receivers listen on the local broadcast manager only, for the listed actions.
		if (audioReceiver == null)
		{
			IntentFilter intent_filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intent_filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intent_filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intent_filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent_filter.addAction("com.zaldedex.Classic.Country.Music.Radio75570.PlaylistManager.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intent_filter);
		}

		// If the service is already connected, the controls match it immediately.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable)
			if (Radio75570_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();

		// The audit task reads cacheService, which is nulled below, so it is cancelled first.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears bindingPending as well, so the next onStart binds afresh.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are forgotten so the helpers look them up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Saves the track info and title state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the info dialog shows and its view exists;
		// otherwise onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroll_view = trackInfoView.findViewById(R.id.scrollview);

				if (scroll_view != null)
				{
					trackInfoScrollY = scroll_view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list scroll position and player state through savePlayerState.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlayerState();

		retainedForConfigChange = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning to an expandable list rereads the manager's status: EXPANDED expands again, SAVED
	 * reloads with a one-day max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio75570_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

	    switch (id)
	    {
	    // Fills the info dialog from the trackInfo fields. Each section's heading, divider and
	    // text are hidden together when its value is null or empty.
	    case 2:  // track info

	    	if ( (showingTrackInfo == false) || (trackInfoView == null) )
	    		break;

	    	TextView textview = null;

			textview = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (textview != null)
				textview.setText( ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title) );

			final View artist_heading_view = trackInfoView.findViewById(R.id.artist_heading);
			final View artist_line_view = trackInfoView.findViewById(R.id.artist_line);
			final TextView artist_text_view = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
			{
				if (artist_heading_view != null)
					artist_heading_view.setVisibility(View.GONE);

				if (artist_line_view != null)
					artist_line_view.setVisibility(View.GONE);

				if (artist_text_view != null)
					artist_text_view.setVisibility(View.GONE);
			}
			else
			{
				if (artist_heading_view != null)
					artist_heading_view.setVisibility(View.VISIBLE);

				if (artist_line_view != null)
					artist_line_view.setVisibility(View.VISIBLE);

				if (artist_text_view != null)
				{
					artist_text_view.setText(trackInfoArtist);
					artist_text_view.setVisibility(View.VISIBLE);
				}
			}

			final View album_heading_view = trackInfoView.findViewById(R.id.album_heading);
			final View album_line_view = trackInfoView.findViewById(R.id.album_line);
			final TextView album_text_view = (TextView)trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
			{
				if (album_heading_view != null)
					album_heading_view.setVisibility(View.GONE);

				if (album_line_view != null)
					album_line_view.setVisibility(View.GONE);

				if (album_text_view != null)
					album_text_view.setVisibility(View.GONE);
			}
			else
			{
				if (album_heading_view != null)
					album_heading_view.setVisibility(View.VISIBLE);

				if (album_line_view != null)
					album_line_view.setVisibility(View.VISIBLE);

				if (album_text_view != null)
				{
					album_text_view.setText(trackInfoAlbum);
					album_text_view.setVisibility(View.VISIBLE);
				}
			}

			final View year_heading_view = trackInfoView.findViewById(R.id.year_heading);
			final View year_line_view = trackInfoView.findViewById(R.id.year_line);
			final TextView year_text_view = (TextView)trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
			{
				if (year_heading_view != null)
					year_heading_view.setVisibility(View.GONE);

				if (year_line_view != null)
					year_line_view.setVisibility(View.GONE);

				if (year_text_view != null)
					year_text_view.setVisibility(View.GONE);
			}
			else
			{
				if (year_heading_view != null)
					year_heading_view.setVisibility(View.VISIBLE);

				if (year_line_view != null)
					year_line_view.setVisibility(View.VISIBLE);

				if (year_text_view != null)
				{
					year_text_view.setText(trackInfoYear);
					year_text_view.setVisibility(View.VISIBLE);
				}
			}

			final View shoutcast_heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcast_line_view = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcast_text_view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
			{
				if (shoutcast_heading_view != null)
					shoutcast_heading_view.setVisibility(View.GONE);

				if (shoutcast_line_view != null)
					shoutcast_line_view.setVisibility(View.GONE);

				if (shoutcast_text_view != null)
					shoutcast_text_view.setVisibility(View.GONE);
			}
			else
			{
				if (shoutcast_heading_view != null)
					shoutcast_heading_view.setVisibility(View.VISIBLE);

				if (shoutcast_line_view != null)
					shoutcast_line_view.setVisibility(View.VISIBLE);

				if (shoutcast_text_view != null)
				{
					shoutcast_text_view.setText(trackInfoShoutcast);
					shoutcast_text_view.setVisibility(View.VISIBLE);
				}
			}

			final View description_heading_view = trackInfoView.findViewById(R.id.description_heading);
			final View description_line_view = trackInfoView.findViewById(R.id.description_line);
			final TextView description_text_view = (TextView)trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
			{
				if (description_heading_view != null)
					description_heading_view.setVisibility(View.GONE);

				if (description_line_view != null)
					description_line_view.setVisibility(View.GONE);

				if (description_text_view != null)
					description_text_view.setVisibility(View.GONE);
			}
			else
			{
				if (description_heading_view != null)
					description_heading_view.setVisibility(View.VISIBLE);

				if (description_line_view != null)
					description_line_view.setVisibility(View.VISIBLE);

				if (description_text_view != null)
				{
					description_text_view.setText(trackInfoDescription);
					description_text_view.setVisibility(View.VISIBLE);

					// The restore scroll is posted so it runs after the dialog's layout; it is
					// only done when a description is present.
					final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if (scrollview != null)
					{
						scrollview.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}

			break;

	    // Starts the lookup for pendingTrackInfoItem. Results reach showTrackInfo through the
	    // callback objects.
	    case 3: // track info progress

	    	final AudioItem item = pendingTrackInfoItem;

	    	// Without a pending item, an error runnable is posted instead of starting a task.
	    	if (item == null)
	    	{
	    		if (handler != null)
	    			handler.post(new Radio75570TrackInfoErrorRunnable(this));

	    		break;
	    	}

			// Live streams are queried for stream info unless the URI equals lastBadHtml, in which
			// case the dialog shows at once with an empty result.
			if (item.type.isLiveStream() == true)
			{
				if (isDifferentFromLastBad(item.uri))
				{
					pendingTrackInfoItem = item;

					Radio75570TrackInfoResultListener streamResultRetriever = new Radio75570TrackInfoResultListener(this, item);

					StreamInfoTask stream_info_task = new StreamInfoTask(streamResultRetriever);

					trackInfoTask = stream_info_task;
					stream_info_task.execute( new String[] { item.uri } );
				}
				else
					showTrackInfo(item, LoadResult.empty());

				break;
			}

			pendingTrackInfoItem = item;

			Radio75570ShowTrackInfoCallback resultRetriever = new Radio75570ShowTrackInfoCallback(this, item);

			// Bundled assets open through the asset manager under the playlist folder, for example
			// folder "songs" and URI "a.mp3" give "songs/a.mp3".
			if (item.isAsset()) // bundled asset
			{
				AssetInfoTask audio_info_task = new AssetInfoTask(resultRetriever);
				trackInfoTask = audio_info_task;

				AssetFileDescriptor afd = null;

				try
				{
					String one = item.uri;
					String prefix = (playlist != null) ? playlist.folder : null;

					if ( (prefix != null) && ( "".equals(prefix) == false) )
						one = prefix + "/" + one;

					afd = getAssets().openFd(one);
					audio_info_task.execute(new AssetFileDescriptor[] { afd });
				}
				catch (IOException e)
				{
					// If opening fails, the lookup state is cleared and a blank info dialog is
					// posted.
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackInfoItem = null;

					if (handler != null)
						handler.post(new Radio75570ShowBlankTrackInfoRunnable(this, item));
				}
			}
			else // load from web
			{
				// Any other item is looked up remotely by its URI.
				RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(resultRetriever);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri } );
			}

	    	break;

	    default:

	    	break;
	    }
	}

	/**
	 * Builds dialog 2, track info, and dialog 3, lookup progress; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

	    switch (id)
	    {
	    case 2:  // track info

			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
			builder.setPositiveButton
			(
				android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both mark the dialog as closed so it is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				}
			);
			builder.setOnCancelListener
			(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
			);

			dialog = builder.create();
			break;

	    case 3: // track info progress

		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);

		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling progress stops the task and removes the dialog, so the next
					// lookup builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	/**
	 * Stops any lookup still running and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Negative indices are ignored; any other tapped row plays through playTrack.
	 */
	@Override
	public void onItemClick(int track_index)
    {
		if (track_index < 0)
			return;

		playTrack(track_index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
    }

	/**
	 * Routes the control buttons by view id; play, pause and stop act only with a connected
	 * service.
	 */
	@Override
	public void onClick(View view)
	{
		boolean playlist_matched;

		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play hands the service this playlist and starts at its current index, or at
					// 0 when there is none.
					int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", track_index);

					intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves tracks itself; otherwise only this
				// list's index moves and the rows are redrawn.
				playlist_matched = isPlayingThisPlaylist();

				if (playlist_matched)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				playlist_matched = isPlayingThisPlaylist();

				if (playlist_matched)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
				// preference, not the playlist's field.
				Playlist.ShuffleMode shuffle_mode = getPlaylistMode();

				if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
				Playlist.RepeatMode repeat_mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeat_mode)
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

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlaybackPrefs().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, which refreshList scrolls back to. It
	 * also stores the player state and current track when a playlist exists.
	 */
	private void savePlayerState()
	{
		if (layoutManager != null)
		{
			int first_item_index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first_item_index == -1)
				first_item_index = 0;

			// getPreferences is private to this activity, separate from the playback preferences
			// file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", first_item_index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both a service and a playlist exist and the service's playlist isSameAs this
	 * one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result;

		if ( (audioService != null) && (playlist != null) )
			result = playlist.isSameAs(audioService.getPlaylist());
		else
			result = false;

		return result;
	}

	/**
	 * Before API 23 there is no system permission, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		boolean has_phone = true;

		if (telephonyManager != null)
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				has_phone = false;

		return has_phone;
	}

	/**
	 * Holds the PLAYLIST_MODE and REPEAT_MODE values.
	 */
	private SharedPreferences getPlaybackPrefs()
	{
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll row, then runs any pending
	 * autoplay if the service is available.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75570));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(Radio75570.this.playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Autoplay starts only if the service is stopped, or paused on another playlist; for
		// example, paused on this list does not restart.
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());

					// start only if stopped, or paused on another playlist

					if (audioService.isStopped() || ( audioService.isPaused() && (playing_this_list == false) ) )
						playTrack(autoPlayTrack);

					// The requested track is cleared whether or not it started, so it is tried
					// only once.
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());

					// start only if stopped, or paused on another playlist

					if (audioService.isStopped() || ( audioService.isPaused() && (playing_this_list == false) ) )
						playTrack(0);
				}
				else
					return;

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Matches title, time, progress loop and buttons to the service, but only when it holds this
	 * playlist.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())  // prepared at least once
				{
					// The title is taken from the service only when no view was acquired yet,
					// which playTrack and onStop force by nulling the field.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int milliseconds = audioService.getPosition();

					setCurrentTimeText( (milliseconds != -1) ? TimeFormatter.format(milliseconds) : "0:00" );

					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							// Removing pending callbacks before posting keeps a single progress
							// loop running.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Share is shown as an action unless disabled. The refresh item is kept only when needsRefresh
	 * is set, and replays any deferred spinner request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (showProgressOnReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items, and repeat items with no playlist, report unhandled so the superclass also
	 * gets them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
		case R.id.shuffle_mode_off:

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;

			break;

		case R.id.shuffle_mode_on:

			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;

			break;

		case R.id.repeat_mode_off:

			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;

			break;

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

		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:

			savePlayerState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			break;

		// Share text prefers the service's now-playing text plus a shareable URI, then the
		// playlist's current item, then the app name.
		case R.id.share:
			
		{
			String track = "";
			
			if ( (audioService != null) && audioService.hasTrack() )
			{
				String active_track = audioService.getNowPlayingText();

				if ( (active_track != null) && (active_track.length() > 0) && (active_track.equals(getString(R.string.no_track)) == false) )
					track = getString(R.string.listening_to, active_track);
				
				AudioItem service_item = audioService.getCurrentItem();

				if ( (service_item != null) && service_item.hasShareableUri() )
				{
					if (track.length() > 0)
						track += " ";

					track += service_item.uri;
				}
			}
			else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
			{
				track = getNowPlayingText(playlist.getCurrentItem());
			}
				
			if (track.length() == 0)
			{
				// fall back to the app name

				String app_name = AppUtils.getAppName(this, accentColor);
				track = getString(R.string.listening_to, app_name);
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, track);
			startActivity(intent);
			break;
		}

		// Stop from the toolbar sends the service's stop action when a service is connected.
		case R.id.stop:       // toolbar version
			
			if (audioService != null)
			{
				Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop_intent);
			}
				
			break;
		
		default:

			handled = false;
			break;
		}

		if (handled == false)
		{
			boolean option_handled = super.onOptionsItemSelected(item);

			if (option_handled)
				return true;

			return false;
		}

		return true;
	}

	/**
	 * The request code is the app sound type set in setSoundFromPermission; only the first grant
	 * result is checked. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int request_code, String permissions[], int[] grant_results)
	{
		switch (request_code)
		{
		case 1:

			if ( (grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED) )
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

			break;

		case 2:

			if ( (grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED) )
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

			break;

		case 3:

			if ( (grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED) )
				setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:

			super.onRequestPermissionsResult(request_code, permissions, grant_results);
			break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Code 50 is the write-settings screen. The result code is not consulted: canWriteSettings is
	 * checked again, and a granted request moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent)
	{
		if (request_code == 50)
		{
			if (canWriteSettings() == true)
			{
				if ( (pendingRingtoneType != -1) && (pendingItemIndex != -1) )
					setSoundFromPermission(pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(request_code, result_code, intent);
	}
}
