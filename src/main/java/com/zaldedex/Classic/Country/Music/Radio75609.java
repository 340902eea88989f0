/*
 * Runs a radio-style playlist screen that drives a bound audio service and shows its play, pause
 * and stop controls, the track list, and a track-info dialog. onStart binds the audio and cache
 * services and registers three local broadcast receivers; onStop saves the playlist, cancels the
 * cache pass, unbinds and unregisters them. The playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by a separate playlist manager service whose
 * LOADED and EXPANDED broadcasts replace the activity's playlist and pass it to the audio service.
 * Player state comes back as broadcasts that AudioServiceReceiver turns into button, seek bar,
 * time and title updates. Context-menu actions set sounds, share, download or control single rows,
 * and permission prompts keep the chosen action in pendingRequestCode and pendingItemIndex until
 * answered.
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
 * The activity is its own click, row-click and context-menu listener, which is why
 * refreshPlaylistView passes `this` three times when it builds the PlaylistAdapter.
 */
public class Radio75609 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// *** CONSTANTS ***

	// Dialog IDs

	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	/**
	 * Both IDs go through showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO shows a spinner
	 * while onPrepareDialog starts a metadata task. showTrackInfo then removes the spinner and
	 * opens DIALOG_AUDIO_TRACK_INFO with the fields set by setTrackInfo.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * When the cache service connects, it is pointed at this shared file and then merges this
	 * activity's own cache file into it.
	 */
	private static final String AUDIO_CACHE_SERVICE_FILENAME = "audio_cache.dat";
	
	
	// *** FEATURE ***
	
	private static boolean featureEnabled = true;
	
	
	// *** ATTRIBUTES ***

	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays set after
	 * onServiceDisconnected, so most uses check it for null rather than checking audioBound.
	 */
	private AudioService audioService;
	/**
	 * audioBound becomes true only in onServiceConnected. audioBindPending is raised when
	 * bindService is called, so onStart does not bind a second time while a connection is still on
	 * its way. onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart and again on connection. onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a pass does not
	 * outlive the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A non-null value means a metadata fetch for this row is pending. It is saved as a
	 * parcelable, so a recreated activity still knows which item the spinner belongs to.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled when the spinner is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo and the static helpers.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastBad. A match skips the stream fetch
	 * and shows an empty result instead. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be built by the playlist manager. It
	 * gates the load, save, refresh and restart paths.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. onServiceConnected and refreshPlaylistView play track 0 only while it
	 * is true, and they clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * These six fields hold the text shown in the track-info dialog. setTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Whether the info dialog should be on screen. The dialog's OK and cancel handlers clear it,
	 * so a recreated activity does not reopen a dismissed dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description. It is captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept in the menu. It is saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	// List display and playlist management

	private Playlist playlist;
	/**
	 * Assigned in onCreate before anything uses it. Several callers dereference it without a null
	 * check, so it must exist before broadcasts or clicks arrive.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only when the menu was created with refreshNeeded set. updateRefreshVisibility and
	 * stopRefreshAnimation expand and collapse its action view to show or hide progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when progress was requested before the menu existed. onCreateOptionsMenu then starts
	 * the animation once refreshMenuItem is found.
	 */
	private boolean progressPending;

	// Player controls

	private CacheListener playbackProgress;
	/**
	 * seekBar, timeCurrentView and trackTitleView are looked up on demand when null. onStop nulls
	 * seekBar and trackTitleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * The last text passed to setTrackTitle, kept even when no view exists. The Stopped case
	 * compares it with the no-track string, and it is saved as "StatusText".
	 */
	private String statusText;
	
	// App options

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private PlayerType playerKind = PlayerType.STREAM;
	
	/**
	 * After onCreate it holds the detected accent. It is passed to AppUtils.getAppName when share
	 * text falls back to the app name.
	 */
	int appAccentColor = -1; // Initialized to -1 for automatic detection
	
	// Permissions support

	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1; // Optional, depending on the permission

	// Warnings

	private Toast toast = null;

	// Colors

	private int swatchColor;
	/**
	 * Both start from a fixed value. applyColorTheme replaces accentColor when a toolbar theme or
	 * swatch supplies one, and derives toolbarIconColor from it.
	 */
	private int accentColor = -536870913;
	private int toolbarIconColor = -536870913;

	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra. -1 means none.
	 * onServiceConnected or refreshPlaylistView uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Flipped on each Blinker tick, so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 * showTrackInfo and the asset error path use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	// *** BROADCAST RECEIVERS ***

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered with the local broadcast manager in onStart and unregistered in onStop, so
		 * controls are only updated while the activity is started.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Player controls are kept in sync with the audio service only
			// while the service is playing this activity's playlist

			if ( isPlayingPlaylist() == false )
				return;

			// The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
			// throws for any other string, including null.
			if ( "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.STATE" );
				intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0 );

				switch ( AudioService.PlaybackState.valueOf( stateString ) )
				{
				// Preparing shows the pause button and stops any pause blinking. It forces the
				// time view visible, because the blinker may have left it hidden, and resets the
				// bar and time to zero.
				case Preparing:
					
					if ( audioService != null )
						setTrackTitle( audioService.getNowPlayingText() );
					
					updatePlayPauseButtons( true );
					
					if ( blinkTimer != null && timeCurrentView != null )
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility( View.VISIBLE );
					}

					if ( seekBar != null )
						seekBar.setProgress( 0 );
					
					setTimeText( "0:00" );
					
					break;
				
				// onStop nulls seekBar, so it is looked up again here before being reset. The
				// title is blanked unless it currently holds the no-track text, so that message
				// stays on screen after a stop.
				case Stopped:
					
					if ( seekBar == null )
					{
						seekBar = (SeekBar)findViewById( R.id.seekbar );
					}
					
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					
					setTimeText( "0:00" );
					
					updatePlayPauseButtons( false );
					if ( blinkTimer != null && timeCurrentView != null )
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility( View.VISIBLE );
					}
					
					if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false )
						setTrackTitle( "" );
					
					break;

				// updateNowPlayingUi refreshes the title and time and restarts the one-second
				// progress updater.
				case Playing:
					
					updateNowPlayingUi();
					
					updatePlayPauseButtons( true );
					if ( blinkTimer != null && timeCurrentView != null )
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility( View.VISIBLE );
					}
					
					break;

				// Paused shows the play button and starts the blinker, which toggles the time view
				// until another state stops it.
				case Paused:
					updatePlayPauseButtons( false );
					if ( blinkTimer != null )
					{
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Rows draw their play state from the service, so the whole list is redrawn after
				// any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The position extra defaults to 0 when missing. Only the seek-bar branch also
				// moves the bar; the time text is formatted by TimeFormatter in both branches.
				int position;
				
				if ( seekBar != null )
				{
					position = intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0 );
					
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					position = intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( position ) );
				}
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty or missing text becomes the no-track string. A non-empty text is
				// replaced by "" when the service is stopped and the current status is not the
				// no-track message. This matches the Stopped case, so a late text broadcast does
				// not bring a title back.
				String text = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else if ( audioService != null )
				{
					if ( audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& statusText.equals( getString( R.string.no_track ) ) == false )
					{
						text = "";
					}
				}
				setTrackTitle( text );
			}

			else if ( "com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals( action ) )
			{
				// A service error message replaces the track title line. A missing message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
		
			if ( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Handles the playlist manager's results. LOADED and EXPANDED install the manager's
			// playlist; NOT_LOADED falls back to a fresh expansion.
			String action = intent.getAction();

			if ( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// playToo is decided before `playlist` is replaced, so isSameAs compares the
				// service's list with the playlist the activity held until now.
				boolean playToo = false;
				
				if ( audioService != null )
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					
					// The service takes the new playlist only if it has none or
					// it is playing the same playlist

					if ( currentPlaylist == null || currentPlaylist.isSameAs( playlist ) == true )
						playToo = true;
				}
				
				// A loaded playlist always starts with repeat off. Its shuffle mode is taken from
				// the stored preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded playlist through a static slot rather than in the
				// broadcast.
				Playlist loadedPlaylist = Radio75609_PlaylistManager.getCurrentPlaylist();
				
				if ( loadedPlaylist != null )
				{
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before `playlist` is reassigned, so its matches
					// check still sees the old activity playlist. It may move the new playlist's
					// current index to the track the service is playing.
					syncServicePlaylist( loadedPlaylist );
					playlist = loadedPlaylist;

					refreshPlaylistView();

					// Writes the freshly loaded playlist back through the manager, which refreshes
					// the saved file.
					savePlaylist();

					if ( playToo == true )
					{
						// audioService is non-null here, because playToo can only be set inside
						// the null check above.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					// A restored paused session resumes the time blink, since no Paused broadcast
					// is sent again for it.
					if ( audioService != null && isPlayingPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( blinkTimer != null )
							blinkTimer.start();
					}
				}
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// The saved playlist could not be used, so expand it again

				expandPlaylist();
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same decision as in the LOADED branch, again made against the previous playlist.
				boolean playToo = false;

				if ( audioService != null )
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					
					// The service takes the new playlist only if it has none or
					// it is playing the same playlist

					if ( currentPlaylist == null || currentPlaylist.isSameAs( playlist ) == true )
						playToo = true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio75609_PlaylistManager.getCurrentPlaylist();
				
				if ( expandedPlaylist != null )
				{
					// Unlike the LOADED branch, `playlist` is assigned before syncServicePlaylist,
					// so that method's matches check compares the service list with the new
					// playlist.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();
					
					if ( playToo == true )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				// The refresh progress stops even when the manager returned no playlist, so the
				// spinner cannot stay on after an empty expansion.
				stopRefreshAnimation();
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			
			else if ( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has
				// visible handling: it stops the refresh animation started by expandPlaylist.
				String status = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
					case ERROR_LOADING:
						break;
						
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

	// *** LISTENERS ***

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs after bindService succeeds. It syncs the controls, then reconciles which playlist
		// the service uses and starts any requested auto-play.
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder is expected to be a ServiceBinder, and the service is read from its
			// serviceReference. A null result is covered by the null checks that follow.
			ServiceBinder declaredBinder = (ServiceBinder)binder;
			
			audioService = (AudioService)declaredBinder.serviceReference.get();
			audioBound = true;
			
			// Synchronize the player controls, in case the activity starts
			// before the service has sent broadcasts
			
			updateNowPlayingUi();
			
			if ( audioService != null && isPlayingPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkTimer != null )
					blinkTimer.start();
			}

			// Without both a playlist and a service there is nothing to reconcile, and auto-play
			// waits for refreshPlaylistView.
			if ( playlist == null || audioService == null )
				return;
			
			Playlist currentPlaylist = audioService.getPlaylist();

			// If the service already holds a non-empty playlist that is the same as this one, the
			// activity adopts the service's copy so both share one current index and state. A
			// different non-empty service playlist is left untouched.
			if ( currentPlaylist != null && currentPlaylist.size() != 0 )
			{
				if ( playlist.isSameAs( currentPlaylist ) == true )
				{
					// Use the service's own copy of the playlist

					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart( false );

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( currentPlaylist );
				}
			}
			else
			{
				// A null or empty service playlist is replaced by this activity's playlist, with
				// auto-start turned off.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoStart( false );
			}

			// A specific auto-play track takes priority over auto-playing track 0. Both requests
			// are cleared so they fire only once.
			if ( autoPlayTrack >= 0 )
			{
				playTrack( autoPlayTrack );

				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if ( autoPlayFirst == true )
			{
				playTrack( 0 );
				autoPlayFirst = false;
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared. The audioService reference stays set until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			// Runs when the cache service binding completes. It prepares the cache files before
			// reconciling the list.
			ServiceBinder declaredBinder = (ServiceBinder)binder;
			
			audioCacheService = (AudioCacheService)declaredBinder.serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file must be selected before the per-activity file is merged into
			// it, and the sync task must run after both so it reads merged entries.
			audioCacheService.selectCacheFile( AUDIO_CACHE_SERVICE_FILENAME );

			audioCacheService.mergeCacheFile( "Radio75609_cache.dat" );

			// Bring the list's cache states in line with the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Clears the bound flag and the progress listener. audioCacheService itself is only
			// nulled in onStop.
			cacheServiceBound = false;
			playbackProgress = null;
		}
	};

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if ( position < 0 )
			return;
		
		playTrack( position );
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	// Blinks the elapsed time while playback is paused

	private Blinker blinkTimer = new Blinker( new Runnable()
	{
		// Runs on each Blinker tick. It alternates the elapsed-time view between visible and
		// invisible.
		@Override
		public void run()
		{
			if ( timeCurrentView != null )
			{
				int visibility = ( blinkVisible == true ) ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility( visibility );
				
				blinkVisible = ( blinkVisible != true );
			}
		}
	} );

	/**
	 * Builds the share line. A titled item becomes "title (artist, album, year)" using only the
	 * non-empty parts, followed by the uri when it is shareable. For example, title "Song", artist
	 * "A", no album, year "1990" gives "Song (A, 1990)". An untitled item uses its uri alone. The
	 * result is wrapped in the listening_to string.
	 */
	private final String getNowPlayingText( AudioItem item )
	{
		String trackTitle = "";
		
		if ( item != null )
		{
			// Check that at least the track title is available
			
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artists = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistsFlag = ( artists != null && artists.length() > 0 );
				boolean albumFlag = ( album != null && album.length() > 0 );
				boolean yearFlag = ( year != null && year.length() > 0 );

				// The parentheses are added only when at least one of artist, album or year is
				// present, so a bare title such as "Song" stays unchanged.
				if ( artistsFlag || albumFlag || yearFlag )
				{
					title += " (";
					
					if ( artistsFlag == true )
					{
						title += artists;
						if ( albumFlag == true )
							title += ", " + album;
						if ( yearFlag == true )
							title += ", " + year;
					}
					else if ( albumFlag == true )
					{
						title += album;
						if ( yearFlag == true )
							title += ", " + year;
					}
					else if ( yearFlag == true )
					{
						title += year;
					}
					
					title += ")";
				}
				
				if ( item.hasShareableUri() == true )
				{
					if ( title.length() > 0 )
						title += " ";
					
					title += item.uri;
				}

				trackTitle = title;
			}
			else
			{
				// With no title, the uri is the only detail used. An item with neither leaves the
				// text empty inside the listening_to string.
				String addedDetails = item.uri;
				if ( addedDetails != null && addedDetails.length() > 0 )
					trackTitle = item.uri;
			}
		}
		
		return getString( R.string.listening_to, trackTitle );
	}
	
	/**
	 * Updates the seek bar and time once per second. It reposts itself through whichever view it
	 * updated, so the chain ends as soon as the service reports it is not playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;
			
			if ( seekBar != null )
			{
				// A position of -1 shows "0:00". The bar receives the raw value in that case.
				int position = audioService.getPosition(); // returns -1 if invalid
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setTimeText( "0:00" );
				}

				if ( audioService.isPlaying() == true )
					seekBar.postDelayed( progressUpdater, 1000L );
			}
			else
			{
				int position = audioService.getPosition(); // returns -1 if invalid
				if ( position != -1 )
				{
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					setTimeText( "0:00" );
				}

				if ( audioService.isPlaying() == true )
					timeCurrentView.postDelayed( progressUpdater, 1000L );
			}
		}
	};

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row position. onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null || playlist.isValidIndex( position ) == false )
			return;
		
		AudioItem item = playlist.getItem( position );

		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		// The ringtone entry also requires telephony, because a device without a phone type has no
		// ringtone to replace.
		if ( ringtoneMenuEnabled == true && isPhoneAvailable() == true )
		{
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		}
		
		if ( notificationMenuEnabled == true )
		{
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		}
		
		if ( alarmMenuEnabled == true )
		{
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		}
		
		if ( shareMenuEnabled == true )
		{
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}
	
	// *** OVERRIDEN METHODS ***
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio75609_activity_title );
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

	/**
	 * The parent activity class names come from a resource array, which the base class uses for up
	 * navigation.
	 */
	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is worked out by the shared static checker for the "material"
		// style.
		return parentReachability.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 50 is the request code that requestWriteSettingsPermission passes to
		// startActivityForResult. If the user granted the setting, the stored action resumes with
		// the remembered row; otherwise the pending request is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() == true )
			{
				if ( pendingRequestCode != -1 && pendingItemIndex != -1 )
					setSoundWithPermission( pendingRequestCode, pendingItemIndex );
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;
		
		int id = view.getId();

		// Play hands the whole playlist to the service and asks it to start at the playlist's
		// current index, or index 0 when there is no playlist.
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				
				int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", trackIndex );
				intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );

				startService( intent );

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}

		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}

		else if ( id == R.id.prev )
		{
			// When the service is playing this playlist, previous is forwarded to it. Otherwise
			// only the local selection moves and the list is redrawn, without starting playback.
			if ( this.isPlayingPlaylist() == true )
			{
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}

		else if ( id == R.id.next )
		{
			// Mirrors previous: the service advances when it owns this playlist, otherwise the
			// local index moves with a MANUAL advance reason.
			if ( this.isPlayingPlaylist() == true )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}

		else if ( id == R.id.indicator_shuffle )
		{
			Playlist.ShuffleMode shuffleMode;

			// Toggles between sequential and shuffle. setShuffleMode updates both playlists,
			// stores the choice, and shows the toast.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		
		else if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode trackMode;
			Playlist.RepeatMode newTrackMode;

			// Toggle between repeat modes: off, one track, all tracks, off

			trackMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( trackMode )
			{
			case OFF:
				newTrackMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode( newTrackMode, getString( R.string.repeating_current_song ) );
				break;

			case ONE_TRACK:
				newTrackMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode( newTrackMode, getString( R.string.repeating_all_songs ) );
				break;

			case ALL_TRACKS:
				newTrackMode = Playlist.RepeatMode.OFF;
				setRepeatMode( newTrackMode, getString( R.string.repeat_is_off ) );
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the row position set by onCreateContextMenu. An id of -1 belongs to
		// another menu and is passed to the base class.
		int id = item.getItemId();
		if ( id == -1 )
			return super.onContextItemSelected( item );
		
		int groupId = item.getGroupId();

		switch ( groupId )
		{
		// Group 6 only records the item and shows the spinner dialog. onPrepareDialog then picks
		// and starts the matching metadata task.
		case 6:
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null )
				{
					audioItem.type.isLiveStream();
					
					trackInfoItem = audioItem;
					showDialog( DIALOG_GETTING_TRACK_INFO );
				}
			}
			break;
			
		// Groups 1 to 3 first need the system write-settings permission. Once it is held,
		// setSoundWithPermission checks the storage permission and sets the sound.
		case 1:
			if ( ringtoneMenuEnabled == false )
				break;

			if ( canWriteSettings() == false )
			{
				requestWriteSettingsPermission( 1, id );
			}
			else
			{
				setSoundWithPermission( 1, id );
			}
			break;
			
		case 2:
			if ( notificationMenuEnabled == false )
				break;

			if ( canWriteSettings() == false )
			{
				requestWriteSettingsPermission( 2, id );
			}
			else
			{
				setSoundWithPermission( 2, id );
			}
			break;
			
		case 3:
			if ( alarmMenuEnabled == false )
				break;
			
			if ( canWriteSettings() == false )
			{
				requestWriteSettingsPermission( 3, id );
			}
			else
			{
				setSoundWithPermission( 3, id );
			}
			break;
			
		// Builds a plain-text send intent from getNowPlayingText and starts it directly; a missing
		// playlist or item shows a toast instead.
		case 4:
			if ( shareMenuEnabled == false )
				break;
			
			Intent intent = null;
			
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null )
				{
					String title = getNowPlayingText( audioItem );
					if ( title.length() == 0 )
						title = getString( R.string.listening_to, AppUtils.getAppName( this, appAccentColor ) );
					
					intent = new Intent( android.content.Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( android.content.Intent.EXTRA_TEXT, title );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			
			if ( intent != null )
			{
				startActivity( intent );
			}
			break;

		case 11:
			// Download the track and play it once it is available
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				
				if ( audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false )
				{
					// Separate request codes keep these PendingIntents distinct. PendingIntents
					// that match on request code and intent, ignoring extras, would otherwise
					// reuse an earlier one with its old track index.
					int requestCode = RequestCodes.next();
					
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					
					// The PLAY intent carries the row, the player type, the playlist id, the
					// manager's action prefix, and a nested PendingIntent that reloads the saved
					// playlist. It is handed to the cache service along with the download.
					Intent playIntent = new Intent( "com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this, AudioService.class );
					playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", id );
					playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );
					
					if ( currentPlaylist != null )
						playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", currentPlaylist.id );
					playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", Radio75609_PlaylistManager.getActionPrefix() );
	
					if ( title != null && title.isEmpty() == false )
					{
						playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TITLE", title );
					}
					
					Intent playlistLoadIntent = Radio75609_PlaylistManager.createLoadIntent( this, "Radio75609_playlist.json" );
					playIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), playlistLoadIntent, 0 ) );

					PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
					if ( pendingIntent != null )
					{
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with the uri, the autoplay flag and the play PendingIntent starts the
						// service.
						if ( audioCacheService != null )
						{
							audioCacheService.startDownload( audioItem.uri, false, true, pendingIntent );
						}
						else
						{
							Intent downloadIntent = new Intent( "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent );
							
							this.startService( downloadIntent );
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
			}
			break;
			
		// Same path as group 11, but with autoplay off and no play intent, so the file is only
		// fetched.
		case 12:
			// Download the track without playing it
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null && audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false )
				{
					if ( audioCacheService != null )
					{
						audioCacheService.download( audioItem.uri );
					}
					else
					{
						Intent downloadIntent = new Intent( "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri );
						downloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false );
						
						Radio75609.this.startService( downloadIntent );
					}
				}
			}
			break;
			
		// Cancelling needs the bound service; there is no intent fallback here.
		case 13:
			if ( playlist != null && audioCacheService != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null )
				{
					audioCacheService.cancelDownload( audioItem.uri );
				}
			}
			break;

		case 14:
		case 15:
			playTrack( id );

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service holds this playlist and the row is its current
		// track, so a menu on another row does nothing.
		case 16:
			if ( audioService != null && playlist != null )
			{
				if ( playlist.isSameAs( audioService.getPlaylist() ) == true && playlist.isCurrentIndex( id ) == true )
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );

					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
			}
			break;

		case 17:
			if ( audioService != null && playlist != null )
			{
				if ( playlist.isSameAs( audioService.getPlaylist() ) == true && playlist.isCurrentIndex( id ) == true )
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );

					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
			}
			break;

		// For the playing row the service position is reset as well as the cache progress. Any
		// other row only has its stored progress zeroed, and only while the cache service is
		// bound.
		case 18:
			if ( audioService != null && playlist != null )
			{
				boolean handled = false;
				
				if ( playlist.isSameAs( audioService.getPlaylist() ) == true && playlist.isCurrentIndex( id ) == true )
				{
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					// The current track goes back to its start before its kept position is reset.
					audioService.resetPosition();

					if ( audioCacheService != null )
						audioCacheService.setItemProgress( playlist.getItemUri( id ), 0 );
					
					handled = true;
				}
				else if ( audioCacheService != null )
				{
					audioCacheService.setItemProgress( playlist.getItemUri( id ), 0 );
					handled = true;
				}
				
				if ( handled == true )
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		// Deletes the cached copy through the bound service, or by a DELETE intent when not bound.
		case 19:
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null )
				{
					if ( audioCacheService != null )
					{
						audioCacheService.deleteItem( audioItem.uri );
					}
					else
					{
						Intent deleteIntent = new Intent( "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI", audioItem.uri );
						startService( deleteIntent );
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected( item );
		}

		// Every listed group reports the item handled, even when a guard made it do nothing.
		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// This local shadows the field. It is also set when a metadata fetch was pending, so the
		// playlist load below accepts a saved playlist of any age in either case.
		boolean showingTrackInfo = false;

		// Get a reference to the local broadcast manager

		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Radio75609_activity_title );
		
		//
		// Connect user interface widgets to views and start listeners
		//

		ViewStub viewStub = (ViewStub)findViewById( R.id.music_controls );
		// The stub is filled with the radio controls layout. NO_ID lets the inflated root keep its
		// own id instead of taking the stub's id.
		if ( viewStub != null )
		{
			viewStub.setLayoutResource( R.layout.radio_controls );
			viewStub.setInflatedId( View.NO_ID );
			
			View inflated = viewStub.inflate();
			if ( inflated == null )
				viewStub.setVisibility( View.GONE );
		}
		
		// The buttons are looked up only if not already held, and this activity becomes their
		// click listener.
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		if ( stopButton == null )
			stopButton = (ImageButton)findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );
		
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appAccentColor == -1 )
			appAccentColor = AppUtils.getAccentColor( this );

		// Restores the dialog, status and refresh state that onSaveInstanceState wrote under the
		// same keys.
		if ( savedInstanceState != null )
		{
			this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = this.showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null )
				showingTrackInfo = true;

			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				// Putting the saved status back right away keeps the title line until the
				// service's broadcasts arrive.
				setTrackTitle( statusText );
			}
			
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		//
		// Apply custom intent extras
		//
		
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayFirst = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed playlist is built straight from the resource arrays. If the manager is busy, its
		// broadcast will deliver the playlist.
		if ( Radio75609_PlaylistManager.isLoading( this ) == false )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio75609_track_types, R.array.Radio75609_track_files );
			if ( playlistExpandable == true )
			{
				refreshNeeded = true;
				
				// A saved playlist of any age is accepted while track info is being shown or fetched
				
				long maxAgeMillis;
				
				if ( this.showingTrackInfo == false && showingTrackInfo == false )
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				else
					maxAgeMillis = 0L;

				loadPlaylist( maxAgeMillis );
			}
			else
			{
				// The fixed playlist is ready at once, so the list is shown without waiting for
				// any service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio75609/radio_playlist_401260_432666_75609";
				expander = expander.fromResources( this, R.array.Radio75609_track_files, R.array.Radio75609_track_titles, R.array.Radio75609_track_descriptions, R.array.Radio75609_track_types );
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the refresh flags are worked out only on a fresh start; a
			// recreated activity keeps the restored values. An expansion in progress restarts the
			// refresh progress.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio75609_track_types, R.array.Radio75609_track_files );
				
				refreshNeeded = playlistExpandable;
			}
			
			if ( Radio75609_PlaylistManager.isExpanding( this ) == true )
				updateRefreshVisibility();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adLayout );
		
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// -1 asks applyColorTheme to take the accent from the toolbar theme. onToolbarSwatchReady
		// later applies a real swatch color.
		applyColorTheme( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		
		switch ( id )
		{
    	default:
    		dialog = super.onCreateDialog( id );
			break;
    		
		case DIALOG_AUDIO_TRACK_INFO:
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			
	        dialog = new AlertDialog.Builder( this )
			    .setTitle( R.string.track_info_dialog_title )
			    .setView( trackInfoView )
			    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			    {
			    	@Override
		            public void onClick( DialogInterface dialog, int whichButton )
		            {
	    				showingTrackInfo = false;
		            }
			    } )
			    .setOnCancelListener( new DialogInterface.OnCancelListener()
			    {
			    	@Override
			    	public void onCancel( DialogInterface dialog )
			    	{
			    		showingTrackInfo = false;
			    	}
			    } )
			    .create();
	        break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			// Cancelling the spinner cancels the running task and forgets the item, so its late
			// result is not expected. Nothing happens when no task exists.
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					if ( trackInfoTask != null )
					{
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						trackInfoItem = null;
	
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
			} );

			dialog = progressDialog;
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// With sharing on, the share action is shown in the bar when there is room and given the
		// share icon. Otherwise the entry is removed.
		if ( showShareAction == true )
		{
		    // Add a share action, modify icon
		    
			MenuItem item = menu.findItem( R.id.share );
		    if ( item != null )
		    {
		    	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		        if ( item != null )
		        {
		        	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		        	item.setIcon( R.drawable.ic_share_black_24dp );
		        }
		    }
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
		// The refresh item is kept only when refreshNeeded is set. If progress was requested
		// before the menu existed, it starts now.
		if ( refreshNeeded == true )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressPending == true )
				updateRefreshVisibility();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		// The base-class overload receives the inflater and menu to finish its own setup.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, adLayout );
	}
	
	@Override
	protected void onDestroy()
	{
		// A pending fetch is cancelled so its callback does not reach a destroyed activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		
		switch ( item.getItemId() )
		{
		case R.id.share:
			String result = "";
			
			// Share prefers the service's now-playing text, excluding the no-track placeholder,
			// and appends the current uri when it is shareable. Next it falls back to the
			// playlist's current row, and finally to the app name.
			if ( this.audioService != null && audioService.hasTrack() == true )
			{
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 && title.equals( getString( R.string.no_track ) ) == false )
					result = getString( R.string.listening_to, title );

				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null && audioItem.hasShareableUri() == true )
				{
					if ( result.length() > 0 )
						result += " ";
					
					result += audioItem.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1 )
			{
				result = getNowPlayingText( playlist.getCurrentItem() );
			}
			
			if ( result.length() == 0 )
				result = getString( R.string.listening_to, AppUtils.getAppName( this, appAccentColor ) );
			
			Intent intent = new Intent( android.content.Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( android.content.Intent.EXTRA_TEXT, result );
			startActivity( intent );
			
			handled = true;
			break;
			
		case R.id.stop:
			if ( audioService != null )
			{
				Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( stopIntent );
			}

			handled = true;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			
			handled = true;
			break;
			
		// The list position is stored first so refreshPlaylistView can scroll back to it after the
		// expanded playlist arrives.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		// The shuffle entries report themselves unhandled, so the item is still passed to the base
		// class after the mode changes.
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode;
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode( shuffleMode, null );
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode( shuffleMode, null );
			handled = false;
			break;
			
		// The repeat entries act only with a playlist. Without one they fall through to the base
		// class.
		case R.id.repeat_mode_off:
			if ( playlist != null )
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode( repeatMode, null );
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if ( playlist != null )
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode( repeatMode, null );
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if ( playlist != null )
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode( repeatMode, null );
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		default:
			handled = false;
			break;
		}
		
		// Anything not handled here is passed to the base class, and its answer is returned.
		if ( handled == false )
		{
			if ( super.onOptionsItemSelected( item ) == true )
				return true;
			else
				return false;
		}
	    
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list scroll, player state and current index whenever the screen loses focus.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		switch ( id )
		{
		
    	default:
    		return;
    		
		case DIALOG_AUDIO_TRACK_INFO:
			// Abort if there is no dialog or it is not supposed to be shown
			
			if ( this.showingTrackInfo == false || trackInfoView == null )
				return;
			
			// Title
			
			TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
			// A missing or empty title shows the track_has_no_title string.
			if ( titleView != null )
				titleView.setText( ( trackTitle != null && trackTitle.length() > 0 ) ? trackTitle : getString( R.string.track_has_no_title ) );
			
			// Artist
			
			View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
			View artistLineView = trackInfoView.findViewById( R.id.artist_line );
			TextView artistTextView = (TextView)trackInfoView.findViewById( R.id.artist_text );
			// Each metadata block shows its heading, divider and text only when the value is
			// non-empty, and hides all three otherwise. The same pattern repeats for album, year,
			// stream details and description.
			if ( trackArtist != null && trackArtist.length() > 0 )
			{
				if ( artistHeadingView != null )
					artistHeadingView.setVisibility( View.VISIBLE );
				if ( artistLineView != null )
					artistLineView.setVisibility( View.VISIBLE );
				if ( artistTextView != null )
				{
					artistTextView.setText( trackArtist );
					artistTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( artistHeadingView != null )
					artistHeadingView.setVisibility( View.GONE );
				if ( artistLineView != null )
					artistLineView.setVisibility( View.GONE );
				if ( artistTextView != null )
					artistTextView.setVisibility( View.GONE );
			}

			// Album
			
			View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
			View albumLineView = trackInfoView.findViewById( R.id.album_line );
			TextView albumTextView = (TextView)trackInfoView.findViewById( R.id.album_text );
			if ( trackAlbum != null && trackAlbum.length() > 0 )
			{
				if ( albumHeadingView != null )
					albumHeadingView.setVisibility( View.VISIBLE );
				if ( albumLineView != null )
					albumLineView.setVisibility( View.VISIBLE );
				if ( albumTextView != null )
				{
					albumTextView.setText( trackAlbum );
					albumTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( albumHeadingView != null )
					albumHeadingView.setVisibility( View.GONE );
				if ( albumLineView != null )
					albumLineView.setVisibility( View.GONE );
				if ( albumTextView != null )
					albumTextView.setVisibility( View.GONE );
			}

			// Year
			
			View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
			View yearLineView = trackInfoView.findViewById( R.id.year_line );
			TextView yearTextView = (TextView)trackInfoView.findViewById( R.id.year_text );
			if ( trackYear != null && trackYear.length() > 0 )
			{
				if ( yearHeadingView != null )
					yearHeadingView.setVisibility( View.VISIBLE );
				if ( yearLineView != null )
					yearLineView.setVisibility( View.VISIBLE );
				if ( yearTextView != null )
				{
					yearTextView.setText( trackYear );
					yearTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( yearHeadingView != null )
					yearHeadingView.setVisibility( View.GONE );
				if ( yearLineView != null )
					yearLineView.setVisibility( View.GONE );
				if ( yearTextView != null )
					yearTextView.setVisibility( View.GONE );
			}
			
			// Shoutcast
			
			View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackShoutcast != null && trackShoutcast.length() > 0 )
			{
				if ( shoutcastHeadingView != null )
					shoutcastHeadingView.setVisibility( View.VISIBLE );
				if ( shoutcastLineView != null )
					shoutcastLineView.setVisibility( View.VISIBLE );
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setText( trackShoutcast );
					shoutcastTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( shoutcastHeadingView != null )
					shoutcastHeadingView.setVisibility( View.GONE );
				if ( shoutcastLineView != null )
					shoutcastLineView.setVisibility( View.GONE );
				if ( shoutcastTextView != null )
					shoutcastTextView.setVisibility( View.GONE );
			}

			// Description
			
			View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionTextView = (TextView)trackInfoView.findViewById( R.id.description_text );
			if ( trackDescription != null && trackDescription.length() > 0 )
			{
				if ( descriptionHeadingView != null )
					descriptionHeadingView.setVisibility( View.VISIBLE );
				if ( descriptionLineView != null )
					descriptionLineView.setVisibility( View.VISIBLE );
				if ( descriptionTextView != null )
				{
					descriptionTextView.setText( trackDescription );
					descriptionTextView.setVisibility( View.VISIBLE );
	
					// Restore the saved scroll position once the view is laid out

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null )
					{
						scrollView.post( new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else
			{
				if ( descriptionHeadingView != null )
					descriptionHeadingView.setVisibility( View.GONE );
				if ( descriptionLineView != null )
					descriptionLineView.setVisibility( View.GONE );
				if ( descriptionTextView != null )
					descriptionTextView.setVisibility( View.GONE );
			}
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			// Picks the metadata source by item type. A live stream uses StreamInfoTask unless its
			// uri equals lastBadHtml. A bundled asset uses AssetInfoTask on an opened file
			// descriptor. Anything else uses RemoteTrackInfoTask on the uri.
			AudioItem audioItem = trackInfoItem;
			
			if ( audioItem != null )
			{
				if ( audioItem.type.isLiveStream() == true )
				{
					if ( isDifferentFromLastBad( audioItem.uri ) == true )
					{
						trackInfoItem = audioItem;
						
						Radio75609TrackInfoResultListener streamInfoReceiver = new Radio75609TrackInfoResultListener( this, audioItem );
						StreamInfoTask streamInfoTask = new StreamInfoTask( streamInfoReceiver );
						
						trackInfoTask = streamInfoTask;
						
						streamInfoTask.execute( new String [] { audioItem.uri } );
					}
					else
					{
						// A stream whose uri matches the last bad one skips the network and shows
						// the dialog with an empty result.
						showTrackInfo( audioItem, LoadResult.empty() );
					}
				}
				else
				{
					this.trackInfoItem = audioItem;
	
					Radio75609ShowTrackInfoCallback trackInfoReceiver = new Radio75609ShowTrackInfoCallback( this, audioItem );
					
					if ( audioItem.isAsset() == true )
					{
						// Read the metadata of a track bundled with the app
		
						AssetInfoTask assetInfoTask = new AssetInfoTask( trackInfoReceiver );
		
						this.trackInfoTask = assetInfoTask;
						
						try
						{
							String trackFileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
		
							// The playlist folder prefixes the asset name. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", while an empty or
							// missing folder opens "a.mp3".
							if ( folder != null && "".equals( folder ) == false )
							{
								trackFileName = folder + "/" + trackFileName;
							}
							
							assetInfoTask.execute( new AssetFileDescriptor [] { getAssets().openFd( trackFileName ) } );
						}
						
						catch ( IOException exception )
						{
							exception.printStackTrace();
							
							// On an open failure the pending task and item are cleared before the
							// runnable is posted, so a saved state does not restart the fetch.
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							
							if ( handler != null )
							{
								handler.post( new Radio75609ShowBlankTrackInfoRunnable( this, audioItem ) );
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask( trackInfoReceiver );
	
						this.trackInfoTask = remoteTrackInfoTask;
						
						remoteTrackInfoTask.execute( new String [] { audioItem.uri } );
					}
				}
			}
			else
			{
				// With no item to describe, the posted runnable handles the progress dialog. No
				// task is started.
				if ( handler != null )
				{
					handler.post( new Radio75609TrackInfoErrorRunnable( this ) );
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions [], int [] grantResults )
	{
		// The request code is the context-menu group passed to requestPermissions (1 ringtone, 2
		// notification, 3 alarm), and pendingItemIndex still holds the row. A denial simply does
		// nothing.
		switch ( requestCode )
		{
		case 1:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
			
		case 2:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
			
		case 3:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				setRingtoneForItem( pendingItemIndex, RingtoneManager.TYPE_ALARM );
			}
			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		// The pending request is cleared whatever the answer, so a later result cannot reuse a
		// stale row.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// An expandable playlist is reconciled with the manager's stored status on restart:
		// EXPANDED expands again, and SAVED reloads a saved file no older than a day.
		if ( playlistExpandable == true )
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio75609_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration-change instance is being kept; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		// A pending fetch item is saved only when present. onCreate treats its presence as a sign
		// the dialog was showing.
		if ( trackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		
		outState.putString( "LastBad7Html", lastBadHtml );
		
		// Save whether or not the dialog is open

		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

		// The scroll is read from the live dialog view only while it is showing. Otherwise the
		// last stored value stays in the field but is not written.
		if ( this.showingTrackInfo == true && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}
		
		// Save the values displayed in the track metadata dialog window

		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );

		// Values that determine if the refresh menu item needs to be displayed
		// and if its progress needs to be started

		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		
		// Whether or not the playlist can be expanded

		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		
		// Current play status text
		
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Obtain which type of player the user wants

		playerKind = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service

		if ( audioBound == false && audioBindPending == false )
		{
			audioBindPending = true;
			
			Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );
			
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Bind to the audio cache service

		if ( cacheServiceBound == false )
		{
			// The bound flag comes from bindService's return value, so a failed bind is retried on
			// the next start.
			cacheServiceBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Register for the local broadcasts of the audio service

		if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioServiceReceiver = new AudioServiceReceiver();
	
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}
		
		// Register for the local broadcasts of the ringtone service

		if ( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			setRingtoneReceiver = new SetRingtoneReceiver();
	
			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
			}
		}
		
		if ( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
	
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
			}
		}
		
		// This does nothing until the audio service is bound and owns this playlist;
		// onServiceConnected calls it again.
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving.
		if ( playlistExpandable == true && Radio75609_PlaylistManager.isSaving( this ) == false )
			savePlaylist();

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		
		// Services are unbound only when the matching flag says a binding exists. The cache
		// service reference is dropped here because its disconnect callback does not clear it.
		if ( audioBound == true )
		{
			unbindService( audioConnection );

			audioBound = false;
			audioBindPending = false;
		}

		if ( cacheServiceBound == true )
		{
			unbindService( cacheConnection );

			cacheServiceBound = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );

			audioServiceReceiver = null;
		}
		
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );

			setRingtoneReceiver = null;
		}
		
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );

			playlistManagerReceiver = null;
		}
		
		// Release references to the UI
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int accentColor )
	{
		// A swatch of -1 means none was found; the controls keep their background and only the
		// accent is applied.
		if ( swatchColor != -1 )
		{
			this.swatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById( R.id.music_controls );
			if ( controlsLayout != null )
			{
				controlsLayout.setBackgroundColor( this.swatchColor );
			}
		}
		
		applyColorTheme( accentColor );
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	// *** HELPER METHODS ***

	private static String getAnalyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAppPreferences()
	{
		// One private preferences file stores the shuffle and repeat choices. The list scroll
		// position goes to the activity's own preferences instead.
		return this.getSharedPreferences( "com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE );
	}

	// *** ATOMIC OPERATIONS ***

	private void applyColorTheme( int accentColor )
	{
		// For -1 the accent is the text color of the toolbar theme. Without a toolbar theme the
		// previous accentColor is kept. The icon color is then tinted from that accent, and the
		// play, pause and stop icons and the title and time texts are colored with it.
		if ( accentColor == -1 )
		{
			// Take the accent color from the toolbar theme, if there is one

			int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( resId != 0 )
			{
				Context toolbarContext = ThemeUtils.getThemedContext( this, resId );
				accentColor = ThemeUtils.getTextColor( toolbarContext );
				
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}
		
		toolbarIconColor = this.accentColor;
		
		int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( resId != 0 )
		{
			Context toolbarTheme = ThemeUtils.getThemedContext( this, resId );
			toolbarIconColor = ThemeUtils.getTintColor( toolbarTheme, this.accentColor );
		}

		ImageView imageView = (ImageView)findViewById( R.id.play );
		if ( imageView != null )
		{
			imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.pause );
		if ( imageView != null )
		{
			imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( this.accentColor );
		}
		
		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( this.accentColor );
		}
		
		imageView = (ImageView)findViewById( R.id.stop );
		if ( imageView != null )
		{
			imageView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		String label = "";
		
		// Maps the three RingtoneManager types to their display labels. Any other value throws
		// IllegalArgumentException.
		switch ( ringtoneType )
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString( R.string.alarm_sound );
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		
		return label;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Reads "PLAYLIST_MODE" from the app preferences, defaulting to SEQUENTIAL when nothing
		// has been stored.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf( getAppPreferences().getString( "PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( this.audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	
	private void loadPlaylist( long maxAgeMillis )
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
		// file is missing or older than maxAgeMillis; that answer triggers expandPlaylist.
		Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.action.LOAD", null, this, Radio75609_PlaylistManager.class );

		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75609_playlist.json" );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		startService( intent );
	}

	private void expandPlaylist()
	{
		// Expansion happens in the manager. The activity hands over a playlist carrying the
		// shuffle and repeat modes through the static slot, plus the resource array ids. It asks
		// the manager to save afterwards, and the result arrives later as PLAYLIST_EXPANDED.
		Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio75609_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Radio75609/radio_playlist_401260_432666_75609";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		// Hand the playlist with the current shuffle and repeat modes to the playlist manager

		Radio75609_PlaylistManager.setCurrentPlaylist( expander.build() );
		
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75609_track_files );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75609_track_titles );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75609_track_descriptions );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75609_track_types );

		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75609_playlist.json" );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		// Starts the refresh progress now, or flags it to start once the menu is created.
		updateRefreshVisibility();
	}

	private void refreshPlaylistView()
	{
		// The adapter is created the first time a playlist is shown and only handed the new
		// playlist afterwards, so the list keeps its state.
		if ( recyclerView == null )
			return;
		
		// Attach the adapter to the list view

		if ( recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio75609 );
			recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		// Scrolls back to the row saved by savePlaybackPosition, or the top when nothing was
		// saved.
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if ( settings != null )
		{
			int listIndex = settings.getInt( "listIndex", 0 );
			
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist == null || audioService == null )
			return;
		
		// Start playing the requested item now

		if ( autoPlayTrack >= 0 )
		{
			boolean sameService = playlist.isSameAs( audioService.getPlaylist() );

			// && binds tighter than ||, so this plays when the service is stopped, or when it is
			// paused on a different playlist. A service paused on this playlist is left alone.
			if ( audioService.isStopped() == true || audioService.isPaused() == true && sameService == false )
				playTrack( autoPlayTrack );

			autoPlayTrack = -1;
		}
		else
		{
			if ( autoPlayFirst == false )
				return;

			boolean sameService = playlist.isSameAs( audioService.getPlaylist() );

			if ( audioService.isStopped() == true || audioService.isPaused() == true && sameService == false )
				playTrack( 0 );
		}

		autoPlayFirst = false;
	}
	
	private void savePlaybackPosition()
	{
		if ( layoutManager == null )
			return;
		
		// The first fully visible row is stored. NO_POSITION, for an empty or partly visible list,
		// is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listIndex == RecyclerView.NO_POSITION )
			listIndex = 0;
		
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if ( settings == null )
			return;

        SharedPreferences.Editor editor = settings.edit();
        if ( editor == null )
        	return;
        
        editor.putInt( "listIndex", listIndex );
        
        if ( playlist != null )
        {
        	// The player state name and current index are saved with the scroll position. commit
        	// writes them before the method returns.
        	editor.putString( "playerState", playlist.playerState.name() );
        	editor.putInt( "currentTrack", playlist.getCurrentIndex() );
        }
        
        editor.commit();
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds a playlist that isSameAs reports equal to
		// this one. Most control updates depend on this check.
		return ( audioService != null
				&& playlist != null
				&& playlist.isSameAs( audioService.getPlaylist() ) == true );
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75609.PlaylistManager.action.SAVE", null, this, Radio75609_PlaylistManager.class );

		intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75609_playlist.json" );
		
		// The manager reads the playlist to save from the static slot, so it is set before the
		// SAVE intent is sent.
		Radio75609_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( intent );
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected

	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// When the service already has a playlist that differs from the activity's but is the same
		// as newPlaylist, the current index is carried over. The service's index is used, unless
		// it is -1 or points at a different item than the service's current one; then the current
		// item is looked up in newPlaylist by identity and then by uri. For example, if the
		// service plays uri X and newPlaylist lists X at row 2, row 2 becomes current.
		if ( audioService == null || newPlaylist == null )
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if ( servicePlaylist != null )
		{
			Playlist.ensureInitialized();

			if ( servicePlaylist.matches( playlist ) == false )
			{
				// A service playing some other playlist is left as it is, and the method returns
				// without giving it newPlaylist.
				if ( servicePlaylist.isSameAs( newPlaylist ) == false )
					return;

				int index = servicePlaylist.getCurrentIndex();

				if ( index == -1 || AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) == false )
				{
					AudioItem item = audioService.getCurrentItem();
					if ( item != null )
					{
						index = newPlaylist.indexOf( item );
						if ( index == -1 )
							index = newPlaylist.indexOfUri( item.uri );
					}
					else
						index = -1;
				}

				if ( newPlaylist.isValidIndex( index ) == true )
					newPlaylist.setCurrentIndex( index );
			}

			// Whenever the service has a playlist, its playback state is copied onto the new one
			// so rows draw the right state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist( newPlaylist );
		audioService.playerType = 3;
	}

	private boolean isCachedFileAvailable( String fileName )
	{
		// The field is read once into a local, then the method checks that the file at the
		// service's item path exists.
		AudioCacheService service = audioCacheService;
		return service != null
				&& fileName != null
				&& fileName.length() > 0
				&& ( new File( service.getItemPath( fileName ) ) ).exists();
	}

	private void updateNowPlayingUi()
	{
		// Updates only while the service owns this playlist. The title is set only when
		// trackTitleView is null, which playTrack arranges so the title is shown for a new track.
		if ( audioService == null || isPlayingPlaylist() == false )
			return;

		if ( audioService.hasTrack() == true )
		{
			if ( trackTitleView == null )
				setTrackTitle( audioService.getNowPlayingText() );

			int position = audioService.getPosition(); // returns -1 if invalid
			setTimeText( ( position != -1 ) ? TimeFormatter.format( position ) : "0:00" );

			if ( audioService.isPlaying() == true && timeCurrentView != null )
			{
				// Removing the pending callback first keeps a single one-second update chain,
				// however often this is called.
				timeCurrentView.removeCallbacks( progressUpdater );
				timeCurrentView.postDelayed( progressUpdater, 1000L );
			}
		}
		else
		{
			setTimeText( "0:00" );
		}

		updatePlayPauseButtons( audioService.isPlaying() );
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Settings.System.canWrite exists from API 23. On earlier versions the permission is
		// granted at install, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite( this );
		else
			canWrite = true;
		
		return canWrite;
	}

	private boolean isPhoneAvailable()
	{
		boolean phoneAvailable;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony manager counts as a phone being present. Only a reported
		// PHONE_TYPE_NONE disables ringtones.
		phoneAvailable = ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		
		return phoneAvailable;
	}

	private void updateRefreshVisibility()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
		}
		
		// Without the menu item yet, start the progress once the menu is created

		progressPending = ( refreshMenuItem == null );
	}

	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		
		progressPending = false;
	}
	
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// Both the activity's and the service's playlist objects get the mode, and the choice is
		// stored so getShuffleMode returns it later.
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;
		
		Playlist serviceList = ( this.audioService != null ) ? this.audioService.getPlaylist() : null;
		if ( serviceList != null )
			serviceList.shuffleMode = shuffleMode;
		
		SharedPreferences settings = this.getAppPreferences();
		if ( settings != null )
		{
	        SharedPreferences.Editor editor = settings.edit();
	        if ( editor != null )
	        {
		        editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
		        editor.commit();
	        }
		}
		
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// The service is updated through its setter and the activity playlist directly. The mode
		// is also stored under "REPEAT_MODE".
		if ( this.audioService != null )
			this.audioService.setRepeatMode( repeatMode );

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = this.getAppPreferences();
		if ( settings != null )
		{
	        SharedPreferences.Editor editor = settings.edit();
	        if ( editor != null )
	        {
		        editor.putString( "REPEAT_MODE", repeatMode.name() );
		        editor.commit();
	        }
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private void playTrack( int position )
	{
		// The playlist's current index is set first. The item is then taken from the adapter, and
		// nothing is sent when the row is missing or the service is not bound.
		if ( playlist != null )
			playlist.setCurrentIndex( position );
			
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ( adapter != null ) ? (AudioItem)adapter.getItem( position ) : null;
		
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			
			audioService.setAutoStart( false );
			
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

			intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", position );

			startService( intent );
			
			// Nulling the view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;

			// If the binding was lost, the play intent is also used to bind again. The UI then
			// updates from onServiceConnected instead of here.
			if ( audioBound == false )
			{
				audioBindPending = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			updateNowPlayingUi();
		}
	}
	
	private void setSoundWithPermission( int groupId, int position )
	{
		// The group and row are stored before any prompt, so onRequestPermissionsResult can finish
		// the action. The group id is also used as the permission request code.
		pendingRequestCode = groupId;
		pendingItemIndex = position;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED )
		{
			// When the system says a rationale is due, a confirm dialog explains the storage
			// request first. Declining or cancelling it clears the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) == true )
			{
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio75609.this,
											new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode );
									break;

								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						} );
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						groupId );
			}
		}
		else
		{
			// With storage permission held, the sound is set at once and the pending request is
			// cleared.
			switch ( groupId )
			{
			case 1:
				setRingtoneForItem( position, RingtoneManager.TYPE_RINGTONE );
				break;
				
			case 2:
				setRingtoneForItem( position, RingtoneManager.TYPE_NOTIFICATION );
				break;
				
			case 3:
				setRingtoneForItem( position, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	private void requestWriteSettingsPermission( int groupId, int position )
	{
		// Opens the system page for managing this package's write-settings permission. The answer
		// comes back through onActivityResult with request code 50.
		pendingRequestCode = groupId;
		pendingItemIndex = position;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
						case Dialog.BUTTON_POSITIVE:
							String actionName = "android.settings.action.MANAGE_WRITE_SETTINGS";
							Intent intent = new Intent( actionName );
							intent.setData( Uri.parse( "package:com.zaldedex.Classic.Country.Music" ) );
							startActivityForResult( intent, 50 );
							break;
		
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				} );
	}

	private void setRingtoneForItem( int position, int ringtoneType )
	{
		// Refuses with a toast when external storage is not mounted, there is no playlist or row,
		// the row is a live stream, or a ringtone is asked for on a device without a phone.
		// Otherwise SetRingtoneService does the work and reports back through SetRingtoneReceiver.
		if ( "mounted".equals( Environment.getExternalStorageState() ) == false )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = ( playlist.isValidIndex( position ) == true ) ? playlist.getItem( position ) : null;

		if ( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( item.type.isLiveStream() == true )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( isPhoneAvailable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
		startService( intent );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener alertListener, DialogInterface.OnCancelListener cancelListener )
	{
		// One listener serves both OK and Cancel and tells them apart by the `which` button code.
		// Back or outside taps go to the cancel listener.
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, alertListener )
			.setNegativeButton( android.R.string.cancel, alertListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	private void showToast( String message )
	{
		if ( message == null || message.length() <= 0 )
			return;
		
		// A single Toast is reused, so a quick series of mode changes replaces the text instead of
		// queuing several toasts.
		if ( toast == null )
			toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

		if ( toast != null )
		{
			toast.setText( message );
			toast.show();
		}
	}

	private void showTrackInfo( final AudioItem item, final LoadResult result )
	{
		// The pending task and item are cleared at once, before the posted work runs, so a state
		// save in between does not restart the fetch.
		trackInfoTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			// Posting through the handler runs the dialog switch on the handler's thread,
			// whichever thread delivered the result.
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					setTrackInfo( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_AUDIO_TRACK_INFO );
					isDifferentFromLastBad( item.uri );
				}
			} );
		}
	}

	/**
	 * These static helpers let the callback and runnable classes reach this activity's
	 * package-private state. Each returns the value it stored.
	 */
	static void showTrackInfo( Radio75609 radio, AudioItem item, LoadResult result )
	{
		radio.showTrackInfo( item, result );
	}

	static int resetTrackInfoScroll( Radio75609 radio )
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem( Radio75609 radio )
	{
		radio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask( Radio75609 radio )
	{
		radio.trackInfoTask = null;
		return null;
	}

	private void setTrackInfo( AudioItem item, LoadResult result )
	{
		String shoutcastText;

		// LoadResult.empty() is compared by reference, so only that shared instance counts as no
		// result. With a stream title such as "Live", the dialog title becomes the item title, two
		// line breaks, then "Live".
		if ( result != null && result != LoadResult.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );

			trackTitle = ( result.getStreamTitle().length() > 0 )
					? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
					: item.title;

			// A non-zero status reads as online. The listener counts and bitrate fill the format
			// strings, one per line.
			shoutcastText = new StringBuilder()
					.append( getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( lineSeparator )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) ) ).toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcastText = "";
		}

		trackShoutcast = shoutcastText;
		// Artist, album and year are blanked on every call, and the description comes from the
		// item, so the dialog shows no leftovers from an earlier track.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	private void updatePlayPauseButtons( boolean show )
	{
		// The pause button shows only when playing was requested and the service owns this
		// playlist. Every other case shows play.
		boolean showPause = ( show == true && isPlayingPlaylist() == true );

		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPause == true )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPause == true )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private boolean isDifferentFromLastBad( String html )
	{
		// A null uri counts as bad, so it returns false and no stream fetch starts.
		boolean sameAsBad = ( html == null || html.equals( lastBadHtml ) == true );
		return ! sameAsBad;
	}

	private void setTimeText( String text )
	{
		if ( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( text );
	}

	private void setTrackTitle( String title )
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored with the activity.
		statusText = title;
		
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}
	
	// Brings the cache states of the playlist items in line with the cached files and the player

	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground( Object ... params )
		{
			boolean changed = false;
			// Read once: the main thread nulls or replaces these fields while this pass runs.
			Playlist playlist = Radio75609.this.playlist;
			AudioCacheService audioCacheService = Radio75609.this.audioCacheService;
			AudioService audioService = Radio75609.this.audioService;
			
			if ( playlist != null && audioCacheService != null )
			{
				// Queued downloads are started only when NetworkState allows downloading.
				boolean networkFast = NetworkState.isDownloadAllowed();
				
				if ( audioService != null )
				{
					boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
					// When the service is on another playlist, an empty item stands in for the
					// current one, and itemIsCurrent is computed against it.
					AudioItem currentAudioItem = ( isCurrent == true ) ? audioService.getCurrentItem() : AudioItem.empty();
					
					int size = playlist.size();
					for ( int i = 0;
							i < size && isCancelled() == false;
							++i )
					{
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem == null )
							continue;
						
						String audioUri = audioItem.uri;
						boolean itemIsCurrent = audioItem.isSameAs( currentAudioItem );
						
						if ( audioCacheService.hasItem( audioUri ) == true )
						{
							CacheItem cacheItem = audioCacheService.getItem( audioUri );
							
							// A row flagged as cached whose file is gone loses the flag. A row in
							// DOWNLOADED state without the flag gets the flag if the file exists,
							// or is reset to NONE if it does not.
							if ( cacheItem.cached == true )
							{
								// A saved item whose file is not available loses its saved flag
								
								if ( isCachedFileAvailable( cacheItem.fileName ) == false )
								{
									audioCacheService.setItemFlag( audioUri, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								if ( isCachedFileAvailable( cacheItem.fileName ) == true )
									audioCacheService.setItemFlag( audioUri, true );
								else
									audioCacheService.setItemStatus( audioUri, CacheItem.CacheState.NONE );
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							if ( networkFast == true && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false )
								{
									audioCacheService.download( audioItem.uri );
								}
							}
							
							else if ( ( cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING )
									&& ( isCurrent == false || itemIsCurrent == false ) )
							{
								audioCacheService.setItemStatus( audioUri, CacheItem.CacheState.STOPPED );
								changed = true;
							}
						}
						
						// The current item takes the state of the player
						
						if ( isCurrent == true && itemIsCurrent == true )
						{
							// The current row takes the player's live state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ( audioService.isPlaying() == true )
							{
								CacheItem.CacheState cacheState;
								
								if ( audioService.isStreaming() == true )
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
								audioCacheService.setItemStatus( audioUri, cacheState );
								changed = true;
							}
							else if ( audioService.isPaused() == true )
							{
								audioCacheService.setItemStatus( audioUri, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the cached flags are repaired. Playback states
					// are left as they are, and rows needing no change are skipped.
					int size = playlist.size();
					
					for ( int i = 0;
							i < size && isCancelled() == false;
							++i )
					{
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem == null )
							continue;
						
						String audioUri = audioItem.uri;
						
						if ( audioCacheService.hasItem( audioUri ) == true )
						{
							CacheItem cacheItem = audioCacheService.getItem( audioUri );
							
							if ( cacheItem.cached == true )
							{
								if ( isCachedFileAvailable( cacheItem.fileName ) == true )
									continue;
								
								audioCacheService.setItemFlag( audioUri, false );
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;
								
								if ( isCachedFileAvailable( cacheItem.fileName ) == true )
									audioCacheService.setItemFlag( audioUri, true );
								else
									audioCacheService.setItemStatus( audioUri, CacheItem.CacheState.NONE );
							}

							changed = true;
						}
					}
				}
			}
			
			// The flag tells onPostExecute whether any cache entry was changed.
			return new Boolean( changed );
		}
		
		@Override
		protected void onPostExecute( Object result )
		{
			boolean changed = ( (Boolean)result ).booleanValue();
			
			// The list is redrawn only when the pass was not cancelled and at least one entry
			// changed.
			if ( isCancelled() == false && changed == true && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}
}
