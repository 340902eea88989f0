/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, loaded or expanded by
 * Radio100591_PlaylistManager; that service replies with local broadcasts, and
 * PlaylistManagerReceiver installs the result and hands it to the player. onStart binds both
 * services and registers three receivers, and onStop undoes all of this, so the two methods must
 * stay paired. Long-press menus open a track-info dialog that background tasks fill in, and a
 * ringtone flow that passes through write-settings and storage permission prompts before
 * SetRingtoneService is started.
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
 * Acts as its own button click listener, row click listener and row context-menu listener, so
 * PlaylistAdapter calls back into onItemClick and onCreateContextMenu below.
 */
public class Radio100591 extends AndromoActivity implements
		 View.OnClickListener,
		 PlaylistAdapter.ItemClickListener,
		 PlaylistAdapter.ContextMenuListener
{
	//
	// Public Methods
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio100591_activity_title);
		boolean showingTrackInfo = false;
		// The control bar is inflated from a ViewStub. With the inflated id set to NO_ID, the
		// inflated root keeps the id from its own layout. If inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not already cached, and each listener is attached only
		// when the view exists, so a layout without one of these controls still works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the accent colour as not yet resolved; the share fallbacks pass it to
		// AppUtils.getAppName.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		// Restores what onSaveInstanceState wrote, under the same keys. The local showingTrackInfo
		// is also forced to true when a track-info request was pending. For example, a pending
		// item with ShowingTrackInfo false leaves the field false but makes the local true, and
		// the playlist load below then uses a zero max age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null && !showingTrackInfo) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status line is written back to the title view at once, so the bar does
			// not come back blank after a rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch. -1 means no track is to start;
		// refreshList or the service connection consumes the value.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = false;
		// If the manager is not already busy, the playlist is requested now. Expandable playlists
		// go through the manager with a maximum cache age of one day (86,400,000 ms), or 0 when a
		// track-info dialog is being restored.
		if (!Radio100591_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio100591_track_types, R.array.Radio100591_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable playlists are built on the spot from the four resource arrays,
				// with the stored shuffle mode and repeat off, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio100591/radio_playlist_401260_432666_100591";
				builder = builder.fromResources(
						this,
						R.array.Radio100591_track_files,
						R.array.Radio100591_track_titles,
						R.array.Radio100591_track_descriptions,
						R.array.Radio100591_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is still loading or expanding, no second request is sent; its
			// broadcast will deliver the playlist. The expandable flag is recomputed only when it
			// was not restored from state, and the spinner restarts if an expand is in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio100591_track_types, R.array.Radio100591_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio100591_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so that a second onStart before onServiceConnected does not bind
		// twice. The intent carries player type 3, the same value this class writes to
		// audioService.playerType everywhere.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes the return value of bindService, so a failed bind is retried on the
			// next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, which keeps registrations and unregistrations one to one.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the now-playing bar if the service is already connected; otherwise
		// onServiceConnected does it later.
		updateNowPlaying();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm, the same
		// numbers as the context-menu groups. Only the first result is checked because just one
		// permission is ever requested.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, including codes passed to super.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED means the manager holds a
		// built playlist, so a new expand is requested; SAVED means a file exists, so it is
		// reloaded with a one-day age (24 × 60 × 60 × 1000 = 86,400,000 ms). Any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio100591_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);		        // 24 hours.
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list scroll position and the current track are written on every pause, so
		// refreshList can restore them.
		savePosition();
		// retaining is set in onRetainCustomNonConfigurationInstance and cleared on the next
		// pause.
		retaining = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Every key written here is read back in onCreate under the same name.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise no
		// TrackInfoScrollY is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View target = trackInfoView.findViewById(R.id.scrollview);
			if (target != null) {
				trackInfoScrollY = target.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code used by requestWriteSettingsPermission when it opens the
		// system settings screen. If write access is now granted and a request is still pending,
		// the ringtone flow resumes with the saved group and track; otherwise the pending request
		// is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1
							&& permissionTrackIndex != -1) {
						setAsRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop only when it came from the manager and the manager is not
		// already saving or expanding, since an expand started by requestPlaylistExpand saves on
		// its own.
		if (playlistExpandable) {
			if (!Radio100591_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		// Cancelling lets the task's loop stop at its next isCancelled check, and onPostExecute
		// skips the list refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both bind flags are cleared so the next onStart binds again. cacheService is nulled so
		// the context-menu actions fall back to explicit service intents while unbound.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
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
		// Cached views are dropped so they are looked up again after a restart; updateNowPlaying
		// reloads the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour was found, so the control bar keeps its background. The text
		// colour is passed on as is, and -1 there selects the theme colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info request before the activity goes away, and drops the
		// pending item and the player reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown. Both OK and cancel clear showingTrackInfo, so a dismissed
			// dialog is not restored after recreation.
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}
						)
						.create();
				break;
			}

			// Indeterminate progress dialog shown while track details load. Cancelling it stops
			// the task and removes the dialog, so the next showDialog builds a fresh one; if no
			// task is running, cancelling changes nothing.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = loadingDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call, so the dialog always shows the current trackInfo fields
		// rather than those from when it was first built.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows the track_has_no_title text instead of an
						// empty line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each detail group (heading, divider and text) is shown only when its value
					// is non-empty; otherwise all three views are hidden. showTrackInfo sets
					// artist, album and year to empty strings, so after it runs only the title,
					// status and description groups can appear.
					View lt, lb;
					TextView line;
					lt = trackInfoView.findViewById(R.id.artist_heading);
					lb = trackInfoView.findViewById(R.id.artist_line);
					line = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (lt != null) {
							lt.setVisibility(View.VISIBLE);
						}
						if (lb != null) {
							lb.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setText(trackInfoArtist);
							line.setVisibility(View.VISIBLE);
						}
					} else {
						if (lt != null) {
							lt.setVisibility(View.GONE);
						}
						if (lb != null) {
							lb.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
					}

					lt = trackInfoView.findViewById(R.id.album_heading);
					lb = trackInfoView.findViewById(R.id.album_line);
					line = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (lt != null) {
							lt.setVisibility(View.VISIBLE);
						}
						if (lb != null) {
							lb.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setText(trackInfoAlbum);
							line.setVisibility(View.VISIBLE);
						}
					} else {
						if (lt != null) {
							lt.setVisibility(View.GONE);
						}
						if (lb != null) {
							lb.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
					}

					lt = trackInfoView.findViewById(R.id.year_heading);
					lb = trackInfoView.findViewById(R.id.year_line);
					line = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (lt != null) {
							lt.setVisibility(View.VISIBLE);
						}
						if (lb != null) {
							lb.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setText(trackInfoYear);
							line.setVisibility(View.VISIBLE);
						}
					} else {
						if (lt != null) {
							lt.setVisibility(View.GONE);
						}
						if (lb != null) {
							lb.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
					}

					lt = trackInfoView.findViewById(R.id.shoutcast_heading);
					lb = trackInfoView.findViewById(R.id.shoutcast_line);
					line = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (lt != null) {
							lt.setVisibility(View.VISIBLE);
						}
						if (lb != null) {
							lb.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setText(trackInfoShoutcast);
							line.setVisibility(View.VISIBLE);
						}
					} else {
						if (lt != null) {
							lt.setVisibility(View.GONE);
						}
						if (lb != null) {
							lb.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
					}

					lt = trackInfoView.findViewById(R.id.description_heading);
					lb = trackInfoView.findViewById(R.id.description_line);
					line = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (lt != null) {
							lt.setVisibility(View.VISIBLE);
						}
						if (lb != null) {
							lb.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setText(trackInfoDescription);
							line.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted runnable, after the new
							// description has been laid out, so the scroll view has its full
							// height when scrollTo runs.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (lt != null) {
							lt.setVisibility(View.GONE);
						}
						if (lb != null) {
							lb.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Opening this dialog is what starts the lookup: onContextItemSelected stores
				// pendingItem and calls showDialog, and the matching task is chosen here.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams are queried by URI with StreamInfoTask. When the URI is null or
					// equal to lastBadHtml, no request is made and the info dialog opens straight
					// away with an empty result.
					if (item.type.isLiveStream()) {
						if (differsFromLastBad(item.uri)) {
							pendingItem = item;
							Radio100591TrackInfoResultListener callback = new Radio100591TrackInfoResultListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						pendingItem = item;
						Radio100591ShowTrackInfoCallback callback = new Radio100591ShowTrackInfoCallback(this, item);
						// Bundled assets are opened through the asset manager. A non-empty
						// playlist folder is prefixed, so folder "music" and uri "a.mp3" open
						// "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								// Pass the asset to retrieve information on as data[0].
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio100591ShowBlankTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Any other track is read from its URI by RemoteTrackInfoTask, which
							// reports back through the same show-info callback.
							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
							trackInfoTask = remoteTrackInfoTask;
							// Pass the item to retrieve information on as data[0].
							remoteTrackInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so an error runnable is
					// posted.
					if (handler != null) {
						handler.post(new Radio100591TrackInfoErrorRunnable(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction set, share is forced into the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Show as action.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when the playlist can be refreshed. It is stored for the
		// spinner methods, and a spinner requested before the menu existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Refresh stores the scroll position first, because the expanded playlist replaces the
		// list through refreshList, which scrolls back to the saved row.
		if (id == R.id.refresh) {
			savePosition();
			requestPlaylistExpand();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.share) {
			// When the player has a track, the share text is the now-playing text (unless it is
			// the no_track placeholder), followed by the item's URI when shareable. Otherwise the
			// playlist's current item is used, and as a last resort the app name fills in the
			// listening_to string.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		// Items not handled here go to super, and its result is returned.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item ids are playlist positions, because every menu.add passes the row position as the
		// id; -1 means no track and is left to super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification sound or alarm. Write-settings access is
			// checked first; if it is missing, the request is stored and the settings screen is
			// offered, and onActivityResult resumes the flow. A disabled option falls through to
			// the final return true.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			// Builds share text for the selected row. The listening_to fallback with the app name
			// is used when the built text is empty, and a toast reports a missing item or
			// playlist.
			case 4: {
				if (showShareOption) {
					String listeningTo = "";
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							listeningTo = getListeningText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo =
										getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
				break;
			}
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the
			// lookup.
			case 6: {
				if (playlist != null) {
					AudioItem _item = playlist.getItem(id);
					if (_item != null) {
						_item.type.isLiveStream();
						pendingItem = _item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			// Download-then-play. A PendingIntent that starts AudioService playing this track
			// index, with the playlist id, manager key prefix, title, and a nested PendingIntent
			// to reload the saved playlist file, is handed to the cache service. That service
			// fires it once the file is downloaded. Each PendingIntent gets a new request code
			// from RequestCodes.next(), so it does not reuse an earlier one with the same code.
			case 11:
				if (playlist != null) {
					AudioItem _item = playlist.getItem(id);
					if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist _playlist = playlist;
						String title = _item.title;
						// Start audio playback service when file is downloaded.
						Intent playIntent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
						if (_playlist != null) {
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", _playlist.id);
						}
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio100591_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio100591_PlaylistManager.createLoadIntent(this, "Radio100591_playlist.json");
						playIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// Uses the bound cache service when connected; otherwise the same
							// download is sent as an explicit DOWNLOAD intent with AUTOPLAY true
							// and the PendingIntent attached.
							if (cacheService != null) {
								cacheService.startDownload(_item.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", _item.uri);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Plain download with no playback afterwards; the unbound path sends AUTOPLAY false.
			// Live streams and items that are not downloadable are skipped.
			case 12:
				if (playlist != null) {
					AudioItem _item = playlist.getItem(id);
					if (_item != null && _item.isDownloadable() && !_item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(_item.uri);
						} else {
							Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", _item.uri);
							serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;

			// Cancelling needs the bound service; there is no intent fallback for this action.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem _item = playlist.getItem(id);
					if (_item != null) {
						cacheService.cancelDownload(_item.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(id);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop are sent only when the service is playing this same playlist and the
			// chosen row is its current track; any other row is ignored but still counts as
			// handled.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			// Resets saved playback progress. For the current track of this playlist, the player
			// position is reset too; for other rows, only the cache record is set to 0. The list
			// is redrawn only if something was reset.
			case 18:
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached copy, through the bound service or an explicit DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem _item = playlist.getItem(id);
					if (_item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(_item.uri);
						} else {
							Intent serviceIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", _item.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 a row reports when it has no adapter position, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Rows outside the playlist get no menu. The group numbers used here are the ones
		// onContextItemSelected switches on, and the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
		  		menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		  	} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
		  	}
			if (showRingtoneOption && hasTelephony()) {
		  		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//
	// Constants
	//

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//
	// Fields
	//

	private static boolean headerEnabled = true;
	/**
	 * Static, so every instance shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private int toolbarColor;
	/**
	 * Pending ringtone request kept across the permission prompts: the menu group (1 to 3) and the
	 * track position. -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme once the toolbar theme or swatch colour is known.
	 */
	private int textColor = -536870913;
	private int highlightColor = -536870913;

	private AudioService audioService;
	/**
	 * serviceBound is set by onServiceConnected; serviceBindPending covers the gap between
	 * bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Options offered in the context menu and toolbar, set here at declaration.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread, even when posted from a background task callback.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
	 * starts the spinner when it sees this flag. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is shown; true only for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean autoPlay;
	private boolean retaining;
	/**
	 * Package-private, like the trackInfo fields below, so other classes in the package can read
	 * them; the static helpers further down also reset them.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;

	private int displayRotation = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Track index from the launch intent, or -1. It is consumed once, by refreshList or by the
	 * playback connection, whichever has both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
	/**
	 * URI compared in differsFromLastBad; a live stream whose URI equals it is shown without a
	 * lookup. Volatile, so a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private String statusText;

	//
	// Private Methods
	//

	private String getListeningText(final AudioItem item)
	{
		// Builds the share line from a track's tags: the title, then whatever album, artist and
		// year exist, in that order, inside parentheses. For example, title "Blue", album "Hits",
		// year "1990" gives "Blue (Hits, 1990)", and title "Blue" with only artist "Ann" gives
		// "Blue (Ann)". A shareable URI is appended after a space. An item without a title gives
		// just its URI, and a null item gives an empty string. The result is always wrapped in
		// listening_to.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void setAsRingtoneWithPermission(int requestCode, int index) {
		// The request is stored before any prompt, because the dialog listener and
		// onRequestPermissionsResult read it back instead of receiving it as arguments.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage permission, an explanation dialog is shown first when the platform
		// suggests one; its OK button requests the permission using the stored code. Otherwise the
		// permission is requested at once. In both cases the answer arrives in
		// onRequestPermissionsResult under the same code (1, 2 or 3).
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String question = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio100591.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(question, click, cancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the matching ringtone type is set now and the pending
			// request is cleared.
			switch (requestCode) {
				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager service to load the saved playlist file, passing the caller's maximum
		// age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent(
				"com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.LOAD", null, this, Radio100591_PlaylistManager.class);
		loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100591_playlist.json");
		loadIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private void showTrackInfo(final AudioItem item, final LoadResult result) {
		// The task and pending item are cleared at once, so the progress dialog's cancel listener
		// no longer finds a task to cancel.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// All dialog work is posted to the UI handler, because this method is reached from
			// background task callbacks.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSep = System.getProperty("line.separator");
					String status, trackTitle, shoutcastInfo;
					// A real stream result puts the stream title two lines below the item title
					// and builds a five-line status: online or offline (status non-zero means
					// online), current and unique listeners, peak, maximum and bitrate. An empty
					// result leaves only the item title and a blank status.
					if (result != null && result != LoadResult.empty()) {
						trackTitle = item.title;
						String description = result.getStreamTitle();
						if (description.length() > 0) {
							trackTitle = item.title + lineSep + lineSep + description;
						}
						status = getString(
								result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline
						) +
								lineSep +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								lineSep +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								lineSep +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								lineSep +
								getString(R.string.metadata_bitrate, result.bitrate);
						shoutcastInfo = status;
					} else {
						trackTitle = item.title;
						shoutcastInfo = "";
					}
					// These fields are what onPrepareDialog reads. The scroll offset is reset to 0
					// so a new track opens at the top.
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry points through which the task callbacks act on this activity. The reset helpers
	 * always return 0 or null.
	 */
	static void showTrackInfo(Radio100591 radio, AudioItem item, LoadResult result) {
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio100591 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio100591 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio100591 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	private void requestPlaylistExpand()
	{
		// Starts a fresh expand. A playlist template with the stored shuffle mode and repeat off
		// is placed in the manager first; the intent then passes the four resource array ids and
		// the file name, and asks the manager to save afterwards. The spinner runs until
		// PLAYLIST_EXPANDED arrives or an ERROR broadcast reports ERROR_EXPANDING.
		Intent expandIntent = new Intent(
				"com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100591_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio100591/radio_playlist_401260_432666_100591";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio100591_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100591_track_files);
		expandIntent.putExtra(
				"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100591_track_titles);
		expandIntent.putExtra(
				"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100591_track_descriptions);
		expandIntent.putExtra(
				"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100591_track_types);
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100591_playlist.json");
		expandIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Update the trackList
	 */
	private void refreshList() {
		// Safe to call before onCreate has set up the list. The adapter is created on the first
		// call and only given the new playlist afterwards.
		if (recyclerView == null) {
			// Don't bother refreshing the list if we haven't fully initialized
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio100591));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row stored by savePosition, or to row 0 if none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play starts only when both a playlist and the player exist. It plays if the player
		// is stopped, or is paused on a different playlist (the && binds tighter than ||). Either
		// way the request is used up, so it fires at most once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = false;
			} else if (autoPlay) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				autoPlay = false;
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the player has no playlist, the new one is handed over directly. When its playlist
		// differs from the activity's current one, the new playlist is handed over only if it is
		// the same list as the player's; otherwise the method returns and the player keeps its own
		// list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the playing track selected in the new copy. The player's current index
					// is reused when it still points at the player's current item; otherwise that
					// item is looked up in the new playlist, first as an item and then by URI. An
					// index of -1, or one out of range, leaves the new playlist's index as it is.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The player state is copied so the new playlist shows the same playing or paused
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getAppPreferences() {
		// Preference file shared by the shuffle and repeat settings of this screen.
		String packageName = "com.zaldedex.Classic.Country.Music.";
		return getSharedPreferences(packageName + "AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Parses the stored shuffle name, defaulting to SEQUENTIAL when nothing has been stored;
		// setShuffleMode writes the same key.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Save any data that needs to be persisted in onPause
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			// Stores the first fully visible row; -1, when no row is fully visible, is saved as 0.
			// The player state and current track are stored too when a playlist exists. commit
			// writes synchronously, so the values are on disk before the activity stops.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingThisPlaylist()
	{
		// True only when the player is connected and holds the same list this screen shows. The
		// receivers and controls use this to ignore playback of other playlists.
		return (audioService != null && playlist != null  &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 system settings could be written without a runtime grant, so the
		// answer there is always true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true
		);
	}

	private boolean hasTelephony()
	{
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the spinner. If the menu item does not
		// exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// The menu item is not ready yet; start once it is.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// The pending flag is cleared even when there is no menu item, so a later menu build does
		// not start a spinner that has already been stopped.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private boolean differsFromLastBad(String uri)
	{
		// A null URI counts as not different, so a null-URI live stream is never queried.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void setAsRingtone(int audioId, int ringtoneType) {
		// Needs mounted external storage, a valid row, a track that is not a live stream, and, for
		// the ringtone type, a phone radio. Each failed check shows a toast naming the sound type.
		// SetRingtoneService receives the item, the playlist folder and the type, and reports back
		// through SetRingtoneReceiver.
		String status = Environment.getExternalStorageState();
		if ("mounted".equals(status)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(audioId)) {
					audioItem = playlist.getItem(audioId);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time)
	{
		// The view is looked up on first use and kept for later calls.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is saved in the instance state, so the title shown here survives recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrack(int index)
	{
		// The current index is set before the item is read through the adapter, so the adapter
		// must already be installed; with no adapter or no player, nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			// The player is given this playlist, then a play command for the index is sent.
			// trackTitleView is cleared so updateNowPlaying reloads the title. If the service is
			// not bound yet, the same intent is used to bind, and onServiceConnected refreshes the
			// bar.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void applyToolbarTheme(int textColor)
	{
		// -1 takes the text colour from the toolbar theme attribute. If that theme cannot be
		// resolved, the previous text colour is kept.
		if (textColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		// The highlight defaults to the text colour and is replaced by the theme's tint when the
		// theme resolves.
		highlightColor = this.textColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, id), this.textColor);
		}
		// Tints the play, pause and stop icons and colours the title and time labels with the text
		// colour.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(this.textColor);
		}
		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(this.textColor);
		}
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isActive)
	{
		// Shows exactly one of play and pause. Pause is shown only when the caller reports
		// activity and the player holds this playlist.
		boolean isPlaying = (isActive && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Stores the pending request, then offers to open the system write-settings screen for
		// this package. The screen is started with request code 50, which onActivityResult checks;
		// declining or cancelling clears the request.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		String question = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(question, click, cancel);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the player and to this playlist, then stores it under REPEAT_MODE.
		// An empty or null message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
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

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Updates both this playlist and the player's copy, which may be a different object, and
		// stores the mode under PLAYLIST_MODE, where getShuffleMode reads it.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist _playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (_playlist != null) {
			_playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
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

	private void showConfirmDialog(
			String question, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		// The same click listener serves both buttons and tells them apart by the which argument;
		// closing the dialog any other way calls the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, click)
				.setNegativeButton(android.R.string.cancel, click)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Only the three ringtone types have names; any other value throws.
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void updateNowPlaying()
	{
		// Only updates the bar when the player holds this playlist. A position of -1 shows "0:00".
		// While playing, positionUpdater is scheduled one second later, and any earlier copy is
		// removed first so only one chain runs.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static String getEventPrefix()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void savePlaylistToFile() {
		// The playlist is placed in the manager before the SAVE intent is sent, because the intent
		// carries only the file name and the manager saves whatever playlist it currently holds.
		Intent saveIntent = new Intent(
				"com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.action.SAVE", null, this, Radio100591_PlaylistManager.class);
		saveIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio100591_playlist.json");
		Radio100591_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio100591_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		// Class names read from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent is reachable, passing the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder, and the service comes from its serviceReference.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null) {
				// If the player is paused on this playlist, the time label starts blinking
				// straight away.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist _playlist = audioService.getPlaylist();
				// An empty player is given this playlist. If the player already holds the same
				// list, its instance is adopted so its current index and state drive the list. A
				// player holding a different list is left alone.
				if (_playlist == null || _playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(_playlist)) {
					playlist = _playlist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(_playlist);
					}
				}
				// A pending auto-play runs now that the service exists; it is cleared so it fires
				// only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					playTrack(0);
					autoPlay = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file, merges this screen's own cache file into it, then
			// starts CacheSyncTask to reconcile cache records with files on disk.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio100591_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio100591.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Called every second while playing. It shows the player position on the seek bar when
			// there is one, and always in the time label, with -1 shown as "0:00". It reschedules
			// itself only while the player is still playing, so the chain ends on pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick toggles the time label's visibility. The blinker is started on pause and stopped
	 * on preparing, stopping or playing, and each stop also makes the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private AudioServiceReceiver audioReceiver;
	private CacheListener cacheListener;
	private LocalBroadcastManager broadcastManager;
	int accentColor = -1;

	/**
	 * BroadcastReceiver for receiving broadcasts from the {@link com.zaldedex.Classic.Country.Music.AudioService}
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
				intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
				// The state name is parsed straight into a PlaybackState, so it must match one of
				// the enum constants.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On stop, the seek bar and time are reset and the title is cleared, unless it
					// already shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the playing marker in the list
				// follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is missing, and it always
					// updates the time label.
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder. While the player is
				// stopped, new text is blanked unless the title already shows the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
				// Errors replace the track title until the next title update.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	//
	// Public Methods - from interface View.OnClickListener
	//

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands this playlist to the player and starts its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventPrefix();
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
			if (isPlayingThisPlaylist()) {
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
			if (isPlayingThisPlaylist()) {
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
			// Toggles between sequential and shuffle based on the stored mode, not on the
			// playlist's own field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when
			// there is no playlist.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	/** BroadcastReceiver used to receive broadcasts from the SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Accepts both ringtone broadcasts but changes nothing on screen for either.
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** BroadcastReceiver used to receive broadcasts from the PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the player has no
				// playlist or holds the same list as the old one, and false when the player is not
				// connected.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist _playlist = Radio100591_PlaylistManager.getCurrentPlaylist();
				// The loaded playlist gets repeat off and the stored shuffle mode.
				// syncServicePlaylist runs while the field still holds the old playlist, so its
				// matches check compares against that list. The new list is then shown and written
				// back to the file.
				if (_playlist != null) {
					_playlist.repeatMode = repeatMode;
					_playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(_playlist);
					playlist = _playlist;
					refreshList();
					savePlaylistToFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				requestPlaylistExpand();
			} else if ("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, except the field is replaced before
				// syncServicePlaylist and nothing is saved here, because the expand request
				// already asked the manager to save. The spinner stops even if no playlist came
				// back.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist _playlist = Radio100591_PlaylistManager.getCurrentPlaylist();
				if (_playlist != null) {
					playlist = _playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldedex.Classic.Country.Music.Radio100591.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status name must match a PlaylistStatus constant. Only an expand error
					// stops the spinner; load and save errors leave the screen as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	 * BroadcastReceiver for receiving broadcasts from the {@link com.zaldedex.Classic.Country.Music.AudioCacheService}
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered by no code here, and receives broadcasts without acting on them.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles this playlist's cache records with the files on disk and the player's state, off
	 * the main thread. onStop cancels it, and the radio field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		//
		// Fields
		//

		Radio100591 radio;

		//
		// Methods
		//

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			// Reads the services from the activity once. With no playlist or cache service, it
			// reports no change.
			AudioCacheService cacheService = radio.cacheService;
			AudioService audioService = radio.audioService;
			if (radio.playlist == null || cacheService == null) {
				if (radio.playlist != null) {
					AudioCacheService service = radio.cacheService;
				}
				return new Boolean(changed);
			}
			// Queued downloads are started only when NetworkState allows downloading.
			boolean downloadIsAllowed = NetworkState.isDownloadAllowed();
			if (audioService != null) {
				// When the player holds this list, its current item is compared with each row.
				// Otherwise the comparison item is AudioItem.empty().
				boolean isPlayingList = radio.playlist.isSameAs(audioService.getPlaylist());
				AudioItem isItem = (isPlayingList
						? audioService.getCurrentItem() : AudioItem.empty());
				int size = radio.playlist.size();
				// The loop checks isCancelled on every step, so a cancel from onStop ends it
				// early.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isItemPlaying = item.isSameAs(isItem);
					if (cacheService.hasItem(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						// A flagged item whose file is missing loses its flag.
						if (cacheItem.cached) {
							boolean fileExists = false;
							if (cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getItemPath(cacheItem.fileName));
									if (file.exists()) {
										fileExists = true;
									}
								}
							}
							if (!fileExists) {
								cacheService.setItemFlag(uri, false);
								changed = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (fileExists) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// QUEUED downloadable tracks that are not live streams start downloading.
						// A record left as PLAYING or STREAMING is set to STOPPED unless it is the
						// player's current item in this list.
						if (downloadIsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !(item.type.isLiveStream())) {
								cacheService.download(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) {
							if (!isPlayingList || !isItemPlaying) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current item's record follows the player: STREAMING or PLAYING while
					// playing, depending on isStreaming, and PAUSED while paused.
					if (isPlayingList && isItemPlaying) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (audioService.isPaused()) {
							cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without a player, only the file checks above run; no download or playback state
				// is changed.
				int size = radio.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (cacheService.hasItem(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						if (cacheItem.cached) {
							boolean fileExists = false;
							if (cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(cacheService.getItemPath(cacheItem.fileName));
									if (file.exists()) {
										fileExists = true;
									}
								}
							}
							if (!fileExists) {
								cacheService.setItemFlag(uri, false);
								changed = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (cacheService != null) {
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cacheService.getItemPath(cacheItem.fileName));
										if (file.exists()) {
											fileExists = true;
										}
									}
								}
								if (fileExists) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when a record changed and the task was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	} //. Radio100591.CacheSyncTask
}
