/*
 * Shows a list of radio streams in a RecyclerView, with play, pause and stop controls for a bound
 * audio service and context-menu actions for downloading, sharing, track info and setting system
 * sounds. The playlist is either built at once from resource arrays or loaded or expanded by the
 * Radio75575_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes each step, so playback state reaches the screen only while the
 * activity is started. Track info goes from a context-menu choice to progress dialog 3, then to a
 * loader task, then to showTrackInfo and dialog 2. Setting a sound first checks the settings-write
 * and storage permissions, then hands the work to SetRingtoneService.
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

/********************************************************************
 *
 * This list uses a recycler view to display a list of radio 
 * streams.  It does not have code for fragment implementation.
 *
 *******************************************************************/
public class Radio75575
	extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	private static boolean  firstRun     = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; all three receivers are registered through it in onStart and
     * unregistered in onStop, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager  localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop, and the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver   audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver    ringtoneReceiver;
    /**
     * Filled in by playerConnection from the binder; it stays null until binding completes, which
     * is why nearly every caller tests it before use. onDestroy clears it.
     */
    private AudioService           audioService;
    private boolean                serviceBound;   // true after the player service has been bound
    private boolean                serviceBinding; // true while the player service is binding
    /**
     * Set when cacheConnection connects and cleared in onStop; while it is null, the cache actions
     * in onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService      audioCacheService;
    private boolean                cacheBound;     // true after the cache service has been bound
    private CacheListener          cacheListener;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a background sync
     * never outlives the started state.
     */
    private CacheSyncTask          cacheSyncTask;
    private ImageButton            playButton;
    private ImageButton            pauseButton;
    private ImageButton            stopButton;
    /**
     * This class assigns it only in the Stopped branch of AudioServiceReceiver, and onStop sets it
     * back to null; every use is guarded by a null check.
     */
    private SeekBar                seekBar;
    private TextView               trackTitleView;
    /**
     * Looked up lazily by setTimeText; the blinker toggles its visibility while playback is
     * paused.
     */
    private TextView               timeCurrentView;
    
    /**
     * Inflated when dialog 2 is created and filled each time it is shown by onPrepareDialog;
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View   trackInfoView;
    /**
     * Vertical scroll offset of the description in dialog 2, saved across recreation and applied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int            trackInfoScrollY;
	//
    String         trackInfoTitle;
    String         trackInfoAlbum;
    String         trackInfoArtist;
    String         trackInfoYear;
    String         trackInfoShoutcast;
    String         trackInfoDescription;
    //
    AudioItem      pendingTrackItem;     // the track that is waiting for track info (null if none)
    /**
     * The loader that is fetching info for pendingTrackItem. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it when a result
     * arrives.
     */
    TrackInfoTask  trackInfoLoader;
    volatile String lastBadHtml;  // we avoid looking up info for this URL because it is known to fail
    //
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; expanding its action view
     * serves as the refresh progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by updateRefreshFlag when progress must start before the menu exists;
     * onCreateOptionsMenu checks it and starts the indicator once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both the OK button and cancelling clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean       showingTrackInfo;
    //
    private Playlist    playlist; // the current playlist
    /**
     * -1 means not yet loaded; onCreate replaces it with the app accent color, and it is passed to
     * AppUtils.getAppName when building fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 in either pending field means no sound request is waiting. Both are set before a
     * permission prompt, read when the result returns, and reset to -1 afterwards.
     */
    private                                     int             pendingRequestCode      = -1;
    private                                     int             pendingTrackIndex       = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private                                     PlayerType      playerMode              = PlayerType.STREAM;
    /* Toasts */
    private Toast                               toast                   = null;
    /* Drawing */
    private int   themeColor      = -536870913;
    private int   accentColor     = -536870913;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the player
     * controls.
     */
    private int   toolbarColor; 
	private String statusText; // last song displayed in the header
    /* Sounds */
    private boolean ringtoneEnabled     = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled        = false;
    //
    private boolean shareEnabled        = true;
    private boolean showShareAction     = true;
    /* The time blinker */
    private boolean timeBlinkOn        = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * and views can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
	private int autoPlayTrack = -1; // track to auto-play (-1 if none)

    /**
     * The connection class for the audio player service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds. It stores the service, syncs the
        // controls, reconciles the two playlists and then performs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast and assign the service
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceReference; the checks that follow
            // allow for this yielding null.
            Radio75575.this.audioService = (AudioService)binder.serviceReference.get();
            
            // Indicate we are bound
            Radio75575.this.serviceBound = true;
            
            // Update the UI, e.g., in case the media player is already playing
			Radio75575.this.updatePlaybackUi();
	        // If the service is paused on this playlist, the elapsed time starts blinking at once,
	        // as it would after a Paused broadcast.
	        if (Radio75575.this.audioService != null && Radio75575.this.isPlayingPlaylist() &&
	        	Radio75575.this.audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (Radio75575.this.blinker != null) {
	                Radio75575.this.blinker.start();
	            }
	        }
            
			// Set the track list
			if (Radio75575.this.playlist != null && Radio75575.this.audioService != null) {
				final Playlist playlist = Radio75575.this.audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					Radio75575.this.audioService.setPlaylist(Radio75575.this.playlist);
		        	Radio75575.this.audioService.playerType = 3;
		    		Radio75575.this.audioService.setAutoStart(false);
				}
				else if (Radio75575.this.playlist.isSameAs(playlist)) {
					// Replacing the reference, not just comparing, matters here: later index
					// changes made by the service then show up in the list without another
					// hand-off.
					Radio75575.this.playlist = playlist;
		        	Radio75575.this.audioService.playerType = 3;
		    		Radio75575.this.audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Radio75575.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
                // autoPlayTrack comes from the launch intent. It is reset to -1 after use, so a
                // later rebind does not start the same track again.
                if (Radio75575.this.autoPlayTrack >= 0) {
                    Radio75575.this.playTrack(Radio75575.this.autoPlayTrack);
    				Radio75575.this.autoPlayTrack = -1;
    				Radio75575.this.autoPlayFirst = false;
                } // If playback is starting, play the first song
                else if (Radio75575.this.autoPlayFirst) {
                    Radio75575.this.playTrack(0);
    				Radio75575.this.autoPlayFirst = false;
    			}
			}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService itself keeps its reference until
            // onDestroy.
            Radio75575.this.serviceBound = false;
        }
        
    }; // end playerConnection
    
    /**
     * The connection class for the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Cast and assign the service
        	ServiceBinder binder = (ServiceBinder)service;
            // Same unwrapping as the player connection; here the result is used without a null
            // check.
            Radio75575.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            
            // Indicate we are bound
            Radio75575.this.cacheBound = true;
            
            // The shared cache file is selected before this list's own cache file is merged into
            // it, so the merge lands in the shared file.
            Radio75575.this.audioCacheService.selectCacheFile("audio_cache.dat");
            Radio75575.this.audioCacheService.mergeCacheFile("Radio75575_cache.dat");
            // Bring the list's cache states in line with the files and the player
            Radio75575.this.cacheSyncTask = new CacheSyncTask();
            Radio75575.this.cacheSyncTask.activity = Radio75575.this;
            Radio75575.this.cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The listener is dropped together with the bound flag, so nothing keeps reporting to
            // a service that has gone.
            Radio75575.this.cacheBound = false;
            Radio75575.this.cacheListener = null;
        }
        
    }; // end cacheConnection

    /**
     * Each run applies timeBlinkOn and then inverts it. The flag starts false, so the first tick
     * hides the time and the next shows it, which gives a blink at the Blinker's rate.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

	/**
	 * Shows the seek position in the seek bar and the elapsed time
	 * in the header.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		// A position of -1 from the service means there is no position, shown as "0:00". The
		// runnable posts itself again one second later only while the service reports playing, so
		// the chain stops by itself on pause or stop.
		@Override
		public void run()
		{
            if (Radio75575.this.audioService != null) {
                if (Radio75575.this.seekBar != null) {
                    int progress = Radio75575.this.audioService.getPosition();
                    if (progress != -1) {
                    	Radio75575.this.seekBar.setProgress(progress);
                    	String timeText = TimeFormatter.format(progress);
        	        	Radio75575.this.setTimeText(timeText);
                    }
                    else {
                    	Radio75575.this.seekBar.setProgress(progress);
                    	Radio75575.this.setTimeText("0:00");
                    }
                	// The seek bar branch re-posts on the seek bar; the branch without a seek bar
                	// re-posts on the time view instead.
                	if (Radio75575.this.audioService.isPlaying()) { // still playing, call again in a bit...
                		Radio75575.this.seekBar.postDelayed(this, 1000L);
                	}
                }
            	else {
                    int progress = Radio75575.this.audioService.getPosition();
                    if (progress != -1) {
                    	String timeText = TimeFormatter.format(progress);
        	        	Radio75575.this.setTimeText(timeText);
                    }
                    else {
                    	Radio75575.this.setTimeText("0:00");
                    }
                	if (Radio75575.this.audioService.isPlaying()) { // still playing, call again in a bit...
                		Radio75575.this.timeCurrentView.postDelayed(this, 1000L);
                	}
        		}
            }
		}

	};

    /**
     * Forwards the track info to the dialog.
     */
    static void showTrackInfo(Radio75575 radio, AudioItem item, LoadResult info)
    {
        // These static helpers let other classes in the package reach this activity's
        // package-private track info fields. Each clears one field and returns the value it
        // stored.
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio75575 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio75575 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio75575 radio)
    {
        radio.trackInfoLoader = null;
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The base class runs first, so the views looked up below already exist when onCreate
        // searches for them.
        super.onCreate(savedInstanceState);

    	// Access the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set the page title
        this.setToolbarTitle(R.string.Radio75575_activity_title);

        // ViewStub for music controls
        final ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. NO_ID keeps the inflated root's own
        // id, and if nothing was inflated the stub is hidden.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            final View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        
        // Init the player buttons
        if (this.playButton == null) {
        	// Only play, pause and stop are given this activity as their click listener here.
        	this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
        	this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Initialize the recycler view
    	this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    	this.recyclerView.setHasFixedSize(true);
    	this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        // Load the default app name id
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getAccentColor(this);
        }
           	
        // Restore the saved instance state; remember if track info
        // was being shown or fetched
        boolean trackInfoActive;
        // trackInfoActive becomes true when dialog 2 was showing or a track info fetch was in
        // progress. In that case the playlist load below uses a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
        	trackInfoActive                 = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo           = trackInfoActive;
        	// The bundle keys here must match those written in onSaveInstanceState exactly, or the
        	// values come back null, false or 0.
        	this.lastBadHtml                = savedInstanceState.getString("LastBad7Html");
        	this.pendingTrackItem           = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (this.pendingTrackItem != null) {
        		trackInfoActive = true;
        	}
        	// Read track info
            this.trackInfoTitle         = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum         = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist        = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear          = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription   = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY       = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Read status text
			this.statusText = savedInstanceState.getString("StatusText"); // null if not found
			// The saved header text is put back at once, so the title survives rotation before the
			// service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
        	// Read the "still loading" flags
        	this.startProgressWhenReady   = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction        = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Get the intent
        final Intent intent = this.getIntent();
        // Intent extras are read only on a fresh launch, not on recreation, so rotating the screen
        // does not start the auto-play track again.
        if (intent != null && savedInstanceState == null) {
        	// Check what track to auto-play, if any
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
           	// Check if this intent started from a notification
        	intent.getBooleanExtra("fromNotification", false);
        }
        
		this.autoPlayFirst = false;
		// When the playlist manager is idle, an expandable list is loaded from its saved file and
		// any other list is built from resources at once. When the manager is already loading or
		// expanding, this instance waits for its broadcast instead of starting a second job.
		if (!Radio75575_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio75575_track_types, R.array.Radio75575_track_files);
			if (this.playlistExpandable) {
				// Load the saved playlist, or expand it again if it is too old
				this.needRefreshAction = true;
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist older than one day
				// is not accepted. When track info is involved, 0 is passed instead.
				this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Set the playlist from the resources now
		    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	    		// The expander path and owner must match those in expandPlaylist, so isSameAs
	    		// treats both builds as the same list.
	    		playlistExpander.path = "Radio75575/radio_playlist_401260_432666_75575";
	    		Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, 
	    			R.array.Radio75575_track_files, 
	    			R.array.Radio75575_track_titles, 
	    			R.array.Radio75575_track_descriptions, 
	    			R.array.Radio75575_track_types);
	    		// The settings match those in expandPlaylist: shuffle from the stored preference
	    		// and repeat OFF.
	    		resourceExpander.expandMode  = Playlist.ExpandMode.AUTOMATIC;
	    		resourceExpander.shuffleMode = this.getPlaylistMode();
	    		resourceExpander.repeatMode  = Playlist.RepeatMode.OFF;
	    		resourceExpander.ownerClassName = this.getClass().getName();
	    		// The list is filled synchronously here, so no refresh action or progress
	    		// indicator is needed on this path.
	    		this.playlist = resourceExpander.build();
				this.updatePlaylistView();
			}
		} else {
			// We are restoring or downloading
			if (savedInstanceState == null) {
				// If this is a newly created instance we should set
				// the flags for progress and expansion.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio75575_track_types, R.array.Radio75575_track_files);
			}
			// While the manager is still expanding, progress starts now, or is deferred until the
			// menu exists.
			if (Radio75575_PlaylistManager.isExpanding(this)) {
				// If we were expanding, start the progress indicator now.
				this.updateRefreshFlag();
			}
		}

    	// Set the volume buttons so they change media volume
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Initialize the content ad
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        
        // Remember the initial display rotation
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay() can return null, in which case displayRotation stays -1.
        if (display != null) {
        	this.displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        this.applyToolbarColors(-1);
    } // end onCreate()
    
    /**
     * Called when the user clicks an item in the list.
     */
    @Override
    public void onItemClick(final int index)
    {
    	// The adapter can report a negative index, and playTrack must not receive one.
    	if (index < 0) {
    		return; // In case a whitespace area of an item was selected
    	}
    	this.playTrack(index);

		Radio75575.getEventName();
    	this.getActivityTitleForAnalytics();
    }
    
    /**
     * Called on the main thread by the list adapter when
     * a context menu is requested for a track item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int selectionIndex)
    {
        // See if the playlist is set
        if (this.playlist == null || !this.playlist.isValidIndex(selectionIndex)) {
            return; // error
        }        
        // Get the audio item
        final AudioItem audioItem = this.playlist.getItem(selectionIndex);
        
        // Set the title and context menu options
        if (audioItem != null) {
        	// Each entry's group id names the action and its item id carries the track index;
        	// onContextItemSelected decodes both. For example, a long press on row 4 with
        	// ringtones enabled adds an entry with group 1 and id 4.
        	menu.setHeaderTitle(audioItem.title);
        	menu.add(6, selectionIndex, Menu.NONE, 
        			R.string.audio_context_menu_track_info);
        }
        else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony service, because a ringtone on a device
        // without one is rejected later in setAsSound.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, selectionIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, selectionIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, selectionIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
        	menu.add(4, selectionIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    } // end onCreateContextMenu()

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return this.getString(R.string.Radio75575_activity_title);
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
     * Get the parent class names array
     */
    @Override
    public String[] getParentClassNamesArray()
    {
    	// The parent class names come from a string array resource rather than from code.
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the code passed to startActivityForResult when the settings-write screen is
        // opened. If writing is now allowed, the saved request continues with the storage check;
        // otherwise the pending state is dropped.
        if (requestCode == 50 /* System Settings */) {
            if (this.canWriteSettings()) { // always true for API < 23                
                // Check if there is a save request pending
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex  = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }
 
    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}
    
    @Override
    public void onClick(final View v)
    {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play the current queue file
                if (this.audioService != null) {
                	// The service gets this activity's playlist before the play intent is sent, so
                	// TRACK_INDEX refers to this list. The index falls back to 0 when there is no
                	// playlist.
                	this.audioService.setPlaylist(this.playlist);
                	this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, 
                    		this, this.audioService.getClass());
                    final int index = (this.playlist != null? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio75575.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } // play
            else if (id == R.id.pause) {
                // Pause the current queue file
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, 
                            this, this.audioService.getClass());
                    this.startService(intent);
                }
            } // pause
            else if (id == R.id.stop) {
                // Stop the current queue file
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, 
                    		this, this.audioService.getClass());
                    this.startService(intent);
                }
            } // stop
            else if (id == R.id.prev) {
                // If the player is using this playlist, play the previous file
                if (this.isPlayingPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(), null, 
                            this, this.audioService.getClass());
                    this.startService(intent);
                } // If the playlist is created, select the previous track
                else if (this.playlist != null) {
                	this.playlist.previous();
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}                	
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } // Previous track
            else if (id == R.id.next) {
                // If the player is using this playlist, play the next file
                if (this.isPlayingPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, 
                            this, this.audioService.getClass());
                    this.startService(intent);
                } // If the playlist is created, select the next track
                else if (this.playlist != null) {
                	this.playlist.next(Playlist.AdvanceReason.MANUAL);
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}                	
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }                
            } // Next track
            else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle compares against getPlaylistMode, the stored mode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
        				this.getString(R.string.audio_shuffle_is_on));
                }
                else {
        			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
        				this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
            	// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            	Playlist.RepeatMode mode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            	switch (mode) {
	            	case OFF:
	        			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						this.getString(R.string.repeating_current_song));
	            		break;
	            	case ONE_TRACK:
	        			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						this.getString(R.string.repeating_all_songs));
	            		break;
	            	case ALL_TRACKS:
	        			this.setRepeatMode(Playlist.RepeatMode.OFF, 
						this.getString(R.string.repeat_is_off));
	            		break;
	            	default:
	            		break;
            	}
            }
        }
    } // end onClick()
    
    /**
     * Called when something in the context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Get the item position
    	int selectionIndex = menuItem.getItemId();
        // The item id is the track index set in onCreateContextMenu. -1 marks an item this
        // class did not create.
        if (selectionIndex == -1) { 
        	// Invalid item id, let the base method handle it
            return super.onContextItemSelected(menuItem);
        }
        
        // Handle the option by its group
        int groupId = menuItem.getGroupId();
        // Groups 1, 2, 3, 4 and 6 come from onCreateContextMenu; groups 11 to 19 are handled here
        // as cache and playback actions. Unknown groups go to the base class.
        switch (groupId) {
            case 6: // Track info
                if (this.playlist != null) {
                    // Get the audio item
                	final AudioItem item = this.playlist.getItem(selectionIndex);
                    if (item != null) {
                    	item.type.isLiveStream();
                    	// onPrepareDialog for dialog 3 reads pendingTrackItem to choose and start
                    	// a loader, so it must be set before showDialog.
                    	this.pendingTrackItem = item;
                    	this.showDialog(3);
                    }
                }
            	return true;
            case 1: // Ringtone
                if (this.ringtoneEnabled) {
                    // Each sound action first needs permission to write system settings, then
                    // storage access. When settings writing is not yet allowed, the user is asked
                    // to grant it first, and the request continues in onActivityResult.
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetSound(1, selectionIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSetSound(1, selectionIndex);
                    }
                }
                return true;
            case 2: // Notification sound
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetSound(2, selectionIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSetSound(2, selectionIndex);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetSound(3, selectionIndex);
                    }
                    else {
                        this.requestWriteSettingsAndSetSound(3, selectionIndex);
                    }
                }
                return true;
            case 4: // Share
                if (this.shareEnabled) {
    			    Intent intent = null;
    				if (this.playlist != null) {
    	    	        // Get the audio item
    	    	        final AudioItem item = this.playlist.getItem(selectionIndex);
    	    	        if (item != null) {
    	    	            // Share text is built from the selected item. When nothing is
    	    	            // available, it falls back to the listening_to string with the app
    	    	            // name.
    	    	            String shareText = buildListeningText(item);
    	    	            if (shareText.length() == 0) {
    	    	                shareText = this.getString(R.string.listening_to, 
    	    	                        AppUtils.getAppName(this, this.defaultColor));
    	    	            }
    	    			    intent = new Intent(Intent.ACTION_SEND);
    	    			    intent.setType("text/plain");
    	    			    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    	    	        }
    	    	        else {
    		                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
    		                        Toast.LENGTH_LONG).show();
    	    	        }
    				}
    				else {
    	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 11: // Download and play
            	if (this.playlist != null) {
            	    // Get the audio item
            		final AudioItem selectedItem = this.playlist.getItem(selectionIndex);
    	        	// Verify that the audio item is downloadable
    	        	if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
    	        		return true;
    	        	}
    	        	// Set up the auto-play intent
    	        	final int requestCode = RequestCodes.next();
                	final Playlist playlist = this.playlist;
    	        	final String title = selectedItem.title; // may be null
            		Intent autoPlayIntent = new Intent(
            				"com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, 
        					this, AudioService.class);
        			autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", selectionIndex);
                	autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
                	if (playlist != null) {
                		autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID", playlist.id);
                	}
                	autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX", 
                			Radio75575_PlaylistManager.getPrefix());
        			if (title != null && !title.isEmpty()) {
        				autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.TITLE", title);
        			}
        			// Add an intent to reload the playlist
    				Intent loadIntent = Radio75575_PlaylistManager.createLoadIntent(
    					this, "Radio75575_playlist.json");
    				autoPlayIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
    					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    	    		PendingIntent pendingIntent = PendingIntent.getService(
    	    				this, requestCode, autoPlayIntent, 0);
    	    		// Request the file to be downloaded if we have a pending intent
    	    		if (pendingIntent != null) {
    	    			// Check if the cache service is available
    	    			if (this.audioCacheService != null) {
    	        	        this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
    	    			} // Else queue it
    	    			else {
    	        	        Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", 
    	                            null, this.getApplicationContext(), AudioCacheService.class);
    	        	        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
    	        	        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true);   	        
    	        	        downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT", pendingIntent);
    	        	        this.startService(downloadIntent);
    	    			}
    	    		}
    	    		else {
    	        		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    	        		return true;
    	    		}
                    Radio75575.getEventName();
                	this.getActivityTitleForAnalytics();
            	} // end if (playlist != null)
            	return true;
            case 12: // Download without playing
            	// The same eligibility test as download-and-play, but AUTOPLAY is false, so the
            	// file is only cached.
            	if (this.playlist != null) {
            		final AudioItem selectedItem = this.playlist.getItem(selectionIndex);
            		if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            			if (this.audioCacheService != null) {
            				this.audioCacheService.download(selectedItem.uri);
            				return true;
            			}
    	        	    Intent downloadIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD", 
                            null, this.getApplicationContext(), AudioCacheService.class);
    	        	    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", selectedItem.uri);
    	        	    downloadIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false);
    	        	    this.startService(downloadIntent);
    	        	    return true;
            		}
            	}
            	return true;
            case 13: // Pause the download
            	// Cancelling needs the bound service; when it is not bound, nothing is queued.
            	if (this.playlist != null && this.audioCacheService != null) {
            		final AudioItem item = this.playlist.getItem(selectionIndex);
            		if (item != null) {
            			this.audioCacheService.cancelDownload(item.uri);
            			return true;
            		}
            	}
            	return true;
            case 14: // Play
            case 15: // Stream
            	this.playTrack(selectionIndex);
                Radio75575.getEventName();
            	this.getActivityTitleForAnalytics();
            	return true;
            case 16: // Pause audio
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track. For any other row the choice does nothing.
                if (this.audioService != null &&
            		this.playlist != null &&
            		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            		this.playlist.isCurrentIndex(selectionIndex)) {
                	this.audioService.playerType = 3;
                	this.audioService.setAutoStart(false);
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, 
                    		this, this.audioService.getClass());
                    this.startService(intent);
            	}
            	return true;
            case 17: // Stop audio
                if (this.audioService != null &&
            		this.playlist != null &&
            		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            		this.playlist.isCurrentIndex(selectionIndex)) {
                	this.audioService.playerType = 3;
                	this.audioService.setAutoStart(false);
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, 
                    		this, this.audioService.getClass());
                    this.startService(intent);
            	}
            	return true;
            case 18: // Restart audio
                if (this.audioService != null &&
            		this.playlist != null) {
                	// On the current track, the player position and saved progress are both reset.
                	// On another track, only the cache progress is reset, and only when the cache
                	// service is bound. The list is redrawn only when one of these happened.
                	boolean restart = false;
            		if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
    	        		this.playlist.isCurrentIndex(selectionIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                    	this.audioService.resetPosition();
                    	if (this.audioCacheService != null) {
                        	this.audioCacheService.setItemProgress(this.playlist.getItemUri(selectionIndex), 0);
                    	}
                    	restart = true;
                	}
            		else if (this.audioCacheService != null) {
                    	this.audioCacheService.setItemProgress(this.playlist.getItemUri(selectionIndex), 0);
                    	restart = true;
                    }
                    if (restart) {
                    	// Redraw the list
                    	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    	if (adapter != null) {
                    		adapter.notifyDataSetChanged();
                    	}
                	}
            	}
            	return true;
            case 19: // Delete the downloaded file
            	if (this.playlist != null) {
            	    // Get the audio item
            		final AudioItem item = this.playlist.getItem(selectionIndex);
    	        	if (item != null) {
    		        	// As with downloads, a delete is queued through startService when the
    		        	// cache service is not bound.
    		        	if (this.audioCacheService != null) {
    		        		this.audioCacheService.deleteItem(item.uri);
    		        	} // If the cache service is not available, queue the action
    		        	else {
    		        		Intent deleteIntent = new Intent("com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE", 
    	        				null, this.getApplicationContext(), AudioCacheService.class);
    		        		deleteIntent.putExtra("com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri);
    		        		this.startService(deleteIntent);
    		        	}
    	        	}
            	}
            	return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    } // end onContextItemSelected()
    
    /**
     * Creates the track info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // These are managed dialogs: the platform creates each id once and calls onPrepareDialog
        // before every show. Id 2 displays the collected track info and id 3 is the indeterminate
        // wait shown while it loads.
        switch (id) {
        	case 2: // Track info
                // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach its children later.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                	R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                Radio75575.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                Radio75575.this.showingTrackInfo = false;
                            }
                        })
                        .create();
        	case 3: // Getting track info
        		ProgressDialog progressDialog = new ProgressDialog(this);
        		progressDialog.setMessage(this.getString(R.string.getting_track_info));
        		progressDialog.setIndeterminate(true);
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        			@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling stops the loader and clears the pending item. removeDialog
						// discards the managed instance, so the next request gets a new one.
						if (Radio75575.this.trackInfoLoader != null) {
							Radio75575.this.trackInfoLoader.cancel(true);
							Radio75575.this.trackInfoLoader = null;
							Radio75575.this.pendingTrackItem  = null;
							Radio75575.this.removeDialog(3);
						}
					}	            		
        		});
        		return progressDialog;
        	default:
        		return super.onCreateDialog(id);
        }
    } // end onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is either forced into the toolbar with its icon or removed from the menu entirely.
        if (this.showShareAction) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
        	if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item stays only for refreshable lists. If progress was requested before the
        // menu existed, it starts now that the item can be found.
        if (this.needRefreshAction) {
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
        	if (this.startProgressWhenReady) {
        		this.updateRefreshFlag();
        	}
        }
        else {
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when we can build the ads
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout contentAd = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAd);
    }
    
    @Override
    protected void onDestroy()
    {
        // The loader is cancelled so it cannot post a result to a destroyed activity.
        if (this.trackInfoLoader != null) {
        	this.trackInfoLoader.cancel(true);
        	this.trackInfoLoader = null;
        }
    	this.pendingTrackItem = null;
        this.audioService = null;
       	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	boolean handled = false;
        switch (item.getItemId()) {
    		case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
                break;
    		case R.id.refresh: {
    			// The list position is saved before the playlist is rebuilt from resources, so the
    			// scroll position can be restored afterwards.
    			this.savePlaylistState();
    			this.expandPlaylist();
                Radio75575.getEventName();
            	this.getActivityTitleForAnalytics();
            	handled = true;
                break;
                }
    		case R.id.stop:
    			if (this.audioService != null) {
    				final Intent intent = new Intent(this.audioService.getStopAction(), null, 
    						this, this.audioService.getClass());
    				this.startService(intent);
    			}
    			handled = true;
    			break;
    		case R.id.share: {
    			String trackText  = "";
    			String shareText  = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the current item's URI when it is shareable. Without a loaded track,
                // the playlist's current item is used instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                	trackText = this.audioService.getNowPlayingText();
                	if (trackText != null && trackText.length() > 0 && 
                		!trackText.equals(this.getString(R.string.no_track))) {
                		trackText = this.getString(R.string.listening_to, 
                				trackText);
                		shareText = trackText;
                	}
                	AudioItem currentItem = this.audioService.getCurrentItem();
                	if (currentItem != null) {
                		if (currentItem.hasShareableUri()) {
                    		if (shareText.length() > 0) {
                    			shareText += " ";
                    		}
                        	shareText += currentItem.uri;
                    	}
                	}
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
	            // This fallback keeps the shared text from ever being empty.
	            if (shareText.length() == 0) {
	                shareText = this.getString(R.string.listening_to, 
	                        AppUtils.getAppName(this, this.defaultColor));
	            }
			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, shareText);
			    this.startActivity(intent);
			    handled = true;
			    break;
			}
    		case R.id.shuffle_mode_on:
    			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;
    		case R.id.shuffle_mode_off:
    			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;
    		case R.id.repeat_mode_off:
    			if (this.playlist != null) {
        			this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
    			}
    			break;
    		case R.id.repeat_mode_single:
    			if (this.playlist != null) {
        			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
    			}
    			break;
    		case R.id.repeat_mode_all:
    			if (this.playlist != null) {
        			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
    			}
    			break;
    		default:
    			break;
        }
        // Items not handled above go to the base class, and its result decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onPause()
    {
       	super.onPause();
        
        // List position and player state are stored each time the activity leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Dialog 2 is filled only while showingTrackInfo is set. Each of artist, album, year,
        // SHOUTcast and description shows its heading, divider and text only when the text is
        // non-empty; otherwise all three are GONE, so no empty section appears.
        if (id == 2 && this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                // Note: artist and album may be empty strings
            	TextView view;
            	// Title
                view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    view.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?
                    		this.trackInfoTitle : this.getString(R.string.track_has_no_title)));   	
                }
                // Artist
                View artistHeadingView  = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView  = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                	if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (artistDividerView != null) {
                		artistDividerView.setVisibility(View.VISIBLE);
                	}
                	if (artistTextView != null) {
                		artistTextView.setText(this.trackInfoArtist);
                		artistTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (artistHeadingView != null) {
                		artistHeadingView.setVisibility(View.GONE);
                	}
                	if (artistDividerView != null) {
                		artistDividerView.setVisibility(View.GONE);
                	}
                	if (artistTextView != null) {
                		artistTextView.setVisibility(View.GONE);
                	}
                }
                // Album
                View albumHeadingView  = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView  = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                	if (albumHeadingView != null) {
                		albumHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (albumDividerView != null) {
                		albumDividerView.setVisibility(View.VISIBLE);
                	}
                	if (albumTextView != null) {
                		albumTextView.setText(this.trackInfoAlbum);
                		albumTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (albumHeadingView != null) {
                		albumHeadingView.setVisibility(View.GONE);
                	}
                	if (albumDividerView != null) {
                		albumDividerView.setVisibility(View.GONE);
                	}
                	if (albumTextView != null) {
                		albumTextView.setVisibility(View.GONE);
                	}
                }
                // Year
                View yearHeadingView  = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView  = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                	if (yearHeadingView != null) {
                		yearHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (yearDividerView != null) {
                		yearDividerView.setVisibility(View.VISIBLE);
                	}
                	if (yearTextView != null) {
                		yearTextView.setText(this.trackInfoYear);
                		yearTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (yearHeadingView != null) {
                		yearHeadingView.setVisibility(View.GONE);
                	}
                	if (yearDividerView != null) {
                		yearDividerView.setVisibility(View.GONE);
                	}
                	if (yearTextView != null) {
                		yearTextView.setVisibility(View.GONE);
                	}
                }
                // SHOUTcast
                View shoutcastHeadingView  = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerView  = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                	if (shoutcastHeadingView != null) {
                		shoutcastHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastDividerView != null) {
                		shoutcastDividerView.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastTextView != null) {
                		shoutcastTextView.setText(this.trackInfoShoutcast);
                		shoutcastTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (shoutcastHeadingView != null) {
                		shoutcastHeadingView.setVisibility(View.GONE);
                	}
                	if (shoutcastDividerView != null) {
                		shoutcastDividerView.setVisibility(View.GONE);
                	}
                	if (shoutcastTextView != null) {
                		shoutcastTextView.setVisibility(View.GONE);
                	}
                }
                // Description
                View descriptionHeadingView  = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView  = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.VISIBLE);
                	}
                	if (descriptionDividerView != null) {
                		descriptionDividerView.setVisibility(View.VISIBLE);
                	}
                	if (descriptionTextView != null) {
                		descriptionTextView.setText(this.trackInfoDescription);
                		descriptionTextView.setVisibility(View.VISIBLE);
                		// The scroll is posted so it runs after layout; scrolling before the
                		// content is measured would leave it at the top.
                		final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio75575.this.trackInfoScrollY);
                                }
                            });
                		}  
                	}
                }
                else {
                	if (descriptionHeadingView != null) {
                		descriptionHeadingView.setVisibility(View.GONE);
                	}
                	if (descriptionDividerView != null) {
                		descriptionDividerView.setVisibility(View.GONE);
                	}
                	if (descriptionTextView != null) {
                		descriptionTextView.setVisibility(View.GONE);
                	}
                }
            }
        }
        else if (id == 3) {
    		// Dialog 3 starts the loader that fits the item type: a stream info lookup for live
    		// streams, an asset reader for bundled files and a remote reader for other URIs.
    		final AudioItem item = this.pendingTrackItem;
    		if (item != null) {
	        	if (item.type.isLiveStream()) {
	                final String html = item.uri;
	                // A stream URL equal to lastBadHtml is not queried again; the dialog goes
	                // straight to an empty result.
	                if (this.isNewHtml(html)) {
	                	this.pendingTrackItem = item;
	    	            final Radio75575TrackInfoResultListener shoutcastHandler = new Radio75575TrackInfoResultListener(this, item);
	    	            final StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastHandler);
	                    this.trackInfoLoader = streamInfoTask;
	                    streamInfoTask.execute(new String[] { html });
		            }
		            else {
		            	this.showTrackInfo(item, LoadResult.empty());
		            }
	        	} // remote stream
	        	else {
	        		this.pendingTrackItem = item;
	                final Radio75575ShowTrackInfoCallback callback = new Radio75575ShowTrackInfoCallback(this, item);
	        		if (item.isAsset()) { // local asset
	        			final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
		                this.trackInfoLoader = assetInfoTask;
		                try {
		                	// Get the asset path
		                	String itemPath = item.uri;
		                	// Bundled assets live under the playlist folder. For example, folder
		                	// "music" and uri "a.mp3" open "music/a.mp3"; without a folder the uri
		                	// is used as is.
		                	String playlistPath = (this.playlist != null) ? this.playlist.folder : null;
		                	if (playlistPath != null && !"".equals(playlistPath)) {
		                		itemPath = playlistPath + "/" + itemPath;
		                	}
		                	AssetFileDescriptor assetFd = this.getAssets().openFd(itemPath);
		                    assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
		                }
		                catch (IOException ex) {
		                	// When the asset cannot be opened, the loader state is cleared and a
		                	// blank info dialog is posted to the handler instead of a result.
		                	ex.printStackTrace();
		                    this.trackInfoLoader = null;
		                	this.pendingTrackItem  = null;
		                	if (this.handler != null) {
		                		this.handler.post(new Radio75575ShowBlankTrackInfoRunnable(this, item));
		                	}
		                }
		        	} // local asset
	        		else { // remote file
	        			final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
		                this.trackInfoLoader = remoteTrackInfoTask;
		                remoteTrackInfoTask.execute(new String[] { item.uri });
		        	} // remote file
	        	}
    		}
    		else if (this.handler != null) {
    			this.handler.post(new Radio75575TrackInfoErrorRunnable(this));
    		}
        } // downloading track info
    } // end onPrepareDialog()

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Callback for when we ask the user for a permission.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode, final String[] permissions, final int[] grantResults)
    {
    	// The request codes mirror the context menu groups. Alarm maps to sound type 4, not 3,
    	// matching getSoundTypeName.
    	switch (requestCode) {
    		case 1: // Ringtone
		    	// An empty grantResults array, which the platform delivers when the request is
		    	// interrupted, is treated the same as a denial.
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    	} // else permission denied
		    	break;
    		case 2: // Notification sound
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	} // else permission denied
		    	break;
    		case 3: // Alarm sound
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    	} // else permission denied
		    	break;
		    default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    } // (requestCode)
    	// Set state to pending none
    	this.pendingRequestCode = -1;
    	this.pendingTrackIndex  = -1;
    } // end onRequestPermissionsResult()
    
    /**
     * Called when the activity is restarted
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Only expandable lists are refreshed here. An EXPANDED status rebuilds the list from
    	// resources, SAVED reloads the file with a maximum age of 1000*60*60*24 = 86,400,000 ms,
    	// and any other status does nothing.
    	if (this.playlistExpandable) {
        	AdManager.refresh();
	    	PlaylistStatus status = Radio75575_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			this.expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED) {
            	this.loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
    		}
    	}
    }
    
    /**
     * Restore UI state here. This call is made after onStart()
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
       	super.onResume();
    } // end onResume()
    
    /**
     * Called before onStop() to retain instance variables
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    { 
        this.retainingInstance = true; 
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state here
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
    	// Call the base class implementation
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState. 
        // This bundle will be passed to onCreate() if the process is
        // killed and restarted.
        if (this.pendingTrackItem != null) {
        	// The pending item is saved only when set; onCreate then reads null and treats it as
        	// no fetch in progress.
        	savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
        	View view = this.trackInfoView.findViewById(R.id.scrollview);
        	if (view != null) {
        		this.trackInfoScrollY  = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        	}
        }
        // Save metadata
        savedInstanceState.putString("TrackInfoTitle",       this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",       this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",      this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",        this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",   this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        // Save the playlist loading/downloading state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",            this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",         this.playlistExpandable);
        
        // Save the status text
        savedInstanceState.putString("StatusText", this.statusText);
    }
    
    /**
     * Called when the activity is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type is read from preferences again on every start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        
        // Init the player service
        if (!this.serviceBound && !this.serviceBinding) {
        	this.serviceBinding = true;
            Intent intent = new Intent("com.zaldedex.Classic.Country.Music.audio.action.START",
            		null, this, AudioService.class);
            intent.putExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Init the cache service
        if (!this.cacheBound) {
            // The flag takes bindService's return value, so it becomes true as soon as binding is
            // requested, before onServiceConnected. audioCacheService can therefore still be null
            // while cacheBound is true.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
            		Context.BIND_AUTO_CREATE);
        }

        // Init the receivers
    	if (this.audioReceiver == null) {
	        // Subscribe to state changes and other actions from the audio player service
	    	IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioReceiver = new AudioServiceReceiver();
	        if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
	        }
    	}
    	
    	// Init the ringtone receiver
    	if (this.ringtoneReceiver == null) {
	        // Subscribe to broadcasts from the ringtone service
	    	IntentFilter filter = new IntentFilter("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.ringtoneReceiver = new SetRingtoneReceiver();
	        if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
	        }
    	}
    	
    	// Init the playlist loader receiver
    	if (this.playlistReceiver == null) {
	        // Subscribe to broadcasts from the playlist manager service
	    	IntentFilter filter = new IntentFilter(
	    		"com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistReceiver = new PlaylistManagerReceiver();
	        if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
	        }
    	}

        // Update the UI
        this.updatePlaybackUi();
    } // end onStart()

    /**
     * Called when the activity stops
     */
    @Override
    protected void onStop()
    {
     	super.onStop();
     	
        // Save the playlist if it is expandable and is not being saved or expanded
	    if (this.playlistExpandable && !Radio75575_PlaylistManager.isSavingOrExpanding(this)) {
	    	this.savePlaylist();
	    }
     	
    	// Stop syncing the cache
    	if (this.cacheSyncTask != null) {
 			this.cacheSyncTask.cancel(true);
 			this.cacheSyncTask = null;
    	}
    	
    	// Unbind from the audio player service
    	if (this.serviceBound) {
	    	// Both flags are cleared together, so the next onStart binds afresh.
	    	this.unbindService(this.playerConnection);
	    	this.serviceBound   = false;
	    	this.serviceBinding = false;
    	}
    	// Unbind from the cache service
    	if (this.cacheBound) {
	    	this.unbindService(this.cacheConnection);
	    	this.cacheBound        = false;
	    	this.audioCacheService = null;
    	}
    	
    	// Unregister the audio receiver so we won't get audio service notifications until restarting
    	if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
    	}
    	
    	// Unregister the ringtone receiver
    	if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
    	}
    	
    	// Unregister the playlist manager receiver
    	if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
    	}
       	
    	// Release the view references
    	this.trackTitleView = null; 
    	this.seekBar        = null;
    	
		// Cancel the refresh progress indicator
		this.clearRefreshFlag();
    } // end onStop()

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    	// -1 means no swatch color; the text colors are still applied.
    	if (color != -1) {
        	// Update the player controls with the toolbar color
        	this.toolbarColor = color;
        	LinearLayout view = (LinearLayout)this.findViewById(R.id.music_controls);
        	if (view != null) {
        		view.setBackgroundColor(this.toolbarColor);
        	}
    	}
    	// App theme colors
    	this.applyToolbarColors(textColor);
    }

    /**
     * Used when the user leaves the app by pressing Home
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
    	// The activity uses the audio_main layout as its content.
    	this.setContentView(R.layout.audio_main);
    }

    /*****************************
     * Inner classes
     *****************************/

    /**
     * The receiver for setting ringtone events
     */
    public class SetRingtoneReceiver
    	extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } // end case RINGTONE_SET
            else if ("com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals(action)) {
            } // end case ERROR
        } // end onReceive()
        
    } // end SetRingtoneReceiver class

    public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            
            // wasPlaying is computed before this.playlist is replaced: it is true when the service
            // has no playlist or holds one matching the old list. setLastPlayedPlaylist also runs
            // before the assignment, so inside it this.playlist is still the previous list.
            if ("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Playlist file successfully read
            	boolean wasPlaying = (Radio75575.this.audioService != null && 
            		(Radio75575.this.audioService.getPlaylist() == null || 
            		 Radio75575.this.audioService.getPlaylist().isSameAs(Radio75575.this.playlist)));
            	Playlist.RepeatMode  repeatMode  = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = Radio75575.this.getPlaylistMode();
            	Playlist loadedPlaylist = Radio75575_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                	loadedPlaylist.repeatMode  = repeatMode;
                	loadedPlaylist.shuffleMode = shuffleMode;
                    Radio75575.this.setLastPlayedPlaylist(loadedPlaylist);
                	// Set the loaded playlist
                	Radio75575.this.playlist = loadedPlaylist;
                	// Update the list
                	Radio75575.this.updatePlaylistView();
                	// Save the playlist
                	Radio75575.this.savePlaylist();
                	// Update the audio service playlist
                	if (wasPlaying) {
                		Radio75575.this.audioService.setPlaylist(Radio75575.this.playlist);
                		Radio75575.this.audioService.playerType = 3;
                	}
                	// Update the player controls
    				Radio75575.this.updatePlaybackUi();
    				// As in onServiceConnected, a paused player on this list makes the time blink.
    				if (Radio75575.this.audioService != null && Radio75575.this.isPlayingPlaylist() &&
    					Radio75575.this.audioService.getState() == AudioService.PlaybackState.Paused) {
    	                if (Radio75575.this.blinker != null) {
    	                    Radio75575.this.blinker.start();
    	                }
    				}
                }
            }
            
            else if ("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Expand the playlist from the resources
        		Radio75575.this.expandPlaylist();
            }
            
            else if ("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Playlist resource file successfully expanded
            	boolean wasPlaying = (Radio75575.this.audioService != null && 
            		(Radio75575.this.audioService.getPlaylist() == null || 
            		 Radio75575.this.audioService.getPlaylist().isSameAs(Radio75575.this.playlist)));
            	Playlist.RepeatMode  repeatMode  = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = Radio75575.this.getPlaylistMode();
            	Playlist loadedPlaylist = Radio75575_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                	// Set the loaded playlist
                	Radio75575.this.playlist = loadedPlaylist;
                	Radio75575.this.playlist.repeatMode  = repeatMode;
                	Radio75575.this.playlist.shuffleMode = shuffleMode;
                    Radio75575.this.setLastPlayedPlaylist(Radio75575.this.playlist);
                	// Update the list
                	Radio75575.this.updatePlaylistView();
                	// Update the audio service playlist
                	if (wasPlaying) {
                		Radio75575.this.audioService.setPlaylist(Radio75575.this.playlist);
                		Radio75575.this.audioService.playerType = 3;
                	}
                }
        		// Progress stops on every EXPANDED broadcast, even when no playlist was returned.
        		Radio75575.this.clearRefreshFlag();
            }
            
            else if ("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Playlist file successfully saved
            }
            
            else if ("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING needs the
                // indicator stopped, because only expanding starts it.
                String status = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    	case ERROR_SAVING:
                    	case ERROR_LOADING:
                    		break;
                    	case ERROR_EXPANDING:
                    		Radio75575.this.clearRefreshFlag();
                    		break;
                    	default:
                    		break;
                    }
                }
            }
        } // end onReceive()
	    
    } // end class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver
    	extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        } // end onReceive()
        
    } // end AudioCacheServiceReceiver class

    /**
     * The receiver for audio player service messages
     */
    public class AudioServiceReceiver
    	extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            
            // Check if the audio player is playing another playlist
            if (!Radio75575.this.isPlayingPlaylist()) {
            	return;
            }
            
            if ("com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals(action)) {
            	// State change
                final String state = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.STATE");
                intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing, Playing and
                // Stopped stop the blinker and force the time visible; Paused starts it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio75575.this.audioService != null) {
                        	Radio75575.this.setTrackTitle(Radio75575.this.audioService.getNowPlayingText());
                        }
                        Radio75575.this.updatePlayPauseButtons(true);
                        if (Radio75575.this.blinker != null && Radio75575.this.timeCurrentView != null) {
                            Radio75575.this.blinker.stop();
                            Radio75575.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio75575.this.seekBar != null) {
                            Radio75575.this.seekBar.setProgress(0);
                        }
                        Radio75575.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio75575.this.seekBar == null) {
                            // onStop nulled the seek bar, so it is looked up again before the
                            // progress is reset.
                            Radio75575.this.seekBar = (SeekBar)Radio75575.this.findViewById(R.id.seekbar);
                        }
                        if (Radio75575.this.seekBar != null) {
                            Radio75575.this.seekBar.setProgress(0);
                        }
                        Radio75575.this.setTimeText("0:00");
                        Radio75575.this.updatePlayPauseButtons(false);
                        if (Radio75575.this.blinker != null && Radio75575.this.timeCurrentView != null) {
                            Radio75575.this.blinker.stop();
                            Radio75575.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the header is cleared, unless it already shows the no_track
                        // placeholder.
                        if (Radio75575.this.statusText != null && 
                        	!Radio75575.this.statusText.equals(Radio75575.this.getString(R.string.no_track))) {
                        	Radio75575.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio75575.this.updatePlaybackUi();
                        Radio75575.this.updatePlayPauseButtons(true);
                        if (Radio75575.this.blinker != null && Radio75575.this.timeCurrentView != null) {
                        	Radio75575.this.blinker.stop();
                        	Radio75575.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio75575.this.updatePlayPauseButtons(false);
                        if (Radio75575.this.blinker != null) {
                        	Radio75575.this.blinker.start();
                        }
                        break;
                    default:
                    	break;
                } // end switch (state)
                // Refresh the list
                RecyclerView.Adapter adapter = Radio75575.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // end case STATE_CHANGED
            
            else if ("com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position change
            	if (Radio75575.this.seekBar != null) {
            		// Position updates go to the seek bar when it exists and to the time text in
            		// either case.
            		final int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
            		Radio75575.this.seekBar.setProgress(position);
            		Radio75575.this.setTimeText(TimeFormatter.format(position));
            	}
            	else {
            		final int position = intent.getIntExtra("com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0);
            		Radio75575.this.setTimeText(TimeFormatter.format(position));
            	}
            } // end case POSITION_CHANGED
            
            else if ("com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Now playing text change
            	String text = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes the no_track placeholder. Real text arriving while the player
            	// is stopped and a title is still showing is replaced by "", matching the header
            	// clearing done on Stopped.
            	if (text == null || text.length() == 0) {
            		text = Radio75575.this.getString(R.string.no_track);
            	}
            	else if (Radio75575.this.audioService != null && 
            			 Radio75575.this.audioService.getState() == AudioService.PlaybackState.Stopped && 
            			 Radio75575.this.statusText != null && 
                		!Radio75575.this.statusText.equals(Radio75575.this.getString(R.string.no_track))) {
            		text = "";
            	}
            	Radio75575.this.setTrackTitle(text);
            } // end case NOW_PLAYING_TEXT_CHANGED
            
            else if ("com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals(action)) {
            	// Track change
            } // end case TRACK_CHANGED
            
            else if ("com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals(action)) {
            	// Player errors are shown in the title area, not in a toast.
            	final String message = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE");
                if (message != null) {
                	Radio75575.this.setTrackTitle(message);
                }
            }
        } // end onReceive()
        
    } // end AudioServiceReceiver class

    /**
     * Syncs the cache states of the playlist items with the cache service
     * and the audio player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(); the task reads the playlist and both services through it.
         */
        Radio75575 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The fields are read once at the start, so a change in the activity during the run
            // does not affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A flagged entry whose file is gone is unflagged. A downloaded
                                // entry is flagged if its file exists, or else reset to NONE.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from cacheItem, fetched before any setItemStatus
                                // call above, so it is the status from the start of this pass. For
                                // example, a DOWNLOADED entry whose file is gone is set to NONE,
                                // but state here still reads DOWNLOADED.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when the network allows
                                // downloading. Playing or streaming marks left on rows that are
                                // not the player's current track are turned into STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused. When it is neither, the
                            // row is left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags are reconciled with the files on
                    // disk.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // end class CacheSyncTask

	/**
	 * Handles requests for permission to write to storage and sets the sound
	 * when permission is already granted.
	 * @param requestCode An integer that is associated with this request through the
	 * onRequestPermissionsResult() callback method.
	 * @param soundSelection The index of the track to set as the sound
	 */
	private void requestStorageAndSetSound(final int requestCode, final int soundSelection)
	{
		// Set the request and selection to send with the async callback
		this.pendingRequestCode = requestCode;
		// The pending pair is recorded before any branch, so the permission result callbacks can
		// find which track and sound type to set.
		this.pendingTrackIndex  = soundSelection;
		
		// Verify that we have permission to write to storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We do not have permission. Check if we should explain the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We should explain the request
				this.showPermissionDialog(
					this.getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
		                // Both dialog buttons use this listener. OK requests the permission with
		                // the saved code, and Cancel, like dismissing the dialog, drops the
		                // pending request.
		                @Override
						public void onClick(final DialogInterface dialog, final int which)
						{
		                    switch (which) {
		                        case DialogInterface.BUTTON_POSITIVE:
		                            ActivityCompat.requestPermissions(Radio75575.this, 
		                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		                                Radio75575.this.pendingRequestCode);
		                            break;
		                        default:
		                            // Set state to pending none
		                            Radio75575.this.pendingRequestCode = -1;
		                            Radio75575.this.pendingTrackIndex  = -1;
		                            break;
		                    }            	
						}            	
					},
					new DialogInterface.OnCancelListener()
					{
		                @Override
						public void onCancel(final DialogInterface dialog)
						{
		                    // Set state to pending none
		                    Radio75575.this.pendingRequestCode = -1;
		                    Radio75575.this.pendingTrackIndex  = -1;
						}            	
					}
				);
				return;
			}
			// No explanation needed; request the permission.
			ActivityCompat.requestPermissions(this, 
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
				requestCode);
			return;
		}
		// We have permission
		switch (requestCode) {
			case 1: // Set ringtone
				this.setAsSound(soundSelection, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set notification
				this.setAsSound(soundSelection, RingtoneManager.TYPE_NOTIFICATION);  
				break;
			case 3: // Set alarm
				this.setAsSound(soundSelection, RingtoneManager.TYPE_ALARM);
				break;
            default:
                break;
		}
    	// Reset the state
    	this.pendingRequestCode = -1;
    	this.pendingTrackIndex  = -1;
	} // end requestStorageAndSetSound()

	/**
	 * Asks the user to allow writing the system settings.
	 */
	private void requestWriteSettingsAndSetSound(final int requestCode, final int soundSelection)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex  = soundSelection;
		this.showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
                @Override
				public void onClick(final DialogInterface dialog, final int which)
				{
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package's settings-write
                            // permission; the result returns to onActivityResult with code 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zaldedex.Classic.Country.Music"));
                            Radio75575.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            // Set state to pending none
                            Radio75575.this.pendingRequestCode = -1;
                            Radio75575.this.pendingTrackIndex  = -1;
                            break;
                    }
				}
			},
			new DialogInterface.OnCancelListener()
			{
                @Override
				public void onCancel(final DialogInterface dialog)
				{
                    // Set state to pending none
                    Radio75575.this.pendingRequestCode = -1;
                    Radio75575.this.pendingTrackIndex  = -1;
				}
			}
		);
	} // end requestWriteSettingsAndSetSound()

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON file if it is not older than maxAge. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		// Load a previously-saved playlist
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.LOAD", null, 
			this, Radio75575_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75575_playlist.json");
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.SAVE", null,
			this, Radio75575_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75575_playlist.json");
		// The playlist is handed over through the manager's static last-playlist slot before the
		// SAVE action starts.
		Radio75575_PlaylistManager.setLastPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Appends whatever of artist, album and year exists in parentheses, then the URI if it is
	 * shareable. For example, title "Song", artist "Ann", year "1999" and no album give "Song
	 * (Ann, 1999)". Without a title only the URI is used, and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(final AudioItem item)
	{
	    String shareText = "";
	    if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	            String artist = item.artist;
	            String album  = item.album;
	            String year   = item.year;
	            boolean hasArtist = (artist != null && artist.length() > 0);
	            boolean hasAlbum  = (album  != null && album.length()  > 0);
	            boolean hasYear   = (year   != null && year.length()   > 0);
	            if (hasArtist || hasAlbum || hasYear) {
	                title += " (";
	                
	                if (hasArtist) {
	                    title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
	                }
	                else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
	                title += ")";
	            }
	            if (item.hasShareableUri()) {
	                if (title.length() > 0) {
	                    title += ' ';
	                }
	                title += item.uri;
	            }
	            shareText = title;
	        }
	        else {
                String url  = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
	        }
	    }
		return this.getString(R.string.listening_to, shareText);
	}
	
	private void updatePlaylistView()
	{
		// Check that the recycler view is set up
		if (this.recyclerView == null) {
			return;
		}
		
		// The adapter is created once, then reused and given the new playlist on later calls.
		if (this.recyclerView.getAdapter() == null) {
        	PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, 
        		this.playlist, R.layout.audio_list_row_radio75575);
            this.recyclerView.setAdapter(adapter);
		}
		else {
        	PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restore the scroll position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	// Restores the first fully visible row that savePlaylistState wrote under "listIndex",
        	// defaulting to row 0.
        	int firstVisibleIndex = prefs.getInt("listIndex", 0);
        	if (this.layoutManager != null) {
    			this.layoutManager.scrollToPosition(firstVisibleIndex);
        	}
        }
        // Auto-play starts only when the service is stopped, or paused on another list, so it
        // never interrupts this list's playback. It is consumed in either case.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || 
            		(this.audioService.isPaused() && !playing)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayFirst) { 
	            // If playback is starting, start the first song
            	boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());
	            if (this.audioService.isStopped() || 
            		(this.audioService.isPaused() && !playing)) {
	                this.playTrack(0);
	            }
    		}
	        this.autoPlayFirst = false;
        }
	}
	 
	/**
	 * Saves the list position and player state in preferences.
	 */
	private void savePlaylistState()
	{
		// Save the current list position
		if (this.layoutManager != null) {
			// NO_POSITION (no row fully visible) is stored as 0.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
	        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	            	// Track in list
                    editor.putInt("listIndex", position);
                    // Player state
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                    	editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
	                // commit() writes synchronously, so the values are on disk before the activity
	                // can be stopped.
	                editor.commit();
	            }
	        }
		}
	}
	
	/**
	 * Returns true if the current playlist is being used by the audio player
	 */
	private boolean isPlayingPlaylist()
	{
		// True only when both exist and the service's playlist is the same list as this
		// activity's.
		return (this.audioService != null && this.playlist != null && 
				this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * Gives the audio service the playlist, keeping the current track
	 * when the service already plays the same playlist.
	 */
	private void setLastPlayedPlaylist(final Playlist playlist)
	{
		// If the service holds an unrelated playlist, one that matches neither the activity's list
		// nor the new one, the method returns without handing anything over.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object)this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The current track carries over to the new list. If the service's index does
					// not point at its current item, the item is looked up by identity and then by
					// URI. For example, index -1 with the current URI at position 3 of the new
					// list sets index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list also takes the player's state before it replaces the service's
				// playlist.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(final String path)
	{
		// False when the cache service is unbound or the name is empty; otherwise the file at the
		// service's resolved path must exist.
		AudioCacheService service = this.audioCacheService;
		return service != null && path != null && path.length() > 0
			&& new File(service.getItemPath(path)).exists();
	}

	private boolean canWriteSettings()
	{
		// From Android 6.0 (API 23) on, writing system settings needs a separate user grant;
		// earlier versions allow it outright.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	 
	private String getSoundTypeName(final int soundType)
    {
		// Only the ringtone, notification and alarm types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
			    return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
    }
	
	private static String getEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
    }
	
	/**
	 * Expands the JSON file resource with the list of files.
	 */
	private void expandPlaylist()
	{
    	Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75575.PlaylistManager.action.EXPAND", 
    		null, this.getApplicationContext(), Radio75575_PlaylistManager.class);
    	// The expander uses the same path and owner class as the resource build in onCreate. It is
    	// stored as the manager's last playlist before the service starts. The service then gets
    	// the resource array ids and is asked to save after expanding, and progress starts until
    	// PLAYLIST_EXPANDED or an error arrives.
    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    	playlistExpander.path = "Radio75575/radio_playlist_401260_432666_75575";
    	playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	playlistExpander.shuffleMode = this.getPlaylistMode();
    	playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    	playlistExpander.ownerClassName = this.getClass().getName();
    	Radio75575_PlaylistManager.setLastPlaylist(playlistExpander.build());
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75575_track_files);
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75575_track_titles);
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75575_track_descriptions);
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75575_track_types);
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75575_playlist.json");
    	intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	this.startService(intent);
    	this.updateRefreshFlag();
	}
	
	private SharedPreferences getPrefs()
	{
		// Remember the last mode and track
		String prefsKey = "com.zaldedex.Classic.Country.Music.AudioActivity";
		// A single named preferences file holds the shuffle and repeat modes.
		return this.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
	}
	
	/**
	 * The shuffle mode that setShuffleMode keeps under PLAYLIST_MODE, SEQUENTIAL until one is set.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// setShuffleMode stores the mode by its enum name; SEQUENTIAL is used until one has been
		// stored.
		Playlist.ShuffleMode currentMode = Playlist.ShuffleMode.valueOf(this.getPrefs().getString("PLAYLIST_MODE",
			Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (currentMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			else {
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}
	
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg)
	{
        // Set the shuffle mode for this and future playlists
    	if (this.playlist != null) {
    		// The activity's list and the service's list can be different objects, so both get the
    		// new mode before it is stored for future playlists.
    		this.playlist.shuffleMode = shuffleMode;
    	}
    	Playlist playlist = null;
    	if (this.audioService != null) {
    		playlist = this.audioService.getPlaylist();
    	}
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    	}
    	// Store preference in app settings
		SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", shuffleMode.name());
    			editor.commit();
    		}
    	}
    	if (msg != null && msg.length() > 0) {
        	this.showToast(msg);
    	}
	}
	
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg)
	{
        // Set the repeat mode for this and future playlists
    	if (this.audioService != null) {
    		// The repeat mode reaches the service through its setter and the activity's list
    		// directly, then is stored under REPEAT_MODE.
    		this.audioService.setRepeatMode(repeatMode);
    	}
   		if (this.playlist != null) {
    		this.playlist.repeatMode = repeatMode;
    	}
    	// Store preference in app settings
		SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
    	if (msg != null && msg.length() > 0) {
        	this.showToast(msg);
    	}
	}
	
	private void showToast(final String msg)
	{
    	// Empty or null messages are ignored; otherwise the single toast is updated and shown
    	// again.
    	if (msg != null && msg.length() > 0) {
        	if (this.toast == null) {
        		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
    		if (this.toast != null) {
    			this.toast.setText(msg);
    			this.toast.show();
    		}
    	}
	}
	
    private void applyToolbarColors(final int textColor)
    {
    	int color = textColor;
    	// -1 means the text color comes from the toolbar theme; if that theme cannot be resolved,
    	// themeColor keeps its previous value. The accent color is then tinted from it, and the
    	// play, pause and stop icons, title and time text are recolored.
    	if (color == -1) {
    		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (themeResId != 0) {
    			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
	            this.themeColor = color;
    		}
    	}
    	else {
            this.themeColor = color;
    	}
        this.accentColor = this.themeColor;
        
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
        }

        // Player controls
        ImageView playButtonTheme = (ImageView)findViewById(R.id.play);
        if (playButtonTheme != null) {
            playButtonTheme.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        playButtonTheme = (ImageView)findViewById(R.id.pause);
        if (playButtonTheme != null) {
            playButtonTheme.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTheme = (TextView)findViewById(R.id.track_title);
        if (textTheme != null) {
            textTheme.setTextColor(this.themeColor);
        }
        textTheme = (TextView)findViewById(R.id.time_current);
        if (textTheme != null) {
            textTheme.setTextColor(this.themeColor);
        }
        
        ImageView stopButtonTheme = (ImageView)findViewById(R.id.stop);
        if (stopButtonTheme != null) {
        	stopButtonTheme.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        
    } // end applyToolbarColors()
	
	private void setAsSound(final int soundSelection, final int soundType)
	{
        // Check that the external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (this.playlist != null) {
            	final AudioItem item = (this.playlist.isValidIndex(soundSelection)?
            		this.playlist.getItem(soundSelection) : null);
    			if (item != null) {
    	           	// Check for a live stream
            		if (item.type.isLiveStream()) {
		                Toast.makeText(this, 
            				this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 
            				Toast.LENGTH_LONG
		                ).show();
            			return;
            		} // end if item is a live stream
            		// Check for a phone
            		if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
		                Toast.makeText(this, 
              				R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
        	            ).show();
            			return;
            		}
                    // Start the service in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
    			}
    	        else {
    	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	        }
    		}
    		else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
        else {
        	// No external storage
            Toast.makeText(this, 
            	this.getString(R.string.unable_to_set_no_external_storage, 
            		this.getSoundTypeName(soundType)), Toast.LENGTH_LONG
            ).show();
        }
	} // end setAsSound()

   	/**
   	 * Starts the refresh progress indicator.  If the refresh menu option
   	 * is not available, save the start progress state for later.
   	 */
    private void updateRefreshFlag()
    {
    	// If the refresh item exists, its action view is expanded now and nothing is deferred.
    	// Otherwise the start is remembered for onCreateOptionsMenu.
    	boolean startProgress = true;
    	if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
	    	startProgress = false;
    	}
    	this.startProgressWhenReady = startProgress;
    }
    
   	/**
   	 * Stops the refresh progress indicator and clears the start
   	 * progress state.
   	 */
    private void clearRefreshFlag()
    {
    	// Safe to call before the menu exists; it also cancels any deferred start.
    	if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
    	}
    	this.startProgressWhenReady = false;
    }
    
    /**
     * Syncs the player controls with the audio service
     */
    public void updatePlaybackUi()
    {
        // Only a service playing this list updates the controls. The title is refreshed only when
        // the title view reference was dropped, which playTrack and onStop do.
        if (this.audioService != null && this.isPlayingPlaylist()) {
        	if (this.audioService.hasTrack()) {
        		if (this.trackTitleView == null) {
    				this.setTrackTitle(this.audioService.getNowPlayingText());
        		}
    	        int position = this.audioService.getPosition();
    	        String timeText = "0:00";
    	        if (position != -1) {
    	    	    timeText = TimeFormatter.format(position);
    	        }
    			this.setTimeText(timeText);
    	        boolean isPlaying = this.audioService.isPlaying();
    	        if (isPlaying && this.timeCurrentView != null) {
    	    		// Any pending progress runnable is removed before a new one is posted, so only
    	    		// one one-second update chain runs at a time.
    	    		this.timeCurrentView.removeCallbacks(this.progressRunnable);
    	    		this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
    	        }	        		
        	}
        	else {
    			this.setTimeText("0:00");
        	}
        	this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    } // end updatePlaybackUi()
    
    private void setTrackTitle(final String trackTitle)
    {
		// statusText is stored even when the view is missing, so the title is saved in the bundle
		// and restored with the activity.
		this.statusText = trackTitle;
    	if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    	}
		if (this.trackTitleView != null) {
		    this.trackTitleView.setText(trackTitle);
		}
	}

    private void setTimeText(final String timeText)
    {
    	if (this.timeCurrentView == null) {
    		this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    	}
    	if (this.timeCurrentView != null) {
    		this.timeCurrentView.setText(timeText);
    	}
    }
    
	/**
	  * Update the display for the given playback state.
	  * @param isPlaying True if the track is playing (false if stopped or paused)
	  */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Play and pause are shown alternately. Pause appears only when the service is playing
		// this list, whatever isPlaying claims.
		boolean playing = (isPlaying && this.isPlayingPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	} // end updatePlayPauseButtons()
	
    private void playTrack(final int selectionIndex)
    {
    	if (this.playlist != null) {
    		// The playlist's index is set first, then the item is taken from the adapter. With no
    		// adapter or no service, nothing is sent.
    		this.playlist.setCurrentIndex(selectionIndex);
    	}
		// Play the track at the given index
		PlaylistAdapter adapter  = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem       audioItem = (adapter != null? (AudioItem)adapter.getItem(selectionIndex) : null);
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
	   		this.audioService.setAutoStart(false);
			Intent intent = new Intent(
				this.audioService.getPlayAction(), null, 
				this, this.audioService.getClass());
			intent.putExtra("com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", selectionIndex);
			this.startService(intent);
	        // The service will update the current index based on the track
	        this.trackTitleView = null;
	        // When not yet bound, the same intent binds the service, and onServiceConnected
	        // updates the controls later.
	        if (!this.serviceBound) {
	            this.serviceBinding = true;
	            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
	            return;
	        }
    		this.updatePlaybackUi();
		}
    } // end playTrack()
    
    private boolean isNewHtml(final String html)
    {
    	// A null URL is never treated as new, and a URL equal to lastBadHtml is skipped.
    	return (html != null && !html.equals(this.lastBadHtml));
    }
    
    private void showTrackInfo(final AudioItem item, final LoadResult info)
    {
		// The loader fields are cleared at once, while the dialog work is posted to the handler so
		// it runs on the main thread.
		this.trackInfoLoader  = null;
		this.pendingTrackItem = null;
    	if (this.handler != null) {
    	    this.handler.post(new Runnable()
    	    {
    	    	@Override
        		public void run()
        		{
                    // The progress dialog is removed before the info dialog is filled and shown.
                    Radio75575.this.removeDialog(3);
    			    // LoadResult.empty() is compared by identity and means "no info". The dialog
    			    // then shows only the item title.
    			    if (info == null || info == LoadResult.empty()) {
		    		    // no track info available
                    	Radio75575.this.trackInfoTitle       = item.title;
                    	Radio75575.this.trackInfoShoutcast   = "";
                	}
		    	    else {
	                    // With stream info, the title gets the stream title after two line breaks.
	                    // The SHOUTcast section lists online or offline (any non-zero status
	                    // counts as online), then current and unique listeners, peak, maximum and
	                    // bitrate, one per line.
	                    String lineBreak = System.getProperty("line.separator");
    	            	String trackInfoTitle = (info.getStreamTitle().length() > 0?
    	                    item.title + lineBreak + lineBreak + info.getStreamTitle() : item.title);
       		    		String shoutcastInfo = 
   		    				Radio75575.this.getString(info.status != 0? 
	                			R.string.metadata_status_online : R.string.metadata_status_offline)
	                		+ lineBreak + Radio75575.this.getString(R.string.metadata_current_listeners,
	                			info.currentListeners, info.uniqueListeners) 
	                		+ lineBreak + Radio75575.this.getString(R.string.metadata_peak_listeners, info.peakListeners) 
	                		+ lineBreak + Radio75575.this.getString(R.string.metadata_max_listeners, info.maxListeners)
	                		+ lineBreak + Radio75575.this.getString(R.string.metadata_bitrate, info.bitrate);
                    	Radio75575.this.trackInfoTitle       = trackInfoTitle;
                    	Radio75575.this.trackInfoShoutcast   = shoutcastInfo;
		    	    }
                	// Artist, album and year are always blank for this dialog, so onPrepareDialog
                	// hides those sections; the description comes from the item.
                	Radio75575.this.trackInfoArtist      = "";
                	Radio75575.this.trackInfoAlbum       = "";
                	Radio75575.this.trackInfoYear        = "";
                	Radio75575.this.trackInfoDescription = item.description;
                	Radio75575.this.trackInfoScrollY     = 0;
    				Radio75575.this.showingTrackInfo     = true;
    				Radio75575.this.showDialog(2);
    	        	Radio75575.this.isNewHtml(item.uri);
        		}
    	    });
    	}
    } // end showTrackInfo()

}
