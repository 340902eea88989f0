/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, drives an AudioService for
 * playback and an AudioCacheService for downloaded copies, and loads, expands and saves the
 * playlist through Radio75581_PlaylistManager. The playlist, audioService and audioCacheService
 * fields are shared by every path here, and each can be null at any moment, so nearly every method
 * checks them first. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so service and broadcast handling only happens between those two
 * calls. Playback state comes back from the service as broadcasts, which update the title, time,
 * seek bar and play/pause buttons. A long press offers track info, which goes through progress
 * dialog 3 and then info dialog 2, as well as sharing, setting a ringtone-type sound and cache
 * actions.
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
 * The activity is its own button click listener and its own adapter row-click and context-menu
 * listener, which is why refreshPlaylistView passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio75581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75581_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	/**
	 * The checker is static, so every instance of this activity shares it when asked whether the
	 * parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	/**
	 * Holds the primary colour last reported by onToolbarSwatchReady, which is also used as the
	 * background of the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Default colour; looked up in onCreate() while it is still unset.
	 */
	int appAccentColor = -1;

	/**
	 * Mirrors the last text given to setTitleText, even when no title view exists yet. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again when the connection arrives,
	 * so onStop only unbinds a connection that was actually made.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colour for the player controls, kept only if applyTheme gets -1 and finds no
	 * toolbar theme to derive a colour from.
	 */
	private int controlColor = -536870913;
	private int controlAccentColor = -536870913;
	/**
	 * serviceBound is set when the connection arrives. serviceBindRequested blocks a second
	 * bindService while the first is still pending. onStop resets both, so the next onStart binds
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * None of these three flags is assigned true here. The context menu offers ringtone,
	 * notification and alarm entries only while they are true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean shareVisible = true;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a stale sync never
	 * refreshes a stopped screen.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description area in the info dialog. It survives recreation
	 * through the instance state and is set back to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist position
	 * are waiting on a permission prompt. -1 in either one means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	/**
	 * Texts for the sections of info dialog 2. A null or empty value hides that section's heading,
	 * line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info dialog 3 is fetching. It is saved as a parcelable so the fetch can be
	 * restarted after recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoLoader;
	/**
	 * volatile so a value written on another thread is seen by isNewHtml. A stream link equal to
	 * it skips the online lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * blinkOn flips on every blink tick. autoPlayFirst asks for track 0 once playlist and service
	 * are both ready. configChanging is true only between a non-configuration retain and the next
	 * onPause.
	 */
	private boolean blinkOn = false, playlistExpandable, autoPlayFirst, configChanging;
	private TextView titleView, timeView;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady defers the refresh spinner until the menu item exists.
	 * needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True while info dialog 2 should show data. Both dialog buttons clear it, and it is saved so
	 * a rotated dialog refills itself.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheListener pendingCacheListener;

	/**
	 * Made while the activity is constructed on the main thread, so runnables posted to it from
	 * loader callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Position requested through the AutoPlayTrack extra, read only on a fresh launch. Whichever
	 * of onServiceConnected and refreshPlaylistView first has both a playlist and a service plays
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * This class is for managing the service bound to this activity
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference whose get() can yield null, which
			// is why the checks below test audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Redraws time, title and buttons from the service before the playlists are
			// reconciled. It does nothing unless the service already plays this playlist.
			refreshPlayerUi();

			// A service found paused makes the time blink, just as a Paused broadcast would.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			// Check whether the newly connected audioService is playing the same
			// playlist.  If so, use the audioService's version of the playlist,
			// since the one in the audioService is likely to have the more
			// current state.
			if ((playlist != null) && (audioService != null)) {
				// Update the audioService's playlist
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's list with
				// autostart off, so binding alone never starts playback.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A requested track wins over autoPlayFirst. Both are cleared so the start happens
				// once. This only runs when a playlist already exists; otherwise
				// refreshPlaylistView does it later.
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
			// Only the flag is cleared; the audioService reference stays, and later null checks
			// still pass on it.
			serviceBound = false;
		}
	};

	/**
	 * This class is for managing the cache service bound to this activity
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The same reference pattern as the audio connection. Here the result is used without
			// a null check.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before this screen's own cache file is merged in,
			// so the sync task below sees the merged entries.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio75581_cache.dat");

			// Bring the list's cache states in line with the files and the player
			cacheTask = new CacheSyncTask();
			// owner must be set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheTask.owner = Radio75581.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unlike onStop, this leaves audioCacheService set. isCachedFile and the context
			// actions keep using that reference until onStop nulls it.
			cacheBound = false;

			// Clear the pending cache listener since the service is gone
			pendingCacheListener = null;
		}
	};

	/**
	 * Builds a share line as "title (album, artist, year)", with empty parts and their commas left
	 * out. Example: title "Song", empty album, artist "Ann", year "1970" gives "Song (Ann, 1970)".
	 * With no part at all, only the title is used. A shareable URI is appended after a space. The
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String result = track.title;
			if ((result != null) && (result.length() > 0)) {
				boolean hasAlbum, hasArtist, hasYear;

				String album = track.album;
				hasAlbum = (album != null) && (album.length() > 0);

				String artist = track.artist;
				hasArtist = (artist != null) && (artist.length() > 0);

				String year = track.year;
				hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String text = result + " (";
					if (hasAlbum) {
						text += album;

						if (hasArtist)
							text += ", " + artist;

						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;

						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;

					result = text + ")";
				}

				// Only items that report a shareable URI get their link added, so local asset
				// paths are not shared.
				if (track.hasShareableUri())
					description = (result.length() > 0 ? result + " " : result) + track.uri;
				else
					description = result;
			} else {
				// Without a title, the URI stands alone, and a null or empty URI becomes "".
				description = track.uri;
				if ((description != null) && (description.length() > 0))
					description = track.uri;
				else
					description = "";
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1, 2 and 3 back to a sound type. Type and position are stored before any prompt,
	 * because the grant arrives in a later callback.
	 */
	private void requestStorageAndSetSound(int type, int offset) {
		pendingRequestCode = type;
		pendingTrackIndex = offset;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, the user first sees an explanation. Cancel, back or
			// tapping outside clears the pending request, and OK asks the system.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Display the dialog requesting access.
								ActivityCompat.requestPermissions(Radio75581.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Codes 1 to 3 map to the RingtoneManager types. Any other code sets nothing but
				// still clears the pending values.
				case 1:
					setAsSound(offset, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(offset, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(offset, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position, not a
	 * live stream, and phone hardware present for ringtones only. Each failure shows its own long
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int position, int whichSound) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(whichSound)), Toast.LENGTH_LONG).show();
		else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// We can't set a live stream as a ringtone
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(whichSound)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && (whichSound == RingtoneManager.TYPE_RINGTONE))
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);

					// Tell the service which audio file to set as the ringtone
					// along with the other parameters it needs
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", whichSound);

					startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks the manager to load the saved playlist no older than maxAge. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED makes the receiver expand
	 * the playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		// Ask the playlist manager to load the saved playlist
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.LOAD", null, this, Radio75581_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75581_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Called when a loader finishes, possibly off the UI thread. The loader and pending track are
	 * cleared at once, so a cancel arriving later finds nothing to stop. The runnable then closes
	 * progress dialog 3, fills the fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		trackInfoLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String text;
					// A result that is the same object as LoadResult.empty() is handled like null:
					// the title stays the item title and the stream statistics section is left
					// empty.
					if ((info != null) && (info != LoadResult.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty stream title is put under the item title after a blank line,
						// for example "Station", then an empty line, then "Now on air".
						trackInfoTitle = ((info.getStreamTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getStreamTitle()) : item.title);
						text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						text = "";
					}

					trackInfoShoutcast = text;
					// Stream info has no artist, album or year, so those sections are always
					// hidden in dialog 2 for this path.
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
	 * Static entry point that lets helper classes in this package show info through the private
	 * instance method.
	 */
	static void showTrackInfo(Radio75581 radio, AudioItem item, LoadResult info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Each of these three helpers clears one track-info field on the given activity and returns
	 * the cleared value, so a caller can assign the result in the same statement.
	 */
	static int resetTrackInfoScroll(Radio75581 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio75581 radio) {
		radio.pendingTrack = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio75581 radio) {
		radio.trackInfoLoader = null;
		return null;
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers back presses and taps outside the dialog, which no button sees.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Background pass that brings cache entries for every playlist item into line with the files
	 * on disk and, when the player runs this playlist, with the player's state. It returns a
	 * Boolean for whether anything changed, and onPostExecute uses it to redraw the list. It reads
	 * the owner's fields from a worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75581 owner;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist playlist = owner.playlist;
			boolean changed = false;
			AudioCacheService cacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;

			// Make sure we have a playlist and an audio cache service
			if ((playlist != null) && (cacheService != null)) {
				// Read once per run, so a network change during the loop does not affect which
				// queued items start downloading.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// Is there a player running?
				if (audioService != null) {
					// Is the service actually running the current playlist?
					boolean playerRunning = playlist.isSameAs(audioService.getPlaylist());
					AudioItem current = playerRunning ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String filespec = item.uri;
							boolean currentItem = item.isSameAs(current);

							// First, reconcile the cache state with what is actually on disk
							if (cacheService.hasItem(filespec)) {
								CacheItem cacheItem = cacheService.getItem(filespec);
								// A stored entry stays stored only while its file still exists.
								// Otherwise it is marked as not stored.
								if (cacheItem.cached) {
									if (!owner.isCachedFile(cacheItem.fileName)) {
										cacheService.setItemFlag(filespec, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFile(cacheItem.fileName))
										cacheService.setItemFlag(filespec, true);
									else
										cacheService.setItemStatus(filespec, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only if the network allows it
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										cacheService.download(item.uri);
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playerRunning || !currentItem)) {
									cacheService.setItemStatus(filespec, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Second, if it's the current item, set its cache state properly
							if (playerRunning && currentItem) {
								CacheItem.CacheState state;

								// See if it's playing or paused
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}

								cacheService.setItemStatus(filespec, state);
								changed = true;
							}
						}
					}
				} else {
					// Sync the cache with what is currently on disk
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String filespec = item.uri;
							if (cacheService.hasItem(filespec)) {
								CacheItem cacheItem = cacheService.getItem(filespec);
								if (cacheItem.cached) {
									if (owner.isCachedFile(cacheItem.fileName))
										continue;
									cacheService.setItemFlag(filespec, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (owner.isCachedFile(cacheItem.fileName))
										cacheService.setItemFlag(filespec, true);
									else
										cacheService.setItemStatus(filespec, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// Cancelled runs and a missing list view leave the list as it is. onStop cancels the
			// task, so a late result does not redraw a stopped screen.
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				// Update the views
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			// We do nothing
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers for this screen's playlist. LOADED and EXPANDED replace the
	 * playlist, NOT_LOADED triggers an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Save the state of whether the player is using this playlist so we
				// can reset it if the audioService is currently using this
				// activity's playlist.
				boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// Update the playlist, but restore any transient state
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio75581_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;

					// Synced before the field is replaced, so syncWithServicePlaylist compares the
					// service's list against the previous playlist and can carry its current track
					// over.
					syncWithServicePlaylist(loadedPlaylist);
					playlist = loadedPlaylist;

					refreshPlaylistView();

					// Writes the loaded list back through the manager after syncing, so any index
					// carried over from the service is stored.
					savePlaylist();

					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// New playlist, need to update state
					refreshPlayerUi();

					// A paused player keeps the time blinking under the new list, just as after
					// binding.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Save the state of whether the player is using this playlist so we
				// can reset it if the audioService is currently using this
				// activity's playlist.
				boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// Update the playlist, but restore any transient state
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio75581_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Here the field is replaced before syncing, so the comparison inside
					// syncWithServicePlaylist runs against the newly expanded list.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not the manager returned a list.
				stopProgressIndicator();
			} else if ("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus. A null status is skipped by the check above.
					PlaylistStatus value = PlaylistStatus.valueOf(status);
					switch (value) {
						case ERROR_EXPANDING:
							stopProgressIndicator();
							break;
						case ERROR_LOADING:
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
	 * Receiver for messages from the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Receiver for messages from the audioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to player broadcasts only while the service plays this activity's playlist, so
		 * another screen's playback leaves this one unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages unless the service is playing this activity's playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Paused:
						updatePlayPauseButtons(false);

						// We want the progress indicator to blink
						startBlinking();
						break;

					// refreshPlayerUi also restarts the once-a-second progress updater for the new
					// playback.
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					case Preparing:
						// Update the title text if there is a current track
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopBlinking();

						// Reset the slider
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");

						break;

					// The title is blanked after a stop unless it already shows the no_track text.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					default:
						break;
				}

				// Finally, update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes to the seek bar progress and to TimeFormatter as it is.
					// Without a seek bar, only the time text changes.
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the player is stopped is
				// blanked unless the title already shows no_track.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTitleText(text);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				if (text != null)
					setTitleText(text);
			}
		}
	}

	/**
	 * Only acts when the service plays this playlist. The title is rewritten only while titleView
	 * is still unresolved; playTrack clears it for that reason. A position of -1 shows "0:00". The
	 * updater is removed before it is posted again, so only one copy runs.
	 */
	private void refreshPlayerUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null)
					setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && (timeView != null)) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager receives the playlist through its static setter before the SAVE intent is sent.
	 * The intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.SAVE", null, this, Radio75581_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75581_playlist.json");

		Radio75581_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Each tick swaps the time text between visible and invisible; the ticks are timed by Blinker.
	 * Without a time view, ticks change nothing, not even blinkOn.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service is playing.
	 * The first poll after playback stops is the last one. Reposting goes through whichever view
	 * is present.
	 */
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

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon, or removed when
		// shareVisible is false.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now that the item is there.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startProgressIndicator();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position and player state are saved before expanding, so
				// refreshPlaylistView can scroll back after the new list arrives.
				savePlaybackState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle items do not set handled, so they are passed on to the superclass after
			// the mode is changed.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Sources in order: the track playing on the service, then the playlist's selected
			// item, then the app name.
			case R.id.share:
				// If there is a current track, include the title and url in the intent.
				// Otherwise describe the selected playlist item, or fall back to the station name.
				String description = "";
				AudioItem track = null;

				// Is a file playing on the audioService?
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as if it were a title.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);

					// Get the actual track being played
					track = audioService.getCurrentItem();
					if ((track != null) && track.hasShareableUri()) {
						if (description.length() > 0)
							description += " ";
						description += track.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					description = describeTrack(playlist.getCurrentItem());
				}

				if (description.length() == 0)
					description = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				handled = true;
				break;

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write settings permission
		if (requestCode == 50) {
			// The user is back from the system's write-settings page. If access was given, the
			// flow goes on to the storage step with the saved type and position; otherwise the
			// request is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value, so callers
	 * must pass one of the three types.
	 */
	private String soundTypeName(int soundType) {
		int id;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	/**
	 * Managed dialogs by id: 2 shows track info and 3 shows a spinner while info loads. The
	 * inflated info view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		android.support.v7.app.AlertDialog.Builder builder;

		switch (id) {
			case 2:
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so a rotation after closing
						// does not bring the dialog back filled.
						showingTrackInfo = false;
					}
				};

				dlg = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				// Progress dialog shown while the track info is fetched
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling the spinner stops the running loader and removes dialog 3, so
						// it is built fresh next time. Nothing happens when no loader is running.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it copies the stored texts into the view,
	 * and for 3 it starts the loader, so showDialog(3) is what begins a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows the track info, dialog 3 starts fetching it
		switch (id) {
			case 2:
				// Filled only while info is meant to be shown. A dialog restored after being
				// closed keeps its previous texts.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text is laid out. A scroll
								// done before layout would have no height to scroll into.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;

			case 3:
				// Chooses the loader. A live stream with a fresh link asks the stream server, a
				// live stream with the last bad link shows blank stats at once, an asset reads its
				// file descriptor, and anything else is fetched remotely.
				AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams get their info from the stream server, unless the link is known to be bad
						if (isNewHtml(item.uri)) {
							// pendingTrack stays set while loading, so onSaveInstanceState keeps
							// it and a recreated activity can start the fetch again.
							pendingTrack = item;

							Radio75581TrackInfoResultListener streamListener = new Radio75581TrackInfoResultListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							trackInfoLoader = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						pendingTrack = item;
						Radio75581ShowTrackInfoCallback callback = new Radio75581ShowTrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoLoader = assetTask;

							try {
								String filespec = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed when set. Example: folder
								// "music" and uri "a.mp3" give "music/a.mp3", and an empty folder
								// leaves "a.mp3".
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filespec : filespec;
								// openFd throws IOException when the asset cannot be opened. The
								// handler clears the loader state and shows the dialog with blank
								// info instead.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoLoader = null;
								pendingTrack = null;

								if (handler != null)
									handler.post(new Radio75581ShowBlankTrackInfoRunnable(this, item));
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							trackInfoLoader = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to fetch, so just back out
					if (handler != null)
						handler.post(new Radio75581TrackInfoErrorRunnable(this));
				}
				break;

			default:
				break;
		}
	}

	/**
	 * False without a cache service or a file name. Otherwise the result is whether the file
	 * exists at the path the service gives for that name.
	 */
	private boolean isCachedFile(String filename) {
		AudioCacheService cacheService = audioCacheService;
		return (cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so
	 * another playlist's playback still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Show the pause button only while this playlist is playing
		boolean showPausePerEnabled = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPausePerEnabled)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPausePerEnabled)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Null links count as not new, so they never start a stream lookup.
	 */
	private boolean isNewHtml(String link) {
		return (link != null) && !link.equals(lastBadHtml);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75581_activity_title);

		// The stub becomes the playback controls. With NO_ID as the inflated id, the inflated
		// layout keeps its own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null)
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

		// Configure the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only looked up while still -1, so a colour assigned before onCreate is kept.
		if (appAccentColor == -1)
			appAccentColor = AppUtils.getAccentColor(this);

		boolean trackInfoPending;

		// See if we have a saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;

			// This key and the others below must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A track whose info was loading counts as pending, which later forces a fresh
			// playlist load with max age 0.
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;

		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the requested track.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is idle, an expandable playlist is loaded from storage and a fixed one is
		// built at once from resource arrays. If the manager is busy, its pending broadcast will
		// bring the list, and only the flags and spinner are set here.
		if (!Radio75581_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75581_track_types, R.array.Radio75581_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Force a reload while track info is involved, otherwise accept a saved playlist up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio75581/radio_playlist_401260_432666_75581";
				// The arrays give files, titles, descriptions and types per track; their order is
				// the order fromResources expects.
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio75581_track_files, R.array.Radio75581_track_titles, R.array.Radio75581_track_descriptions, R.array.Radio75581_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75581_track_types, R.array.Radio75581_track_files);

			// If the playlist is still expanding, start the progress indicator up again
			if (Radio75581_PlaylistManager.isExpanding(this))
				startProgressIndicator();
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Track the displayed rotation
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Make sure we have the right colors set
		applyTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter once and then only swaps its playlist, scrolls back to the saved
	 * "listIndex", and runs any pending auto-play when a service is bound. With the service still
	 * unbound, the auto-play waits for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// Update the view....
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75581));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the first visible item if there was one
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Start the requested track unless the player is already busy with this playlist
				Playlist playerPlaylist = audioService.getPlaylist();
				boolean playlistMatch = playlist.isSameAs(playerPlaylist);
				// Starts only when the player is stopped, or paused on another playlist. Example:
				// paused on this playlist, so nothing starts and the request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist playerPlaylist = audioService.getPlaylist();
				boolean playlistMatch = playlist.isSameAs(playerPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(0);
			}

			// autoPlayFirst is cleared whenever playlist and service are both present, even if no
			// track started.
			autoPlayFirst = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a changed preference takes effect after returning.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it is not already bound
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			// The START action and player type 3 go with the bind, and BIND_AUTO_CREATE creates
			// the service if needed.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service if it is not already bound
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are built only when null, so a second onStart without onStop does not register
		// twice. onStop nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			// Set up a filter so we can receive messages from the audioService
			filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;

			// Set up a filter so we can receive messages from the SetRingtoneService
			filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter;

			// Set up a filter so we can receive messages from the PlaylistManager
			filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refresh the UI if there is a service running
		refreshPlayerUi();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and index. commit writes synchronously, so the values are on disk before the
	 * next step.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The manager gets an empty playlist carrying the path, modes and owner, plus the resource
	 * arrays to fill it from. It is asked to save after expanding, and the spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		// Expand the playlist asynchronously
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75581_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio75581/radio_playlist_401260_432666_75581";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The seed playlist is stored in the manager before the intent is sent.
		Radio75581_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75581_track_files);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75581_track_titles);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75581_track_descriptions);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75581_track_types);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75581_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startProgressIndicator();
	}

	/**
	 * The shuffle mode that setShuffleMode keeps under "PLAYLIST_MODE", SEQUENTIAL until one is
	 * set.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		return shuffleMode;
	}

	/**
	 * One named file holds shuffle and repeat modes for all activities using this name. The list
	 * position goes to getPreferences(0), which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change. onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the current state because we might be in the process of getting track info
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The live scroll offset is read from the dialog so the description reopens at the
				// same place.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the text of the text views
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The whole playlist is handed over first, so the index below refers to
						// this list. Without a playlist, index 0 is sent.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
						startService(intent);

						eventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					break;

				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;

				case R.id.prev:
					// isPlayingThisPlaylist already implies a bound service. Otherwise only the
					// local selection moves and the rows are redrawn, with no audio started.
					if (isPlayingThisPlaylist())
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist())
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The toggle reads the stored preference, not the playlist, so it matches what
					// getPlaybackOrder gives to new lists.
					Playlist.ShuffleMode mode = getPlaybackOrder();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applied to the service, the playlist and the stored preference under REPEAT_MODE, then
	 * confirmed with a toast when a message is given. The menu path passes null and gets no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The service's own playlist object is changed directly, which may be the same object as this
	 * activity's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The loader is cancelled so a late result cannot post a dialog to a destroyed activity.
	 * Unbinding and receivers are left to onStop.
	 */
	@Override
	protected void onDestroy() {
		// Cancel the track info task if it is still running.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved only while the manager is neither saving nor expanding, so
		// its own save is not overlapped.
		if (playlistExpandable && !Radio75581_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel any pending sync task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clearing serviceBindRequested lets the next onStart bind again. audioService keeps its
		// reference, but receivers are gone, so no broadcast reaches it.
		if (serviceBound) {
			// Detach our existing connection.
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again in the current layout.
		titleView = null;
		seekBar = null;

		stopProgressIndicator();
	}

	/**
	 * True only when both sides exist and the service's playlist is the same playlist as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry carries its action as the group id and the row position as the item id. Here only
	 * info (6), the three sounds (1 to 3) and share (4) are added; onContextItemSelected also
	 * handles groups 11 to 19.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group ids are handled in onContextItemSelected()
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (canSetRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set when the menu was built.
		int index = item.getItemId();

		// The item id carries the track position; -1 means it is not one of ours
		if (index != -1) {
			switch (item.getGroupId()) {
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrack = track;
							// Showing dialog 3 makes onPrepareDialog start the loader for
							// pendingTrack.
							showDialog(3);
						}
					}
					break;

				case 1:
					// Writing system settings comes first, then the storage permission, and both
					// are needed before the sound is set.
					if (canSetRingtone) {
						if (canWriteSettings())
							requestStorageAndSetSound(1, index);
						else
							requestWriteSettingsAndSetSound(1, index);
					}
					break;

				case 2:
					if (canSetNotificationSound) {
						if (canWriteSettings())
							requestStorageAndSetSound(2, index);
						else
							requestWriteSettingsAndSetSound(2, index);
					}
					break;

				case 3:
					if (canSetAlarmSound) {
						if (canWriteSettings())
							requestStorageAndSetSound(3, index);
						else
							requestWriteSettingsAndSetSound(3, index);
					}
					break;

				case 4:
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String description = describeTrack(track);
								if (description.length() == 0)
									description = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Plays a track once it is downloaded. The play intent names the playlist and
				// carries a pending load intent, so the service can reload this list by itself.
				case 11:
					// Download the track into the cache and play it when ready
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
							// Build the intent to play the song at the specified index, but don't start it yet
							int requestCode = RequestCodes.next();
							Playlist playlistNew = playlist;
							String playlistName = track.title;
							Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);

							if (playlistNew != null)
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlistNew.id);
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75581_PlaylistManager.getActionPrefix());

							if ((playlistName != null) && !playlistName.isEmpty())
								playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", playlistName);

							Intent playlistLoadIntent = Radio75581_PlaylistManager.createLoadIntent(this, "Radio75581_playlist.json");
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

							PendingIntent completionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (completionIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, completionIntent);
								} else {
									Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
									intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", completionIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download the track into the cache without playing it
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
							} else {
								Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancel the download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem track = playlist.getItem(index);
						if (track != null)
							audioCacheService.cancelDownload(track.uri);
					}
					break;

				// Groups 14 and 15 both simply play the row.
				case 14:
				case 15:
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					if ((audioService != null) && (playlist != null)) {
						// Pause (16) and stop (17) act only when the row is the service's current
						// track in this playlist, and autostart is turned off first.
						boolean targetTrackIsCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (targetTrackIsCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean targetTrackIsCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (targetTrackIsCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					// Remove the track from the cache, releasing the player first if it is the current track
					if ((audioService != null) && (playlist != null)) {
						boolean removed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							// The position is rewound, so playback of the current track starts
							// over.
							audioService.resetPosition();
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							removed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							removed = true;
						}

						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass; the known ones return true below.
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the row, reads the item through the adapter, gives the service this playlist and
	 * starts PLAY at that index. If the service is not yet bound, the same intent is used to bind,
	 * and the connection callback redraws the player.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			// Make sure the audioService's playlist is this playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next refreshPlayerUi rewrites the title for the new track.
			titleView = null;

			// Bind the service if it is not already bound
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}

	/**
	 * Returns the lowercased type name plus a suffix: "Radio" becomes "radio_event".
	 */
	static private String eventName() {
		String typeName = "Radio";

		return typeName.toLowerCase() + "_event";
	}

	/**
	 * -1 means no primary colour. Otherwise it colours the controls bar, and the controls colour
	 * is then applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int controlsColor) {
		// Save the current primary color and use it as the controls background
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(controlsColor);
	}

	/**
	 * With -1, the control colour comes from the text colour of the toolbar theme, if there is
	 * one. The accent is a tint derived from that colour, or the colour itself when no theme is
	 * found.
	 */
	private void applyTheme(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			// If we found a theme, use it to derive suitable control colors, otherwise just leave alone
			if (theme != 0)
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		} else
			controlColor = accentColor;

		controlAccentColor = controlColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			controlAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);

		// Apply control colors
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(controlColor);
		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace its text instead of queuing several toasts.
	 * Null or empty messages show nothing.
	 */
	private void showToast(String requestDisabledMsg) {
		if ((requestDisabledMsg != null) && (requestDisabledMsg.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(requestDisabledMsg);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Before Android M there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * Stores the pending sound, then asks the user to open the system page for this package. The
	 * answer comes back through onActivityResult with code 50.
	 */
	private void requestWriteSettingsAndSetSound(final int reason, final int offset) {
		pendingRequestCode = reason;
		pendingTrackIndex = offset;

		// To request the check directly from the user, pass in a Uri with the package name.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface di) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony service counts as present; only an explicit PHONE_TYPE_NONE means no
		// phone.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without the menu item yet, the spinner is deferred to onCreateOptionsMenu.
	 */
	private void startProgressIndicator() {
		// Without the menu item yet, remember to start once the menu is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private void stopProgressIndicator() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Blinking stops only when the time view exists, and the view is left visible so it never
	 * stays hidden.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (timeView != null)) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * If the service's list matches neither the current nor the new playlist, the method returns
	 * without touching the service. Otherwise the new list takes over the service's selected
	 * track, found by index, then by item, then by URI, along with the service's state, and the
	 * service receives the new list. A service with no list just receives it.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// Keep the service's selected item selected in the new playlist
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if its item is the item playing.
					// Example: index 4 holds another track, so the playing item is looked up in
					// the new list.
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						} else
							index = -1;
					}

					// Make sure the index is still valid
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Update the state of the new playlist to the state of the service
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				// An empty result array, which the system can give when the prompt is interrupted,
				// counts as refused.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, requestCode == 1 ? RingtoneManager.TYPE_RINGTONE : (requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM));
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared on every path, including refusal, so a later grant cannot set
		// an old track.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, an expansion that had already finished is run again, and a
		// saved list is reloaded if it is younger than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			// See what the current status of the playlist is
			PlaylistStatus status = Radio75581_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
