package com.zaldedex.Classic.Country.Music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer, in the foreground with a notification while a
 * track plays. The stations bind to it, hand it their playlist and send it the play, pause, stop,
 * previous and next actions; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.zaldedex.Classic.Country.Music.";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	private static final String NOTIFICATION_CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	/** The player type that the stations give with their requests; it goes out with each state. */
	public int playerType;

	/**
	 * The handler runs on the main thread, where the play state, autoStart and the pending request
	 * are read and changed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;

	/**
	 * Whether a play request that waits for its playlist to be loaded may still start it. A play
	 * request for a playlist the service does not hold sets it; any other request clears it.
	 */
	private boolean autoStart;
	private String pendingPlaylistId;
	private int pendingIndex;

	public String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}

	/**
	 * A playlist manager loaded a playlist: a play request waiting for it starts now.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		offerPlaylist(playlist);
	}

	/**
	 * A playlist manager expanded a playlist: a play request waiting for it starts now.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		offerPlaylist(playlist);
	}

	/**
	 * Called on the managers' worker threads, so the playlist is handed over on the main thread.
	 */
	private static void offerPlaylist(final Playlist playlist)
	{
		// instance is null before onCreate and after onDestroy; a playlist offered then is
		// dropped.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// Checked when the post runs, not when it is made. A request that came in
					// between has cleared autoStart or changed the id, and then the playlist is
					// not started.
					if (service.autoStart && playlist.id.equals(service.pendingPlaylistId)) {
						service.setPlaylist(playlist);
						// A pending index of -1 (none given) starts the first track.
						service.play(service.pendingIndex == -1 ? 0 : service.pendingIndex);
					}
				}
			});
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A bind without the extra keeps the type given before.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted service may get a null intent, and nothing is done then.
		String action = (intent != null) ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A request for another playlist waits for it to be loaded; a request with no id plays
			// from the playlist already held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
				resume();
			} else {
				play(index == -1 ? 0 : index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.next(Playlist.AdvanceReason.MANUAL);
				if (index != -1) play(index);
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				int index = playlist.previous();
				if (index != -1) play(index);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Keeps a play request for a playlist the service does not hold, and has it loaded.
	 */
	private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent)
	{
		autoStart = true;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		// Without a load intent the request still waits, because a manager may offer the playlist
		// on its own.
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// The load never started, so a playlist that arrives later must not start playing.
				autoStart = false;
			}
		}
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * Whether the current track comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && !currentItem.isAsset();
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * The position in the current track in milliseconds, or -1 while there is none to tell.
	 */
	public int getPosition()
	{
		// The player is prepared only while Playing or Paused, so only then is there a position to
		// read.
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	/**
	 * Takes the current track back to its start.
	 */
	public void resetPosition()
	{
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(0);
			broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
		}
	}

	public String getNowPlayingText()
	{
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// A track with an empty title shows its address.
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * Opens a track of the playlist; it starts playing once prepared.
	 */
	private void play(int index)
	{
		autoStart = false;
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// next and previous have already set the index; setting it again would clear the shuffle
		// order and draw a new one.
		if (!playlist.isCurrentIndex(index)) {
			playlist.setCurrentIndex(index);
		}
		// Only one player is held, and the old one is released before the new one is made.
		releasePlayer();
		// Set before the data source is opened, so an error message names this track.
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer takes what it needs from the descriptor, so it may be closed once
				// setDataSource returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Playback starts in onPrepared.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			fail(getString(R.string.error_playing_track, getNowPlayingText()));
			return;
		}
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause()
	{
		autoStart = false;
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// false keeps the notification shown while the service leaves the foreground.
			stopForeground(false);
		}
	}

	private void resume()
	{
		autoStart = false;
		player.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void stop()
	{
		autoStart = false;
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// true also removes the notification.
		stopForeground(true);
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Goes on to the next track as the playlist's modes say, or stops at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = playlist.next(Playlist.AdvanceReason.COMPLETED);
		if (index != -1) {
			play(index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.error_playing_track, getNowPlayingText()));
		// true marks the error as handled, so MediaPlayer does not also call onCompletion, which
		// would move on to the next track.
		return true;
	}

	/**
	 * Stops, and tells the stations and the user why.
	 */
	private void fail(String message)
	{
		// Stopped first, so listeners see the Stopped state before the error.
		stop();
		broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		postMessage(message);
	}

	/**
	 * Shows the message once the current callback is done.
	 */
	private void postMessage(final String message)
	{
		handler.post(new Runnable() {
			@Override
			public final void run()
			{
				showMessage(message);
			}
		});
	}

	void showMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			// The playlist keeps the state too, so whoever holds the playlist can read it without
			// the service.
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/**
	 * The notification of the track playing; a tap opens the screen that owns the playlist, if known.
	 */
	private android.app.Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		if (playlist.ownerClassName.length() > 0) {
			Intent open = new Intent().setComponent(new ComponentName(this, playlist.ownerClassName));
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		instance = null;
		super.onDestroy();
	}
}
