/*
 * Runs a radio playlist screen: the playlist is shown in a RecyclerView, the playback buttons
 * forward play, pause and stop to a bound AudioService as start intents, and that service's local
 * broadcasts keep the title, time and buttons current. An expandable playlist comes back from
 * Radio75591_PlaylistManager through PlaylistManagerReceiver and the manager's static current
 * playlist; otherwise onCreate builds it from string-array resources. A second binding to
 * AudioCacheService serves the download and cache menu entries and starts CacheSyncTask. onStart
 * binds and registers receivers and onStop saves, unbinds and unregisters them; ringtone, share
 * and track info features hang off the menus.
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

public class Radio75591 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {
   /**
    * Context menu group ids. onCreateContextMenu passes one of these as the group of each entry
    * and the playlist index as the item id, so onContextItemSelected switches on the group and
    * reads the track index back from the item id.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   /**
    * The public group ids from here on are all handled by onContextItemSelected; of them, only
    * TRACK_INFO is added by this class's own onCreateContextMenu.
    */
   public static final int CONTEXT_MENU_TRACK_INFO = 6;
   public static final int CONTEXT_MENU_CACHE_DOWNLOAD_STREAM = 11;
   public static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
   public static final int CONTEXT_MENU_CACHE_CANCEL = 13;
   public static final int CONTEXT_MENU_PLAY = 14;
   public static final int CONTEXT_MENU_PLAY_STREAM = 15;
   public static final int CONTEXT_MENU_PAUSE = 16;
   public static final int CONTEXT_MENU_STOP = 17;
   public static final int CONTEXT_MENU_CACHE_UNPIN = 18;
   public static final int CONTEXT_MENU_CACHE_DELETE = 19;
   /**
    * Request codes for the WRITE_EXTERNAL_STORAGE permission, one per ringtone kind.
    * setRingtoneWithPermission and onRequestPermissionsResult both map them to a RingtoneManager
    * type, so the three values must stay distinct from each other.
    */
   private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
   private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult acts only on this value
    * and then resumes the pending ringtone request.
    */
   private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;
   /**
    * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: the finished
    * track info dialog and the indeterminate progress dialog shown while the info is fetched.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   private static boolean firstRun = true;
   private static ParentChecker parentChecker = new ParentChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
    * under "StatusText", and compared with the no_track string before a stopped player blanks the
    * title.
    */
   private String statusText;
   /**
    * Service instance taken from the binder in playerConnection. It stays null until the first
    * connection and is cleared in onDestroy, so nearly every use checks it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True from the moment bindService accepts the cache binding in onStart, set again on
    * connection, and cleared in onStop and on disconnection.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Reconciles cache entries after the cache service connects; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog renders them, and
    * onSaveInstanceState and onCreate carry them across recreation under the "TrackInfo..." keys.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog is up. A non-null value restored
    * in onCreate makes the screen count the dialog as showing.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Fetch in progress for the track info dialog; cancelled when the progress dialog is cancelled
    * or the activity is destroyed, and cleared by showTrackInfo once results arrive.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL that isNewBadHtml compares against; a live stream whose URL equals it skips the network
    * fetch in onPrepareDialog. Saved and restored under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Set in onCreate from Playlist.isExpandable. When true the playlist goes through the playlist
    * manager service, and onStop and onRestart save or reload it; when false it is built once from
    * resources.
    */
   private boolean playlistExpandable;
   /**
    * When set, refreshPlaylistView or the service connection plays track 0 once both the playlist
    * and the service are present; onCreate starts it out false.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose expanded action view serves as a progress indicator. Before the
    * options menu exists it is null, and showRefreshAction records progressActionPending instead
    * so onCreateOptionsMenu can expand the item later.
    */
   private MenuItem refreshMenuItem;
   private boolean progressActionPending;
   /**
    * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved in
    * instance state.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * The activity's playlist. When the service already holds the same playlist, the service
    * connection swaps in the service's instance so both sides share one object.
    */
   private Playlist playlist;
   private CacheListener progressCallback;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   int accentColor;
   /**
    * Ringtone request held across the permission dialog, the system permission prompt and the
    * write-settings screen; -1 in either field means nothing is pending.
    */
   private int pendingRequestCode;
   private int pendingItemIndex;
   private PlayerType playerType;
   /**
    * One reused Toast, so a new message replaces the text of the one on screen instead of queuing
    * another.
    */
   private Toast toast;
   /**
    * Toolbar text and accent colors as ARGB ints, defaulting to mostly opaque white until
    * applyToolbarColors reads the toolbar theme.
    */
   private int toolbarTextColor;
   private int toolbarAccentColor;
   /**
    * serviceBound is set once the player service connects; serviceBinding is set when bindService
    * is called. onStart checks both so it never binds twice while a connection is still on its
    * way.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * Gates for the context menu: ringtone, notification and alarm start false in the constructor
    * and share starts true. onCreateContextMenu adds only allowed entries and
    * onContextItemSelected ignores a disallowed selection.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareActionVisible;
   private boolean blinkVisible;
   /**
    * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
    * and onPrepareDialog use it to run dialog work there.
    */
   private final Handler mainHandler;
   private int lastRotation;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is cleared
    * once played so a later call does not start it again.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Blinks the current time while playback is paused; started and stopped by the state broadcasts
    * and the service connection.
    */
   private Blinker blinkTimer;
   /**
    * Updates the time text, and the seek bar when one is known, once per second while the service
    * is playing.
    */
   private Runnable progressTicker;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return this.getString( R.string.Radio75591_activity_title );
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
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return this.getResources().getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable( this, "material" );
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Inflates audio_main; onCreate then fills its music_controls stub and finds the RecyclerView
    * in it.
    */
   @Override
   protected void setContentView()
   {
      this.setContentView( R.layout.audio_main );
   }

   /**
    * Records the request code and item index first, so the permission callbacks can find the track
    * later. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK requests
    * the permission or requests it directly, and the answer arrives in onRequestPermissionsResult.
    * With the permission it maps the code to a ringtone type, starts setRingtoneOfType and clears
    * the pending pair; an unknown code does nothing but clear.
    */
   private void setRingtoneWithPermission( int requestCode, int itemIndex )
   {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;

      if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
           != PackageManager.PERMISSION_GRANTED ) {
         // We don't have permission yet
         // Should we show an explanation?
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
            // Show the explanation; the permission is requested again once the user accepts it.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  switch ( which ) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Reads the field rather than the parameter; setRingtoneWithPermission
                        // stored the same value just before the dialog appeared.
                        ActivityCompat.requestPermissions( Radio75591.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                           pendingRequestCode );
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel, or any other button, drops the request by resetting both fields
                        // to -1, the no-request value.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };
            // Both buttons share the click listener and the switch on which tells them apart; back
            // or a touch outside goes to the cancel listener.
            showPermissionDialog( this.getString( R.string.file_save_permission_request ), listener, cancelListener );
         }
         else {
            // The system answers with the same request code, which onRequestPermissionsResult uses
            // to pick the ringtone type.
            ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
         }
      }
      else {
         // We have permission to save ringtone
         // Do the actual save
         switch ( requestCode ) {
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
               this.setRingtoneOfType( itemIndex, RingtoneManager.TYPE_RINGTONE );
               break;
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
               this.setRingtoneOfType( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
               break;
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
               this.setRingtoneOfType( itemIndex, RingtoneManager.TYPE_ALARM );
               break;
         }

         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist if it is no older than
    * maxAgeMillis. The outcome returns as PLAYLIST_LOADED, which installs the playlist, or
    * PLAYLIST_NOT_LOADED, which expands it from resources instead. onCreate passes one day
    * (86,400,000 ms) or 0 when track info was up, and onRestart passes one day.
    */
   private void loadPlaylist( long maxAgeMillis )
   {
      Context context = this;
      Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.action.LOAD",
                                  null, context, Radio75591_PlaylistManager.class );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", "Radio75591_playlist.json" );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

      this.startService( intent );
   }

   /**
    * Called with the fetch result. The task and pending item are cleared first, so a later cancel
    * of the progress dialog finds nothing to cancel. The rest is posted to mainHandler so both
    * dialogs are handled on the handler's thread: the progress dialog is removed, the text fields
    * are filled and the info dialog is shown.
    */
   private void showTrackInfo( final AudioItem item, final LoadResult loadResult )
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if ( this.mainHandler == null ) {}
      else {
         this.mainHandler.post( new Runnable() {
            @Override
            public void run()
            {
               // removeDialog drops the managed progress dialog entirely, so the next request
               // builds a fresh one through onCreateDialog.
               Radio75591.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );

               String trackTitleShoutcast = "";

               // A null or empty result means no stream metadata: the title is just the item title
               // and the status text stays empty, which onPrepareDialog hides.
               if ( loadResult == null || loadResult == LoadResult.empty() ) {
                  Radio75591.this.trackInfoTitle = item.title;

                  // Leave trackTitleShoutcast blank
               }
               else {
                  String lineSep = System.getProperty( "line.separator" );

                  if ( loadResult.getStreamTitle().length() > 0 ) {
                     Radio75591.this.trackInfoTitle = item.title + lineSep + lineSep + loadResult.getStreamTitle();
                  }
                  else {
                     Radio75591.this.trackInfoTitle = item.title;
                  }

                  // Five lines: online when status is nonzero and offline for 0, then current and
                  // unique listeners, peak, maximum and bitrate, each from a format string.
                  trackTitleShoutcast = Radio75591.this.getString( loadResult.status != 0
                                                               ? R.string.metadata_status_online
                                                               : R.string.metadata_status_offline )
                                                           + lineSep + Radio75591.this.getString(
                                                              R.string.metadata_current_listeners, loadResult.currentListeners,
                                                              loadResult.uniqueListeners ) + lineSep + Radio75591.this.getString(
                                                              R.string.metadata_peak_listeners, loadResult.peakListeners ) + lineSep
                        + Radio75591.this.getString( R.string.metadata_max_listeners, loadResult.maxListeners ) + lineSep
                        + Radio75591.this.getString( R.string.metadata_bitrate, loadResult.bitrate );
               }

               Radio75591.this.trackInfoShoutcast = trackTitleShoutcast;

               // Artist, album and year are blanked so onPrepareDialog hides those sections; only
               // the description comes from the item.
               Radio75591.this.trackInfoArtist = "";
               Radio75591.this.trackInfoAlbum = "";
               Radio75591.this.trackInfoYear = "";
               Radio75591.this.trackInfoDescription = item.description;

               Radio75591.this.trackInfoScrollY = 0;

               // Must be set before showDialog, because onPrepareDialog fills the fields only
               // while showingTrackInfo is true.
               Radio75591.this.showingTrackInfo = true;
               Radio75591.this.showDialog( DIALOG_TRACK_INFO );

               Radio75591.this.isNewBadHtml( item.uri );
            }
         } );
      }
   }

   /**
    * Static wrapper over the private showTrackInfo, so code holding only a Radio75591 reference
    * can deliver a result.
    */
   static void showTrackInfo( Radio75591 radio, AudioItem item, LoadResult loadResult )
   {
      radio.showTrackInfo( item, loadResult );
   }

   /**
    * Each of these helpers resets one field and returns the value it stored (0 or null), so a
    * caller can use the call as an expression.
    */
   static int resetTrackInfoScroll( Radio75591 radio )
   {
      radio.trackInfoScrollY = 0;
      return 0;
   }

   static AudioItem clearPendingTrackInfoItem( Radio75591 radio )
   {
      radio.pendingTrackInfoItem = null;
      return null;
   }

   static TrackInfoTask clearTrackInfoTask( Radio75591 radio )
   {
      radio.trackInfoTask = null;
      return null;
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, which may be the same
    * object, and stores its name under PLAYLIST_MODE so getPlaylistMode returns it for later
    * builds and loads. The options menu passes a null message, so those changes show no toast.
    */
   private void setShuffleMode( Playlist.ShuffleMode newMode, String message )
   {
      if ( this.playlist != null ) {
         this.playlist.shuffleMode = newMode;
      }

      Playlist servicePlaylist = null;

      if ( this.audioService != null ) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if ( servicePlaylist != null ) {
         servicePlaylist.shuffleMode = newMode;
      }

      SharedPreferences prefs = this.getPrefs();

      if ( prefs == null ) {}
      else {
         SharedPreferences.Editor ed = prefs.edit();
         if ( ed == null ) {}
         else {
            ed.putString( Radio75591.PREFS_PLAYLIST_MODE,
                          newMode.name() );
            // commit writes synchronously, so getPlaylistMode sees the new mode on the very next
            // call.
            ed.commit();
         }
      }

      if ( message == null || message.length() <= 0 ) {}
      else {
         this.showToast( message );
      }
   }

   /**
    * The service takes the repeat mode through its own setter and the local playlist gets the
    * field directly; the name is stored under REPEAT_MODE in the same preferences file as the
    * shuffle mode.
    */
   private void setRepeatMode( Playlist.RepeatMode newMode, String message )
   {
      if ( this.audioService != null ) {
         this.audioService.setRepeatMode( newMode );
      }

      if ( this.playlist != null ) {
         this.playlist.repeatMode = newMode;
      }

      SharedPreferences prefs = this.getPrefs();

      if ( prefs == null ) {}
      else {
         SharedPreferences.Editor ed = prefs.edit();
         if ( ed == null ) {}
         else {
            ed.putString( Radio75591.PREFS_REPEAT_MODE,
                          newMode.name() );
            ed.commit();
         }
      }

      if ( message == null || message.length() <= 0 ) {}
      else {
         this.showToast( message );
      }
   }

   /**
    * The same click listener serves OK and Cancel, leaving each caller's switch on which to
    * decide; back or an outside touch goes to the cancel listener.
    */
   private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener )
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
      builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
   }

   /**
    * Shows pause and hides play only when the service is playing and its playlist is this one, so
    * another screen's playback leaves this screen showing play. Both buttons are looked up lazily
    * and cached.
    */
   private void updatePlayPauseButtons( boolean isPlaying )
   {
      boolean thisPlaylistPlaying = isPlaying && this.isPlayingThisPlaylist();

      if ( this.playButton == null ) {
         this.playButton = (ImageButton) this.findViewById( R.id.play );
      }
      if ( this.playButton == null ) {}
      else {
         if ( thisPlaylistPlaying ) {
            this.playButton.setVisibility( View.GONE );
         }
         else {
            this.playButton.setVisibility( View.VISIBLE );
         }
      }

      if ( this.pauseButton == null ) {
         this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
      }
      if ( this.pauseButton == null ) {}
      else {
         if ( thisPlaylistPlaying ) {
            this.pauseButton.setVisibility( View.VISIBLE );
         }
         else {
            this.pauseButton.setVisibility( View.GONE );
         }
      }
   }

   /**
    * Builds the share text. A title is followed by whatever album, artist and year exist, comma
    * separated in parentheses, and then a shareable URI after a space; without a title the URI
    * alone is used. The result is wrapped in the listening_to format. Example: title "Song", no
    * album, artist "A", year "1999" gives "Song (A, 1999)".
    */
   private String buildNowPlayingText( AudioItem item )
   {
      String text = "";

      if ( item == null ) {}
      else {
         String intendedTitle = item.title;
         String intendedAlbum = item.album;
         String intendedArtist = item.artist;
         String intendedYear = item.year;

         if ( intendedTitle == null || intendedTitle.length() <= 0 ) {
            // With no title the bare URI is used, and it is not appended a second time below.
            if ( item.uri == null || item.uri.length() <= 0 ) {}
            else {
               text = item.uri;
            }
         }
         else {
            boolean hasAlbum = intendedAlbum != null && intendedAlbum.length() > 0;
            boolean hasArtist = intendedArtist != null && intendedArtist.length() > 0;
            boolean hasYear = intendedYear != null && intendedYear.length() > 0;

            if ( !hasAlbum && !hasArtist && !hasYear ) {
               text = intendedTitle;
            }
            else {
               text = intendedTitle + " (";

               if ( hasAlbum ) {
                  text += intendedAlbum;

                  if ( hasArtist ) {
                     text += ", " + intendedArtist;
                  }

                  if ( hasYear ) {
                     text += ", " + intendedYear;
                  }
               }
               else if ( hasArtist ) {
                  text += intendedArtist;

                  if ( hasYear ) {
                     text += ", " + intendedYear;
                  }
               }
               else if ( hasYear ) {
                  text += intendedYear;
               }

               text += ")";
            }

            if ( item.hasShareableUri() ) {
               if ( text.length() > 0 ) {
                  text += " ";
               }

               text += item.uri;
            }
         }
      }

      text = this.getString( R.string.listening_to, text );

      return text;
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
    */
   private boolean isNewBadHtml( String html )
   {
      if ( html == null || html.equals( this.lastBadHtml ) ) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Maps a cache file name to its path through the cache service and checks the file exists;
    * false whenever the cache service is unbound or the name is null or empty.
    */
   private boolean isCachedFilePresent( String path )
   {
      AudioCacheService cacheService = this.audioCacheService;
      return cacheService != null && path != null && path.length() > 0
             && new File( cacheService.getItemPath( path ) ).exists();
   }

   /**
    * Stores the pending request and explains why write-settings access is needed. OK opens the
    * system screen for this package; its result reaches onActivityResult under
    * REQ_WRITE_SETTINGS_PERMISSION, which restarts setRingtoneWithPermission when access was
    * given.
    */
   private void requestWriteSettingsPermission( int requestCode, final int itemIndex )
   {
      // We require this permission to set the ringtone value.
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which ) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  // The package URI must name this app's package so the settings screen opens on
                  // this app's own switch.
                  intent.setData( Uri.parse( "package:com.zaldedex.Classic.Country.Music" ) );
                  startActivityForResult( intent, REQ_WRITE_SETTINGS_PERMISSION );
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default: {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
               }
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel( DialogInterface dialog )
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      };

      this.showPermissionDialog( this.getString( R.string.write_settings_permission_request ), listener, cancelListener );
   }

   /**
    * Empty or null messages are ignored. The Toast is created once with empty text and then reused
    * with setText.
    */
   private void showToast( String message )
   {
      if ( message == null || message.length() <= 0 ) {}
      else {
         if ( this.toast == null ) {
            this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }
         if ( this.toast == null ) {}
         else {
            this.toast.setText( message );
            this.toast.show();
         }
      }
   }

   /**
    * A textColorPrimary of -1 means the text color is read from the toolbar theme; when no theme
    * is set, the previous color is kept. The accent is the theme's tint over that text color. Only
    * the text color is applied here: it tints the play, pause and stop icons and colors the title
    * and time text.
    */
   private void applyToolbarColors( int textColorPrimary )
   {
      if ( textColorPrimary == -1 ) {
         int toolbarThemeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

         if ( toolbarThemeResId != 0 ) {
            this.toolbarTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarThemeResId ) );
         }
      }
      else {
         this.toolbarTextColor = textColorPrimary;
      }

      this.toolbarAccentColor = this.toolbarTextColor;

      int toolbarThemeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );

      if ( toolbarThemeResId != 0 ) {
         this.toolbarAccentColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, toolbarThemeResId ),
                                                              this.toolbarTextColor );
      }

      ImageView playImage = (ImageView) this.findViewById( R.id.play );
      if ( playImage == null ) {}
      else {
         playImage.setColorFilter( this.toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }

      ImageView pauseImage = (ImageView) this.findViewById( R.id.pause );
      if ( pauseImage == null ) {}
      else {
         pauseImage.setColorFilter( this.toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }

      TextView titleText = (TextView) this.findViewById( R.id.track_title );
      if ( titleText == null ) {}
      else {
         titleText.setTextColor( this.toolbarTextColor );
      }

      TextView timeText = (TextView) this.findViewById( R.id.time_current );
      if ( timeText == null ) {}
      else {
         timeText.setTextColor( this.toolbarTextColor );
      }

      ImageView stopImage = (ImageView) this.findViewById( R.id.stop );
      if ( stopImage == null ) {}
      else {
         stopImage.setColorFilter( this.toolbarTextColor, PorterDuff.Mode.SRC_IN );
      }
   }

   /**
    * An rgb of -1 means no swatch arrived, so the control bar keeps its background; the text
    * colors are applied either way.
    */
   @Override
   protected void onToolbarSwatchReady( int rgb, int textColorPrimary )
   {
      if ( rgb == -1 ) {}
      else {
         this.toolbarColor = rgb;

         LinearLayout controlLayout = (LinearLayout) this.findViewById( R.id.music_controls );
         if ( controlLayout == null ) {}
         else {
            controlLayout.setBackgroundColor( this.toolbarColor );
         }
      }

      this.applyToolbarColors( textColorPrimary );
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream and, for the ringtone type only, the device has telephony. Each
    * failed check shows a long toast and returns. Otherwise SetRingtoneService receives the item,
    * the playlist folder and the type; its result broadcasts go to SetRingtoneReceiver.
    */
   private void setRingtoneOfType( int itemIndex, int ringtoneType )
   {
      // Make sure we have external storage
      String mountState = Environment.getExternalStorageState();
      if ( Environment.MEDIA_MOUNTED.equals( mountState ) ) {}
      else {
         String toastMessage = this.getString( R.string.unable_to_set_no_external_storage,
                                               this.getRingtoneTypeName( ringtoneType ) );

         Toast.makeText( this, toastMessage, Toast.LENGTH_LONG ).show();
         return;
      }

      if ( this.playlist == null ) {
         Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         return;
      }

      AudioItem item = null;

      if ( this.playlist.isValidIndex( itemIndex ) ) {
         item = this.playlist.getItem( itemIndex );
      }

      if ( item == null ) {
         Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
         return;
      }

      if ( item.type.isLiveStream() ) {
         String toastMessage = this.getString( R.string.unable_to_set_live_stream,
                                               this.getRingtoneTypeName( ringtoneType ) );

         Toast.makeText( this, toastMessage, Toast.LENGTH_LONG ).show();
         return;
      }

      // Only the ringtone type needs telephony; notification and alarm sounds are still allowed on
      // a device without it.
      if ( this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {}
      else {
         Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
         return;
      }

      Intent intent = new Intent( this, SetRingtoneService.class );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_ITEM", item );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
      this.startService( intent );
   }

   /**
    * Maps the three RingtoneManager types to display names for the error toasts; any other type
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName( int ringtoneType )
   {
      int res = -1;

      switch ( ringtoneType ) {
         case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
         default:
            String message = "Invalid type: " + ringtoneType;
            throw new IllegalArgumentException( message );
      }

      return this.getString( res );
   }

   /**
    * Looks the view up lazily and caches it; nothing happens when the layout has no time view.
    */
   private void setCurrentTimeText( String text )
   {
      if ( this.timeCurrentView == null ) {
         this.timeCurrentView = (TextView) this.findViewById( R.id.time_current );
      }
      if ( this.timeCurrentView == null ) {}
      else {
         this.timeCurrentView.setText( text );
      }
   }

   /**
    * Moves the local playlist cursor, reads the item through the list adapter, and only when both
    * item and service exist hands this playlist to the service and sends a play intent with the
    * index. If no item exists or the service is null, nothing plays. The intent is reused to bind
    * when no binding is live; otherwise updatePlaybackUi refreshes at once.
    */
   private void playTrack( int itemIndex )
   {
      if ( this.playlist != null ) {
         this.playlist.setCurrentIndex( itemIndex );
      }

      // Relies on the adapter set by refreshPlaylistView; before that no item is found and nothing
      // plays.
      PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

      AudioItem item = null;

      if ( listAdapter == null ) {}
      else {
         item = (AudioItem) listAdapter.getItem( itemIndex );
      }

      if ( item == null ) {}
      else {
         if ( this.audioService == null ) {}
         else {
            this.audioService.setPlaylist( this.playlist );
            this.audioService.playerType = 3;
            // Autostart is turned off here and at each other playlist hand-off, so playback
            // follows only the explicit play intent.
            this.audioService.setAutoStart( false );

            Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
            intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex );
            this.startService( intent );

            // Clearing the cached title view forces updatePlaybackUi, which sets the title only
            // while that view is null, to fetch the new now-playing text.
            this.trackTitleView = null;

            if ( !this.serviceBound ) {
               this.serviceBinding = true;
               this.bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
            }
            else {
               this.updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Stores the text in statusText before touching the view, so it survives in instance state even
    * when the layout has no title view.
    */
   private void setTrackTitle( String title )
   {
      this.statusText = title;

      if ( this.trackTitleView == null ) {
         this.trackTitleView = (TextView) this.findViewById( R.id.track_title );
      }
      if ( this.trackTitleView == null ) {}
      else {
         this.trackTitleView.setText( title );
      }
   }

   /**
    * Lower-cases the type and appends a suffix: "Radio" becomes "radio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds a playlist descriptor with this screen's path, automatic expansion, the stored shuffle
    * mode, repeat off and this class as owner, and stores it as the manager's current playlist
    * before the intent is sent. The intent names the four resource arrays and the JSON file and
    * asks for a save after expanding. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status hides it.
    */
   private void expandPlaylist()
   {
      Context appContext = this.getApplicationContext();
      Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.action.EXPAND",
                                  null, appContext, Radio75591_PlaylistManager.class );

      // Build the playlist
      String playlistId = "Radio75591/radio_playlist_401260_432666_75591";
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.path = playlistId;
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = this.getClass().getName();
      Radio75591_PlaylistManager.setCurrentPlaylist( expander.build() );

      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID",
                       R.array.Radio75591_track_files );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID",
                       R.array.Radio75591_track_titles );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                       R.array.Radio75591_track_descriptions );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                       R.array.Radio75591_track_types );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME",
                       "Radio75591_playlist.json" );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

      // Start the service
      this.startService( intent );

      this.showRefreshAction();
   }

   // Call this whenever there are updates to this.playlist.
   private void refreshPlaylistView()
   {
      // Creates the adapter on first use, passing this activity as its first three arguments, and
      // later only swaps in the current playlist. It restores the saved first visible row, then
      // handles a requested autoplay. Autoplay needs both playlist and service; when the service
      // is not bound yet the request stays set for playerConnection.
      if ( this.recyclerView == null ) {}
      else {
         RecyclerView.Adapter abstractAdapter = this.recyclerView.getAdapter();

         if ( abstractAdapter == null ) {
            RecyclerView.Adapter adapter = new PlaylistAdapter( this, this, this, this.playlist, R.layout.audio_list_row_radio75591 );
            this.recyclerView.setAdapter( adapter );
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) abstractAdapter;
            if ( adapter != null ) {
               adapter.setPlaylist( this.playlist );
            }
         }

         // getPreferences is this activity's own file, separate from getPrefs; savePlaylistState
         // writes the list index here.
         SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );

         if ( prefs == null ) {}
         else {
            int firstVisible = prefs.getInt( Radio75591.PREFS_LIST_INDEX, 0 );
            if ( this.layoutManager == null ) {}
            else {
               this.layoutManager.scrollToPosition( firstVisible );
            }
         }

         boolean isAlreadyPlaying = false;

         if ( this.playlist == null || this.audioService == null ) {}
         else if ( this.autoPlayTrack >= 0 ) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            isAlreadyPlaying = this.playlist.isSameAs( servicePlaylist );

            // && binds tighter than ||: playback starts if the service is stopped, or if it is
            // paused on a different playlist.
            if ( this.audioService.isStopped() || this.audioService.isPaused() && !isAlreadyPlaying ) {
               // Play the requested track from the passed-in playlist
               this.playTrack( this.autoPlayTrack );
            }

            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
         }
         else {
            // Without a track index, a pending autoplay starts track 0 under the same conditions.
            if ( this.autoPlayPending ) {
               Playlist servicePlaylist = this.audioService.getPlaylist();

               isAlreadyPlaying = this.playlist.isSameAs( servicePlaylist );

               if ( this.audioService.isStopped() || this.audioService.isPaused() && !isAlreadyPlaying ) {
                  // Play the first track from the passed-in playlist
                  this.playTrack( 0 );
               }

               this.autoPlayPending = false;
            }
         }
      }
   }

   /**
    * Shared preferences file holding the shuffle and repeat modes, separate from the per-activity
    * file used for the list position.
    */
   private SharedPreferences getPrefs()
   {
      return this.getSharedPreferences( "com.zaldedex.Classic.Country.Music.AudioActivity", Context.MODE_PRIVATE );
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name, so
    * only names written by setShuffleMode should be stored under PLAYLIST_MODE.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      // The mode that setShuffleMode keeps in the preferences, SEQUENTIAL until one is set.
      Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf( this.getPrefs().getString( PREFS_PLAYLIST_MODE,
                                                                                         Playlist.ShuffleMode.SEQUENTIAL.name() ) );

      if ( result == null ) {
         if ( this.playlist != null ) {
            result = this.playlist.shuffleMode;
         }
         else if ( this.audioService != null ) {
            result = this.audioService.getShuffleMode();
         }
         else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * Preference keys: the two mode keys live in getPrefs, and the list index, player state and
    * current track live in the activity's own preferences.
    */
   private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREFS_LIST_INDEX = "listIndex";
   private static final String PREFS_PLAYER_STATE = "playerState";
   private static final String PREFS_CURRENT_TRACK = "currentTrack";
   /**
    * Same file name that loadPlaylist and expandPlaylist spell out, used by savePlaylist and the
    * autoplay reload intent.
    */
   private static final String FILENAME = "Radio75591_playlist.json";

   /**
    * Saves the first fully visible row, turning NO_POSITION (as with an empty list) into 0, plus
    * the playlist's player state and current index when a playlist exists. Nothing is written
    * without a layout manager. onPause and the refresh option call it, and refreshPlaylistView
    * reads the row back.
    */
   private void savePlaylistState()
   {
      if ( this.layoutManager == null ) {}
      else {
         int firstCompletelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         if ( firstCompletelyVisible == RecyclerView.NO_POSITION ) {
            firstCompletelyVisible = 0;
         }

         // Save the list index
         SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );

         if ( prefs == null ) {}
         else {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed == null ) {}
            else {
               ed.putInt( PREFS_LIST_INDEX, firstCompletelyVisible );

               if ( this.playlist == null ) {}
               else {
                  // Save the current audio state.
                  ed.putString( PREFS_PLAYER_STATE, this.playlist.playerState.name() );

                  // Save the current track position.
                  ed.putInt( PREFS_CURRENT_TRACK, this.playlist.getCurrentIndex() );
               }

               ed.commit();
            }
         }
      }
   }

   /**
    * False when the service or the playlist is missing; otherwise whether the service's playlist
    * is the same as this one. Receivers and UI updates use it to ignore another screen's playback.
    */
   private boolean isPlayingThisPlaylist()
   {
      boolean result = false;

      if ( this.audioService == null || this.playlist == null ) {}
      else {
         Playlist thatPlaylist = this.audioService.getPlaylist();
         result = this.playlist.isSameAs( thatPlaylist );
      }

      return result;
   }

   /**
    * Below API 23 write-settings access is granted with installation, so only newer systems are
    * asked.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;

      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
         result = Settings.System.canWrite( this );
      }

      return result;
   }

   /**
    * Only the write-settings screen is handled here. If access was given and a request is pending,
    * the flow restarts at setRingtoneWithPermission, which then checks the storage permission; if
    * not, the request is dropped. The base class sees every result.
    */
   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      if ( requestCode == REQ_WRITE_SETTINGS_PERMISSION ) {

         if ( this.canWriteSettings() ) {
            if ( this.pendingRequestCode == -1 || this.pendingItemIndex == -1 ) {}
            else {
               // Start again
               this.setRingtoneWithPermission( this.pendingRequestCode, this.pendingItemIndex );
            }
         }
         else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult( requestCode, resultCode, data );
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
    * leaves the result true.
    */
   private boolean hasTelephony()
   {
      boolean result = true;

      TelephonyManager telMan = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );

      if ( telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
         result = false;
      }

      return result;
   }

   /**
    * Expanding the refresh item's action view shows progress. Without a menu yet, the request is
    * remembered for onCreateOptionsMenu.
    */
   private void showRefreshAction()
   {
      if ( this.refreshMenuItem != null ) {
         android.support.v4.view.MenuItemCompat.expandActionView( this.refreshMenuItem );
         this.progressActionPending = false;
      }
      else {
         this.progressActionPending = true;
      }
   }

   /**
    * Collapses the progress view if the item exists and clears any remembered request either way.
    */
   private void hideRefreshAction()
   {
      if ( this.refreshMenuItem != null ) {
         android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshMenuItem );
      }

      this.progressActionPending = false;
   }

   /**
    * Runs only while the service is bound and playing this playlist. The title is fetched only
    * when the title view is not yet cached; a position of -1 shows "0:00". While playing, the
    * ticker is removed and posted again one second out, so repeated calls keep a single ticker
    * running.
    */
   private void updatePlaybackUi()
   {
      if ( this.audioService == null ) {}
      else if ( !this.isPlayingThisPlaylist() ) {}
      else {
         if ( this.audioService.hasTrack() ) {
            if ( this.trackTitleView != null ) {}
            else {
               this.setTrackTitle( this.audioService.getNowPlayingText() );
            }

            int currentPosition = this.audioService.getPosition();

            if ( currentPosition == -1 ) {
               this.setCurrentTimeText( "0:00" );
            }
            else {
               this.setCurrentTimeText( TimeFormatter.format( currentPosition ) );
            }

            if ( this.audioService.isPlaying() ) {
               if ( this.timeCurrentView == null ) {}
               else {
                  this.timeCurrentView.removeCallbacks( this.progressTicker );
                  this.timeCurrentView.postDelayed( this.progressTicker, 1000 );
               }
            }
         }
         else {
            this.setCurrentTimeText( "0:00" );
         }

         this.updatePlayPauseButtons( this.audioService.isPlaying() );
      }
   }

   /**
    * Puts the current playlist in the manager's static slot and asks the service to write it to
    * the JSON file; its PLAYLIST_SAVED reply needs no action.
    */
   private void savePlaylist()
   {
      Context context = this;
      Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.action.SAVE",
                                  null, context, Radio75591_PlaylistManager.class );
      intent.putExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", FILENAME );
      Radio75591_PlaylistManager.setCurrentPlaylist( this.playlist );

      this.startService( intent );
   }

   // Hands the newly loaded playlist to the audio service, keeping the current track in sync.
   private void syncWithServicePlaylist( Playlist newPlaylist )
   {
      // When the service holds a playlist that differs from this.playlist, newPlaylist must be the
      // same playlist or the method returns without changes. Its current index is then carried
      // over: the service's index if that item is still what the service plays, otherwise the
      // playing item found by identity, then by URI. Example: service index 4 but its item now
      // sits at 2 in newPlaylist, so 2 is used. Player state is copied and the service takes
      // newPlaylist.
      if ( this.audioService == null || newPlaylist == null ) {}
      else {
         // Playlist.ensureInitialized() runs before the comparisons below whenever the service already holds a
         // playlist, even when nothing else in this block changes.
         Playlist servicePlaylist = this.audioService.getPlaylist();

         if ( servicePlaylist != null ) {
            Playlist.ensureInitialized();

            // If the service's playlist matches the activity's current one, index mapping is
            // skipped and only the player state is copied below.
            if ( !servicePlaylist.matches( this.playlist ) ) {
               if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                  return;
               }

               int currentIndex = servicePlaylist.getCurrentIndex();
               // A stored index of -1, or one whose item is no longer the service's current item,
               // is recomputed from the playing item.
               if ( currentIndex == -1
                    || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), this.audioService.getCurrentItem() ) ) {
                  AudioItem audioItem = this.audioService.getCurrentItem();
                  if ( audioItem != null ) {
                     currentIndex = newPlaylist.indexOf( audioItem );
                     if ( currentIndex == -1 ) {
                        currentIndex = newPlaylist.indexOfUri( audioItem.uri );
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }

               // An index not found (-1) or out of range leaves newPlaylist's own current index in
               // place.
               if ( newPlaylist.isValidIndex( currentIndex ) ) {
                  newPlaylist.setCurrentIndex( currentIndex );
               }
            }

            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist( newPlaylist );
         this.audioService.playerType = 3;
      }
   }

   /**
    * Sets the defaults, including -1 as the no-value for colors, requests and autoplay, and builds
    * the two service connections, the blinker and the ticker. This runs before onCreate, so no
    * views exist yet and all view work inside these objects looks views up later.
    */
   public Radio75591()
   {
      this.accentColor = -1;
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.toolbarTextColor = 0xDFFFFFFF;
      this.toolbarAccentColor = 0xDFFFFFFF;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneAllowed = false;
      this.notificationAllowed = false;
      this.alarmAllowed = false;
      this.shareAllowed = true;
      this.shareActionVisible = true;
      this.blinkVisible = false;
      this.mainHandler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;

      // On connection the UI is refreshed, blinking starts if this playlist is paused, and the
      // playlists are reconciled: an empty service gets this playlist, while a service already
      // holding the same playlist lends its instance to the activity and adapter. A requested
      // track or a pending first-track autoplay then starts.
      this.playerConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected( ComponentName className, IBinder binder )
         {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The binder must be a ServiceBinder; its reference may yield null, which leaves
            // audioService null and skips the service steps below.
            Radio75591.this.audioService = (AudioService) serviceBinder.serviceReference.get();

            Radio75591.this.serviceBound = true;

            // Control the UI state
            Radio75591.this.updatePlaybackUi();

            if ( Radio75591.this.audioService != null && Radio75591.this.isPlayingThisPlaylist()
                 && Radio75591.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
               // Blink the time while paused
               if ( Radio75591.this.blinkTimer == null ) {}
               else {
                  Radio75591.this.blinkTimer.start();
               }
            }

            if ( Radio75591.this.playlist == null || Radio75591.this.audioService == null ) {}
            else {
               Playlist servicePlaylist = Radio75591.this.audioService.getPlaylist();

               if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                  Radio75591.this.audioService.setPlaylist( Radio75591.this.playlist );
                  Radio75591.this.audioService.playerType = 3;
                  Radio75591.this.audioService.setAutoStart( false );
               }
               else if ( Radio75591.this.playlist.isSameAs( servicePlaylist ) ) {
                  // Adopting the service's instance means later cursor and state changes made by
                  // the service show up in this activity's list too.
                  Radio75591.this.playlist = servicePlaylist;

                  Radio75591.this.audioService.playerType = 3;
                  Radio75591.this.audioService.setAutoStart( false );

                  PlaylistAdapter adapter = (PlaylistAdapter) Radio75591.this.recyclerView.getAdapter();
                  if ( adapter == null ) {}
                  else {
                     adapter.setPlaylist( servicePlaylist );
                  }
               }

               if ( Radio75591.this.autoPlayTrack >= 0 ) {
                  // Start playing the indicated track
                  Radio75591.this.playTrack( Radio75591.this.autoPlayTrack );

                  // Clear out the track in case we're called again
                  Radio75591.this.autoPlayTrack = -1;
                  Radio75591.this.autoPlayPending = false;
                  // Returning here keeps the pending first-track autoplay below from also
                  // starting.
                  return;
               }

               if ( Radio75591.this.autoPlayPending ) {
                  // Start the first song now, as requested.
                  Radio75591.this.playTrack( 0 );
                  Radio75591.this.autoPlayPending = false;
               }
            }
         }

         // Only serviceBound is cleared; audioService keeps its reference, so a later playTrack
         // finds serviceBound false and binds again.
         @Override
         public void onServiceDisconnected( ComponentName className )
         {
            Radio75591.this.serviceBound = false;
         }
      };

      // On connection the shared cache file is selected, this screen's cache file is merged into
      // it, and only after both calls CacheSyncTask starts with this activity as its radio.
      // Disconnection clears the bound flag and the progress callback.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected( ComponentName className, IBinder binder )
         {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The bound flag is set here as well as from bindService's return value in onStart.
            Radio75591.this.audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Radio75591.this.cacheServiceBound = true;

            // Make sure the correct cache file is selected.
            Radio75591.this.audioCacheService.selectCacheFile( "audio_cache.dat" );

            Radio75591.this.audioCacheService.mergeCacheFile( "Radio75591_cache.dat" );

            // Bring the list's cache states in line with the files and the player.
            Radio75591.this.cacheSyncTask = new CacheSyncTask();
            Radio75591.this.cacheSyncTask.radio = Radio75591.this;
            Radio75591.this.cacheSyncTask.execute();
         }

         @Override
         public void onServiceDisconnected( ComponentName className )
         {
            Radio75591.this.cacheServiceBound = false;
            Radio75591.this.progressCallback = null;
         }
      };

      // Makes the current time text blink while playback is paused.
      this.blinkTimer = new Blinker( new Runnable() {
         @Override
         public void run()
         {
            // Each tick applies blinkVisible and then flips it, so starting from false the first
            // tick hides the time and the next shows it.
            if ( Radio75591.this.timeCurrentView == null ) {}
            else {
               if ( Radio75591.this.blinkVisible ) {
                  Radio75591.this.timeCurrentView.setVisibility( View.VISIBLE );
               }
               else {
                  Radio75591.this.timeCurrentView.setVisibility( View.INVISIBLE );
               }

               Radio75591.this.blinkVisible = !Radio75591.this.blinkVisible;
            }
         }
      } );

      // With a known seek bar, the position goes to the bar and the text, and the ticker posts
      // itself on the bar; otherwise it updates only the text and posts on timeCurrentView. A
      // position of -1 shows "0:00". The ticker reposts every 1000 ms only while playing, so it
      // stops by itself after a pause or stop.
      this.progressTicker = new Runnable() {
         @Override
         public void run()
         {
            if ( Radio75591.this.audioService == null ) {}
            else if ( Radio75591.this.seekBar != null ) {
               final int MILLISECS_PER_SECOND = 1000;

               int currentPosition = Radio75591.this.audioService.getPosition();

               if ( currentPosition == -1 ) {
                  Radio75591.this.seekBar.setProgress( currentPosition );
                  Radio75591.this.setCurrentTimeText( "0:00" );
               }
               else {
                  Radio75591.this.seekBar.setProgress( currentPosition );

                  Radio75591.this.setCurrentTimeText( TimeFormatter.format( currentPosition ) );
               }

               if ( Radio75591.this.audioService.isPlaying() ) {
                  Radio75591.this.seekBar.postDelayed( Radio75591.this.progressTicker, MILLISECS_PER_SECOND );
               }
            }
            else {
               int currentPosition = Radio75591.this.audioService.getPosition();

               if ( currentPosition == -1 ) {
                  Radio75591.this.setCurrentTimeText( "0:00" );
               }
               else {
                  Radio75591.this.setCurrentTimeText( TimeFormatter.format( currentPosition ) );
               }

               if ( Radio75591.this.audioService.isPlaying() ) {
                  Radio75591.this.timeCurrentView.postDelayed( Radio75591.this.progressTicker, 1000 );
               }
            }
         }
      };
   }

   /**
    * Receives the playlist manager's local broadcasts; onStart registers it and onStop unregisters
    * it.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Action names must match the filter built in onStart.
       */
      private static final String PLAYLIST_LOADED = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_LOADED";
      private static final String PLAYLIST_NOT_LOADED = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      private static final String PLAYLIST_SAVED = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_SAVED";
      private static final String PLAYLIST_EXPANDED = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      private static final String ERROR = "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.ERROR";

      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         boolean hasRunningService = false;

         // hasRunningService is decided before this.playlist is replaced: the service counts when
         // it has no playlist or holds the old one. The loaded playlist gets repeat off and the
         // stored shuffle mode, is reconciled with the service, becomes this.playlist, refreshes
         // the list and is saved back through the manager.
         if ( PlaylistManagerReceiver.PLAYLIST_LOADED.equals( action ) ) {
            if ( Radio75591.this.audioService != null
                 && ( Radio75591.this.audioService.getPlaylist() == null
                      || Radio75591.this.audioService.getPlaylist().isSameAs( Radio75591.this.playlist ) ) ) {
               hasRunningService = true;
            }

            Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode defaultShuffleMode = Radio75591.this.getPlaylistMode();

            Playlist loadedPlaylist = Radio75591_PlaylistManager.getCurrentPlaylist();

            if ( loadedPlaylist != null ) {
               loadedPlaylist.repeatMode = defaultRepeatMode;
               loadedPlaylist.shuffleMode = defaultShuffleMode;

               // Here sync runs while this.playlist is still the old playlist, so its matches
               // check compares the service against the previous list.
               Radio75591.this.syncWithServicePlaylist( loadedPlaylist );
               Radio75591.this.playlist = loadedPlaylist;

               Radio75591.this.refreshPlaylistView();

               Radio75591.this.savePlaylist();

               // A service that was idle or on this screen's old list is moved onto the new
               // object.
               if ( hasRunningService ) {
                  Radio75591.this.audioService.setPlaylist( Radio75591.this.playlist );
                  Radio75591.this.audioService.playerType = 3;
               }

               Radio75591.this.updatePlaybackUi();

               if ( Radio75591.this.audioService != null && Radio75591.this.isPlayingThisPlaylist()
                    && Radio75591.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
                  // Blink the time while paused
                  if ( Radio75591.this.blinkTimer == null ) {}
                  else {
                     Radio75591.this.blinkTimer.start();
                  }
               }
            }
         }
         else if ( PlaylistManagerReceiver.PLAYLIST_NOT_LOADED.equals( action ) ) {
            // No usable saved playlist, so it is rebuilt from resources; PLAYLIST_EXPANDED
            // follows.
            Radio75591.this.expandPlaylist();
         }
         else if ( PlaylistManagerReceiver.PLAYLIST_EXPANDED.equals( action ) ) {
            // Same as the loaded case, except this.playlist is replaced before
            // syncWithServicePlaylist, so the sync compares the service against the new list. The
            // refresh progress is hidden even when no playlist came back.
            if ( Radio75591.this.audioService != null
                 && ( Radio75591.this.audioService.getPlaylist() == null
                      || Radio75591.this.audioService.getPlaylist().isSameAs( Radio75591.this.playlist ) ) ) {
               hasRunningService = true;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio75591.this.getPlaylistMode();

            Playlist loadedPlaylist = Radio75591_PlaylistManager.getCurrentPlaylist();

            if ( loadedPlaylist != null ) {
               Radio75591.this.playlist = loadedPlaylist;
               Radio75591.this.playlist.repeatMode = repeatMode;
               Radio75591.this.playlist.shuffleMode = shuffleMode;

               Radio75591.this.syncWithServicePlaylist( Radio75591.this.playlist );

               Radio75591.this.refreshPlaylistView();

               if ( hasRunningService ) {
                  Radio75591.this.audioService.setPlaylist( Radio75591.this.playlist );
                  Radio75591.this.audioService.playerType = 3;
               }
            }

            Radio75591.this.hideRefreshAction();
         }
         else if ( PlaylistManagerReceiver.PLAYLIST_SAVED.equals( action ) ) {}
         else if ( PlaylistManagerReceiver.ERROR.equals( action ) ) {
            // Only an ERROR_EXPANDING status has an effect, hiding the refresh progress; save and
            // load errors pass silently.
            String status = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS" );
            if ( status == null ) {}
            else {
               // valueOf throws IllegalArgumentException for a status name that
               // PlaylistStatus does not know.
               PlaylistStatus newStatus = PlaylistStatus.valueOf( status );

               switch ( newStatus ) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Radio75591.this.hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         // Every broadcast is ignored unless the service's playlist is this one, so another
         // screen's playback never changes these controls.
         if ( !Radio75591.this.isPlayingThisPlaylist() ) {}
         else if ( "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED".equals( action ) ) {
            String stateName = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.STATE" );
            intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 0 );

            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

            switch ( state ) {
               // A new track is starting: title from the service, pause button shown, blinking
               // stopped with the time visible, and the bar and text reset to zero.
               case Preparing: {
                  if ( Radio75591.this.audioService == null ) {}
                  else {
                     Radio75591.this.setTrackTitle( Radio75591.this.audioService.getNowPlayingText() );
                  }

                  Radio75591.this.updatePlayPauseButtons( true );

                  // Stop blinking and show the time
                  if ( Radio75591.this.blinkTimer == null || Radio75591.this.timeCurrentView == null ) {}
                  else {
                     Radio75591.this.blinkTimer.stop();
                     Radio75591.this.timeCurrentView.setVisibility( View.VISIBLE );
                  }

                  if ( Radio75591.this.seekBar == null ) {}
                  else {
                     Radio75591.this.seekBar.setProgress( 0 );
                  }
                  Radio75591.this.setCurrentTimeText( "0:00" );
                  break;
               }
               // The seek bar is looked up here if not cached, reset with the time, the play
               // button shown and blinking stopped. The title is blanked unless it is already null
               // or the no_track text.
               case Stopped: {
                  if ( Radio75591.this.seekBar == null ) {
                     Radio75591.this.seekBar = (SeekBar) Radio75591.this.findViewById( R.id.seekbar );
                  }
                  if ( Radio75591.this.seekBar == null ) {}
                  else {
                     Radio75591.this.seekBar.setProgress( 0 );
                  }
                  Radio75591.this.setCurrentTimeText( "0:00" );

                  Radio75591.this.updatePlayPauseButtons( false );

                  // Stop blinking and show the time
                  if ( Radio75591.this.blinkTimer == null || Radio75591.this.timeCurrentView == null ) {}
                  else {
                     Radio75591.this.blinkTimer.stop();
                     Radio75591.this.timeCurrentView.setVisibility( View.VISIBLE );
                  }

                  if ( Radio75591.this.statusText == null || Radio75591.this.statusText
                        .equals( Radio75591.this.getString( R.string.no_track ) ) ) {}
                  else {
                     Radio75591.this.setTrackTitle( "" );
                  }
                  break;
               }
               // updatePlaybackUi restarts the one-second ticker as well as refreshing title and
               // time.
               case Playing: {
                  Radio75591.this.updatePlaybackUi();

                  Radio75591.this.updatePlayPauseButtons( true );

                  // Stop blinking and show the time
                  if ( Radio75591.this.blinkTimer == null || Radio75591.this.timeCurrentView == null ) {}
                  else {
                     Radio75591.this.blinkTimer.stop();
                     Radio75591.this.timeCurrentView.setVisibility( View.VISIBLE );
                  }

                  break;
               }
               // Only the buttons change and the time starts blinking; the ticker stops by itself
               // because the service is no longer playing.
               case Paused: {
                  Radio75591.this.updatePlayPauseButtons( false );

                  // Blink the time while paused
                  if ( Radio75591.this.blinkTimer == null ) {}
                  else {
                     Radio75591.this.blinkTimer.start();
                  }

                  break;
               }
               default:
                  break;
            }

            // Rows are redrawn after every state broadcast so the list shows the current playing
            // state.
            RecyclerView.Adapter adapter = Radio75591.this.recyclerView.getAdapter();
            if ( adapter != null ) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ( "com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED".equals( action ) ) {
            // A missing SEEK_POSITION extra reads as 0, showing "0:00".
            if ( Radio75591.this.seekBar == null ) {
               int position = intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0 );
               Radio75591.this.setCurrentTimeText( TimeFormatter.format( position ) );
            }
            else {
               int position = intent.getIntExtra( "com.zaldedex.Classic.Country.Music.extra.SEEK_POSITION", 0 );
               Radio75591.this.seekBar.setProgress( position );
               Radio75591.this.setCurrentTimeText( TimeFormatter.format( position ) );
            }
         }
         else if ( "com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            // Called when a different file of a playlist is played.

            String nowPlaying = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.NOW_PLAYING_TEXT" );

            // Empty text becomes the no_track string. A non-empty text is shown as is unless the
            // service is stopped and the title currently holds a real title, in which case the
            // title is blanked. Example: stopped, title "Song A", broadcast "Song B" gives "";
            // with title no_track it shows "Song B".
            if ( nowPlaying == null || nowPlaying.length() == 0 ) {
               nowPlaying = Radio75591.this.getString( R.string.no_track );
            }
            else if ( Radio75591.this.audioService == null ||
                      Radio75591.this.audioService.getState() != AudioService.PlaybackState.Stopped ) {}
            else if ( Radio75591.this.statusText == null || Radio75591.this.statusText
                  .equals( Radio75591.this.getString( R.string.no_track ) ) ) {}
            else {
               nowPlaying = "";
            }

            Radio75591.this.setTrackTitle( nowPlaying );
         }
         else if ( "com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED".equals( action ) ) {}
         else if ( "com.zaldedex.Classic.Country.Music.broadcast.ERROR".equals( action ) ) {
            // The service's error message replaces the title; a broadcast without one changes
            // nothing.
            String errorMessage = intent.getStringExtra( "com.zaldedex.Classic.Country.Music.extra.ERROR_MESSAGE" );
            if ( errorMessage == null ) {}
            else {
               Radio75591.this.setTrackTitle( errorMessage );
            }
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

         if ( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET".equals( action ) ) {}
         else if ( "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR".equals( action ) ) {}
      }
   }

   /**
    * After the base delayed load, the banner is loaded again into contentAdLayout.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadBanner( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
   }

   /**
    * Builds the controls and list, restores saved dialog and menu state, then picks how the
    * playlist arrives: wait for a busy manager, load the saved file, or build it from resources at
    * once. Volume keys are tied to the music stream, the banner is loaded, the rotation is noted
    * and toolbar colors are taken from the theme.
    */
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
      this.setToolbarTitle( R.string.Radio75591_activity_title );

      boolean defaultShowingTrackInfo = false;

      // The stub becomes radio_controls. setInflatedId with NO_ID keeps the id the inflated layout
      // declares instead of replacing it.
      ViewStub musicControlsStub = (ViewStub) this.findViewById( R.id.music_controls );

      if ( musicControlsStub != null ) {
         musicControlsStub.setLayoutResource( R.layout.radio_controls );
         musicControlsStub.setInflatedId( View.NO_ID );
         View actualView = musicControlsStub.inflate();
         if ( actualView == null ) {
            musicControlsStub.setVisibility( View.GONE );
         }
      }

      // Play, pause and stop send their clicks to onClick; the views are cached for later
      // visibility changes.
      if ( this.playButton == null ) {
         this.playButton = (ImageButton) this.findViewById( R.id.play );
      }
      if ( this.playButton == null ) {}
      else {
         this.playButton.setOnClickListener( this );
      }

      if ( this.pauseButton == null ) {
         this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
      }
      if ( this.pauseButton == null ) {}
      else {
         this.pauseButton.setOnClickListener( this );
      }

      if ( this.stopButton == null ) {
         this.stopButton = (ImageButton) this.findViewById( R.id.stop );
      }
      if ( this.stopButton == null ) {}
      else {
         this.stopButton.setOnClickListener( this );
      }

      // The layout must contain the RecyclerView; later code uses recyclerView without a null
      // check.
      this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
      this.recyclerView.setHasFixedSize( true );
      this.layoutManager = new LinearLayoutManager( this );
      this.recyclerView.setLayoutManager( this.layoutManager );

      if ( this.accentColor == -1 ) {
         this.accentColor = AppUtils.getAccentColor( this );
      }

      // On recreation the dialog fields, status text and menu flags come back; a restored pending
      // item marks the info dialog as showing even if the flag was false.
      if ( savedInstanceState == null ) {
         defaultShowingTrackInfo = false;
      }
      else {
         this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         defaultShowingTrackInfo = this.showingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
         if ( this.pendingTrackInfoItem != null ) {
            defaultShowingTrackInfo = true;
         }
         this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

         this.statusText = savedInstanceState.getString( "StatusText" );

         if ( this.statusText != null ) {
            this.setTrackTitle( this.statusText );
         }

         this.progressActionPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

         this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

         this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      }

      // A track index passed in the intent is played once the playlist is loaded.
      Intent intent = this.getIntent();

      // Launch extras are read only on a fresh start, so a recreated screen does not replay the
      // requested track.
      if ( intent == null || savedInstanceState != null ) {}
      else {
         this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
         intent.getBooleanExtra( "fromNotification", false );
      }

      this.autoPlayPending = false;

      // When the manager is already loading or expanding, no new request is sent; its broadcasts
      // will deliver the playlist.
      if ( Radio75591_PlaylistManager.isLoadingOrExpanding( this ) ) {
         // The intent service is already working on the playlist; keep waiting.
         if ( savedInstanceState == null ) {
            // Only a fresh start recomputes expandability; a restored screen keeps its saved
            // flags.
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Radio75591_track_types,
                                                             R.array.Radio75591_track_files );
            this.needRefreshAction = this.playlistExpandable;
         }

         if ( Radio75591_PlaylistManager.isExpanding( this ) ) {
            // The playlist is being expanded, so show progress.
            this.showRefreshAction();
         }
      }
      else {
         // Expandable playlists go through the manager; others are built directly from the four
         // resource arrays with the same settings expandPlaylist uses.
         this.playlistExpandable = Playlist.isExpandable( this, R.array.Radio75591_track_types,
                                                          R.array.Radio75591_track_files );
         if ( this.playlistExpandable ) {
            this.needRefreshAction = true;

            // Saved playlists up to one day old are accepted.
            long maxAge = !this.showingTrackInfo && !defaultShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

            // maxAge is 0 when the track info dialog was showing or being fetched, so the saved
            // file is not accepted by age.
            this.loadPlaylist( maxAge );
         }
         else {
            // No manager is involved on this path, so the list is filled at once and no broadcast
            // follows.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

            expander.path = "Radio75591/radio_playlist_401260_432666_75591";
            Playlist.PlaylistExpander trackExpander = expander.fromResources( this, R.array.Radio75591_track_files,
                                                                           R.array.Radio75591_track_titles,
                                                                           R.array.Radio75591_track_descriptions,
                                                                           R.array.Radio75591_track_types );
            trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackExpander.shuffleMode = this.getPlaylistMode();
            trackExpander.repeatMode = Playlist.RepeatMode.OFF;
            trackExpander.ownerClassName = this.getClass().getName();
            this.playlist = trackExpander.build();

            this.refreshPlaylistView();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

      LinearLayout adLayout = (LinearLayout) this.findViewById( R.id.contentAdLayout );
      AdManager.loadBanner( this, adLayout );

      WindowManager wm = (WindowManager) this.getSystemService( Context.WINDOW_SERVICE );
      Display display = wm.getDefaultDisplay();

      if ( display == null ) {}
      else {
         this.lastRotation = display.getRotation();
      }

      // -1 tells applyToolbarColors to read the text color from the toolbar theme.
      this.applyToolbarColors( -1 );
   }

   /**
    * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
    * Pause and stop only send actions. Previous and next go to the service when it plays this
    * playlist; otherwise they move the local cursor and redraw. Shuffle toggles the stored mode,
    * and repeat cycles through its modes.
    */
   @Override
   public void onClick( View view )
   {
      if ( view == null ) {}
      else {
         int id = view.getId();

         if ( id == R.id.play ) {
            if ( this.audioService == null ) {}
            else {
               this.audioService.setPlaylist( playlist );
               this.audioService.playerType = 3;

               Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );

               // Index 0 is used only when no playlist exists; otherwise the playlist's current
               // index is sent as is.
               int index = 0;

               if ( this.playlist != null ) {
                  index = this.playlist.getCurrentIndex();
               }

               intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", index );
               intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );
               this.startService( intent );

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if ( id == R.id.pause ) {
            if ( this.audioService == null ) {}
            else {
               Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
               this.startService( intent );
            }
         }
         else if ( id == R.id.stop ) {
            if ( this.audioService == null ) {}
            else {
               Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
               this.startService( intent );
            }
         }
         else if ( id == R.id.prev ) {
            // The service moves only when it plays this list; otherwise just the local cursor
            // moves and the list is redrawn.
            if ( this.isPlayingThisPlaylist() ) {
               // Let the audio service move back
               Intent intent = new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() );
               this.startService( intent );
            }
            else {
               if ( this.playlist != null ) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }
            }
         }
         else if ( id == R.id.next ) {
            if ( this.isPlayingThisPlaylist() ) {
               // Let the audio service move forward
               Intent intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
               this.startService( intent );
            }
            else {
               if ( this.playlist != null ) {
                  this.playlist.next( Playlist.AdvanceReason.MANUAL );
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if ( adapter != null ) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
               }
            }
         }
         else if ( id == R.id.indicator_shuffle ) {
            // The toggle reads the stored preference, not the playlist field, so it flips whatever
            // mode was last saved.
            if ( this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
               this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, this.getString( R.string.audio_shuffle_is_on ) );
            }
            else {
               this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, this.getString( R.string.audio_shuffle_is_off ) );
            }
         }
         else if ( id == R.id.indicator_repeat ) {
            // Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = ( this.playlist != null ) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( repeatMode ) {
               case OFF:
                  this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                      this.getString( R.string.repeating_current_song ) );
                  break;
               case ONE_TRACK:
                  this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                      this.getString( R.string.repeating_all_songs ) );
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode( Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off ) );
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * A negative index, such as RecyclerView.NO_POSITION, is ignored.
    */
   @Override
   public void onItemClick( int itemIndex )
   {
      if ( itemIndex < 0 ) {}
      else {
         this.playTrack( itemIndex );

         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * An invalid index leaves the menu empty. Each entry gets the track index as its item id.
    * Without an item only a generic header is set and no track info entry appears; ringtone also
    * needs telephony.
    */
   @Override
   public void onCreateContextMenu( ContextMenu menu, int itemIndex )
   {
      if ( this.playlist == null || !this.playlist.isValidIndex( itemIndex ) ) {}
      else {
         AudioItem item = this.playlist.getItem( itemIndex );
         if ( item == null ) {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
         }
         else {
            menu.setHeaderTitle( item.title );

            // Add a new track info item.
            menu.add( CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info );
         }

         if ( this.ringtoneAllowed && this.hasTelephony() ) {
            menu.add( CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone );
         }

         if ( this.notificationAllowed ) {
            menu.add( CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound );
         }

         if ( this.alarmAllowed ) {
            menu.add( CONTEXT_MENU_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
         }

         if ( this.shareAllowed ) {
            // Add a new share button.
            menu.add( CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share );
         }
      }
   }

   @Override
   public boolean onContextItemSelected( MenuItem menuItem )
   {
      boolean result = false;
      // The item id carries the track index; -1 means the entry was not built by
      // onCreateContextMenu, so the base class handles it.
      int itemIndex = menuItem.getItemId();

      if ( itemIndex == -1 ) {
         result = super.onContextItemSelected( menuItem );
      }
      else {
         int groupId = menuItem.getGroupId();

         switch ( groupId ) {
            // Only the pending item is stored and the progress dialog shown; onPrepareDialog
            // starts the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
               if ( this.playlist == null ) {}
               else {
                  AudioItem item = this.playlist.getItem( itemIndex );
                  if ( item == null ) {}
                  else {
                     item.type.isLiveStream();
                     this.pendingTrackInfoItem = item;
                     this.showDialog( DIALOG_TRACK_INFO_PROGRESS );
                  }
               }

               result = true;
               break;
            // Write-settings access comes first, through the system screen if needed;
            // setRingtoneWithPermission then handles the storage permission. The notification and
            // alarm cases follow the same path.
            case CONTEXT_MENU_RINGTONE:
               if ( this.ringtoneAllowed ) {
                  if ( this.canWriteSettings() ) {
                     this.setRingtoneWithPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex );
                  }
                  else {
                     this.requestWriteSettingsPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex );
                  }
               }
               result = true;
               break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
               if ( this.notificationAllowed ) {
                  if ( this.canWriteSettings() ) {
                     this.setRingtoneWithPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemIndex );
                  }
                  else {
                     this.requestWriteSettingsPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                                          itemIndex );
                  }
               }
               result = true;
               break;
            case CONTEXT_MENU_ALARM_SOUND:
               if ( this.alarmAllowed ) {
                  if ( this.canWriteSettings() ) {
                     this.setRingtoneWithPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemIndex );
                  }
                  else {
                     this.requestWriteSettingsPermission( REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemIndex );
                  }
               }
               result = true;
               break;
            // Shares the built now-playing text as plain text; a missing playlist or item shows a
            // toast and sends nothing.
            case CONTEXT_MENU_SHARE:
               if ( this.shareAllowed ) {
                  Intent intent = null;

                  if ( this.playlist == null ) {
                     Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                  }
                  else {
                     AudioItem item = this.playlist.getItem( itemIndex );

                     if ( item == null ) {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                     }
                     else {
                        String text = this.buildNowPlayingText( item );

                        if ( text.length() == 0 ) {
                           String appName = AppUtils.getAppName( this, this.accentColor );
                           text = this.getString( R.string.listening_to, appName );
                        }

                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, text );
                     }
                  }

                  if ( intent == null ) {}
                  else {
                     this.startActivity( intent );
                  }
               }
               result = true;
               break;
            // Context menu for download and cache controls.
            case CONTEXT_MENU_CACHE_DOWNLOAD_STREAM: {
               // Builds a PLAY intent for AudioService carrying the index, player type, playlist
               // id, manager prefix, title, and a PendingIntent that reloads the playlist from its
               // file. That intent is wrapped in its own PendingIntent and passed with the
               // download request, so the track can play once cached. Undownloadable and live
               // items are skipped.
               if ( this.playlist == null ) {}
               else {
                  AudioItem item = this.playlist.getItem( itemIndex );
                  if ( item == null || !item.isDownloadable() || item.type.isLiveStream() ) {}
                  else {
                     // Download the item and start playing it once it is cached.
                     int requestCode = RequestCodes.next();
                     Playlist pendingPlaylist = this.playlist;
                     String title = item.title;

                     Intent pendingIntent = new Intent( "com.zaldedex.Classic.Country.Music.audio.action.PLAY", null, this,
                                                        AudioService.class );

                     pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TRACK_INDEX", itemIndex );
                     pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );

                     if ( pendingPlaylist == null ) {}
                     else {
                        pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_ID",
                                                pendingPlaylist.id );
                     }

                     pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_MANAGER_PREFIX",
                                             Radio75591_PlaylistManager.getActionPrefix() );

                     if ( title == null || title.isEmpty() ) {}
                     else {
                        pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.TITLE",
                                                title );
                     }

                     // Each PendingIntent gets a fresh RequestCodes value, so the system does not
                     // treat it as matching an earlier one and reuse that one's extras.
                     Intent pendingPlaylistLoadIntent = Radio75591_PlaylistManager.createLoadIntent( this, FILENAME );

                     pendingIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService( this, RequestCodes.next(), pendingPlaylistLoadIntent,
                                                                       0 ) );

                     PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, pendingIntent, 0 );

                     // A null PendingIntent is reported with a toast and no download starts.
                     if ( autoplayIntent == null ) {
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                     }
                     else {
                        // Without a bound cache service the download goes through a start intent
                        // with the autoplay intent attached; otherwise the bound instance is
                        // called directly.
                        if ( this.audioCacheService == null ) {
                           Intent startDownloadIntent = new Intent(
                                 "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                                 null, this.getApplicationContext(), AudioCacheService.class );

                           startDownloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI",
                                                         item.uri );
                           startDownloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", true );
                           startDownloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY_INTENT",
                                                         autoplayIntent );
                           this.startService( startDownloadIntent );
                        }
                        else {
                           // Start the download in the current instance of the service
                           this.audioCacheService.startDownload( item.uri, false, true, autoplayIntent );
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                     }
                  }
               }

               result = true;
               break;
            }
            // Same checks as above, but a plain download with autoplay off.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
               if ( this.playlist == null ) {}
               else {
                  AudioItem item = this.playlist.getItem( itemIndex );
                  if ( item == null || !item.isDownloadable() || item.type.isLiveStream() ) {}
                  else {
                     if ( this.audioCacheService == null ) {
                        Intent startDownloadIntent = new Intent(
                              "com.zaldedex.Classic.Country.Music.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(),
                              AudioCacheService.class );
                        startDownloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri );
                        startDownloadIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.AUTOPLAY", false );
                        this.startService( startDownloadIntent );
                     }
                     else {
                        // Start the download in the current instance of the service
                        this.audioCacheService.download( item.uri );
                     }
                  }
               }
               result = true;
               break;
            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // start intent fallback.
            case CONTEXT_MENU_CACHE_CANCEL:
               if ( this.playlist == null || this.audioCacheService == null ) {}
               else {
                  AudioItem item = this.playlist.getItem( itemIndex );
                  if ( item == null ) {}
                  else {
                     this.audioCacheService.cancelDownload( item.uri );
                  }
               }
               result = true;
               break;
            // Both play entries just call playTrack with the index.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_STREAM:
               this.playTrack( itemIndex );

               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();

               result = true;
               break;
            case CONTEXT_MENU_PAUSE:
               if ( this.audioService == null || this.playlist == null ) {}
               else {
                  // Pause and stop act only when the service plays this playlist and the index is
                  // its current track; otherwise the entry is consumed with no effect.
                  boolean matches = this.playlist.isSameAs( this.audioService.getPlaylist() );
                  boolean playable = matches && this.playlist.isCurrentIndex( itemIndex );
                  if ( playable ) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoStart( false );

                     Intent intent = new Intent( this.audioService.getPauseAction(),
                                                 null, this, this.audioService.getClass() );
                     this.startService( intent );
                  }
               }
               result = true;
               break;
            case CONTEXT_MENU_STOP:
               if ( this.audioService == null || this.playlist == null ) {}
               else {
                  boolean matches = this.playlist.isSameAs( this.audioService.getPlaylist() );
                  boolean playable = matches && this.playlist.isCurrentIndex( itemIndex );
                  if ( playable ) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoStart( false );

                     Intent intent = new Intent( this.audioService.getStopAction(),
                                                 null, this, this.audioService.getClass() );
                     this.startService( intent );
                  }
               }
               result = true;
               break;
            case CONTEXT_MENU_CACHE_UNPIN:
               if ( this.audioService == null || this.playlist == null ) {}
               else {
                  boolean matches = this.playlist.isSameAs( this.audioService.getPlaylist() );
                  boolean playable = matches && this.playlist.isCurrentIndex( itemIndex );
                  boolean deleted = false;
                  // While this playlist is playing, the service's current item is rewound before
                  // its cache progress is reset. The list is redrawn only if something was reset.
                  if ( playable ) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoStart( false );

                     this.audioService.resetPosition();

                     if ( this.audioCacheService == null ) {}
                     else {
                        this.audioCacheService.setItemProgress( this.playlist.getItemUri( itemIndex ), 0 );
                     }

                     deleted = true;
                  }
                  else {
                     if ( this.audioCacheService == null ) {}
                     else {
                        this.audioCacheService.setItemProgress( this.playlist.getItemUri( itemIndex ), 0 );
                        deleted = true;
                     }
                  }

                  if ( deleted ) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if ( adapter == null ) {}
                     else {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               result = true;
               break;
            // Deletes the cached copy through the bound service, or through a DELETE start intent
            // when it is unbound.
            case CONTEXT_MENU_CACHE_DELETE:
               if ( this.playlist == null ) {}
               else {
                  AudioItem item = this.playlist.getItem( itemIndex );
                  if ( item == null ) {}
                  else {
                     if ( this.audioCacheService == null ) {
                        Intent deleteIntent = new Intent(
                              "com.zaldedex.Classic.Country.Music.AudioCache.action.DELETE",
                              null, this.getApplicationContext(),
                              AudioCacheService.class );
                        deleteIntent.putExtra( "com.zaldedex.Classic.Country.Music.extra.FROM_URI", item.uri );
                        this.startService( deleteIntent );
                     }
                     else {
                        this.audioCacheService.deleteItem( item.uri );
                     }
                  }
               }
               result = true;
               break;
            // Every handled group above returns true even when nothing happened; unknown groups go
            // to the base class.
            default:
               result = super.onContextItemSelected( menuItem );
               break;
         }
      }

      return result;
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate( R.menu.radio_list_options_menu, menu );

      // A visible share item is forced into the toolbar with its icon; otherwise it is removed.
      if ( this.shareActionVisible ) {
         MenuItem shareItem = menu.findItem( R.id.share );
         if ( shareItem == null ) {}
         else {
            shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

            if ( shareItem != null ) {
               shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      }
      else {
         menu.removeItem( R.id.share );
      }

      // The refresh item is kept only when needed. Any progress requested before the menu existed
      // is shown now that the item can be expanded.
      if ( this.needRefreshAction ) {
         this.refreshMenuItem = menu.findItem( R.id.refresh );
         if ( this.progressActionPending ) {
            this.showRefreshAction();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }

      return super.onCreateOptionsMenu( inflater, menu, false );
   }

   /**
    * Handled items set result to true; anything left false, including both shuffle items, also
    * reaches the base class.
    */
   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      int itemId = item.getItemId();
      boolean result = false;
      boolean success;

      switch ( itemId ) {
         // This entry always shows the no_current_track toast.
         case R.id.goto_current_track: {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            result = true;
            break;
         }
         // The scroll position is saved before expanding so refreshPlaylistView can restore it
         // when the new list arrives.
         case R.id.refresh: {
            this.savePlaylistState();

            this.expandPlaylist();

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();

            result = true;
            break;
         }
         // The repeat items succeed only with a playlist; without one they fall through to the
         // base class.
         case R.id.repeat_mode_all:
            success = false;

            if ( this.playlist == null ) {}
            else {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode( newMode, null );
               success = true;
            }

            result = success;
            break;
         case R.id.repeat_mode_off:
            success = false;

            if ( this.playlist == null ) {}
            else {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode( newMode, null );
               success = true;
            }

            result = success;
            break;
         case R.id.repeat_mode_single:
            success = false;

            if ( this.playlist == null ) {}
            else {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode( newMode, null );
               success = true;
            }

            result = success;
            break;
         case R.id.share: {
            String statusMessage = "";

            // Without a playing track, the text comes from the local current item. Otherwise it is
            // the service's now-playing text in the listening_to format, skipping empty or
            // no_track titles, plus a shareable URI. Example: title "Song", shareable URI u gives
            // the formatted title, a space and u; no title gives u alone.
            if ( this.audioService == null || !this.audioService.hasTrack() ) {
               if ( this.playlist == null || this.playlist.getCurrentIndex() == -1 ) {}
               else {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  statusMessage = this.buildNowPlayingText( currentItem );
               }
            }
            else {
               String trackTitle = this.audioService.getNowPlayingText();

               if ( trackTitle == null || trackTitle.length() <= 0 || trackTitle
                     .equals( this.getString( R.string.no_track ) ) ) {}
               else {
                  statusMessage = this.getString( R.string.listening_to, trackTitle );
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if ( currentItem == null || !currentItem.hasShareableUri() ) {}
               else if ( statusMessage.length() > 0 ) {
                  statusMessage += " " + currentItem.uri;
               }
               else {
                  statusMessage = currentItem.uri;
               }
            }

            // With nothing to share, the app name fills the listening_to format.
            if ( statusMessage.length() == 0 ) {
               String appName = AppUtils.getAppName( this, this.accentColor );
               statusMessage = this.getString( R.string.listening_to, appName );
            }

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, statusMessage );

            this.startActivity( intent );
            result = true;

            break;
         }
         // Shuffle items leave result false, so the base class also sees them after the mode is
         // set.
         case R.id.shuffle_mode_off:
            this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            result = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            result = false;
            break;
         case R.id.stop: {
            if ( this.audioService == null ) {}
            else {
               Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
               this.startService( intent );
            }
            result = true;
            break;
         }
         default: {}
      }

      if ( result ) {}
      else {
         // Try the default behavior
         result = super.onOptionsItemSelected( item );
      }

      return result;
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      return super.onPrepareOptionsMenu( menu );
   }

   /**
    * Runs once per id until removeDialog. The info dialog inflates its layout into trackInfoView
    * for onPrepareDialog, and OK or cancel clears showingTrackInfo. The progress dialog is
    * indeterminate; its cancel stops a running fetch and removes the dialog so the next request
    * builds a new one.
    */
   @Override
   protected Dialog onCreateDialog( int id )
   {
      Dialog dialog = null;

      switch ( id ) {
         case DIALOG_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from( this );
            this.trackInfoView = li.inflate( R.layout.audio_track_info, null );

            // Leave the fields empty for now.
            dialog = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title )
                  .setView( this.trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick( DialogInterface dialog, int which )
               {
                  Radio75591.this.showingTrackInfo = false;
               }
            } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  Radio75591.this.showingTrackInfo = false;
               }
            } ).create();
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( this.getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel( DialogInterface dialog )
               {
                  if ( Radio75591.this.trackInfoTask == null ) {
                  }
                  else {
                     Radio75591.this.trackInfoTask.cancel( true );
                     Radio75591.this.trackInfoTask = null;
                     Radio75591.this.pendingTrackInfoItem = null;
                     Radio75591.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                  }
               }
            } );
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog( id );
            break;
      }
      return dialog;
   }

   /**
    * Runs each time a managed dialog is shown. For the info dialog it fills every section, hiding
    * heading, divider and text of any empty one. For the progress dialog it starts the fetch that
    * ends in showTrackInfo.
    */
   @Override
   protected void onPrepareDialog( int id, Dialog dialog )
   {
      super.onPrepareDialog( id, dialog );
      switch ( id ) {
         case DIALOG_TRACK_INFO:
            // Nothing is filled unless the info dialog is meant to be showing and its view has
            // been inflated.
            if ( !this.showingTrackInfo || this.trackInfoView == null ) {}
            else {
               TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
               if ( titleText == null ) {}
               else {
                  if ( this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ) {
                     titleText.setText( this.getString( R.string.track_has_no_title ) );
                  }
                  else {
                     titleText.setText( this.trackInfoTitle );
                  }
               }

               View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
               View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
               TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
               if ( this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0 ) {
                  if ( artistHeading == null ) {}
                  else {
                     artistHeading.setVisibility( View.GONE );
                  }

                  if ( artistLine == null ) {}
                  else {
                     artistLine.setVisibility( View.GONE );
                  }

                  if ( artistText == null ) {}
                  else {
                     artistText.setVisibility( View.GONE );
                  }
               }
               else {
                  if ( artistHeading == null ) {}
                  else {
                     artistHeading.setVisibility( View.VISIBLE );
                  }

                  if ( artistLine == null ) {}
                  else {
                     artistLine.setVisibility( View.VISIBLE );
                  }

                  if ( artistText == null ) {}
                  else {
                     artistText.setText( this.trackInfoArtist );
                     artistText.setVisibility( View.VISIBLE );
                  }
               }

               View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
               View albumLine = this.trackInfoView.findViewById( R.id.album_line );
               TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
               if ( this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0 ) {
                  if ( albumHeading == null ) {}
                  else {
                     albumHeading.setVisibility( View.GONE );
                  }

                  if ( albumLine == null ) {}
                  else {
                     albumLine.setVisibility( View.GONE );
                  }

                  if ( albumText == null ) {}
                  else {
                     albumText.setVisibility( View.GONE );
                  }
               }
               else {
                  if ( albumHeading == null ) {}
                  else {
                     albumHeading.setVisibility( View.VISIBLE );
                  }

                  if ( albumLine == null ) {}
                  else {
                     albumLine.setVisibility( View.VISIBLE );
                  }

                  if ( albumText == null ) {}
                  else {
                     albumText.setText( this.trackInfoAlbum );
                     albumText.setVisibility( View.VISIBLE );
                  }
               }

               View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
               View yearLine = this.trackInfoView.findViewById( R.id.year_line );
               TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
               if ( this.trackInfoYear == null || this.trackInfoYear.length() <= 0 ) {
                  if ( yearHeading == null ) {}
                  else {
                     yearHeading.setVisibility( View.GONE );
                  }

                  if ( yearLine == null ) {}
                  else {
                     yearLine.setVisibility( View.GONE );
                  }

                  if ( yearText == null ) {}
                  else {
                     yearText.setVisibility( View.GONE );
                  }
               }
               else {
                  if ( yearHeading == null ) {}
                  else {
                     yearHeading.setVisibility( View.VISIBLE );
                  }

                  if ( yearLine == null ) {}
                  else {
                     yearLine.setVisibility( View.VISIBLE );
                  }

                  if ( yearText == null ) {}
                  else {
                     yearText.setText( this.trackInfoYear );
                     yearText.setVisibility( View.VISIBLE );
                  }
               }

               View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
               View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
               TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
               if ( this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0 ) {
                  if ( shoutcastHeading == null ) {}
                  else {
                     shoutcastHeading.setVisibility( View.GONE );
                  }

                  if ( shoutcastLine == null ) {}
                  else {
                     shoutcastLine.setVisibility( View.GONE );
                  }

                  if ( shoutcastText == null ) {}
                  else {
                     shoutcastText.setVisibility( View.GONE );
                  }
               }
               else {
                  if ( shoutcastHeading == null ) {}
                  else {
                     shoutcastHeading.setVisibility( View.VISIBLE );
                  }

                  if ( shoutcastLine == null ) {}
                  else {
                     shoutcastLine.setVisibility( View.VISIBLE );
                  }

                  if ( shoutcastText == null ) {}
                  else {
                     shoutcastText.setText( this.trackInfoShoutcast );
                     shoutcastText.setVisibility( View.VISIBLE );
                  }
               }

               View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
               View descriptionLine = this.trackInfoView.findViewById( R.id.description_line );
               TextView descriptionText = (TextView) this.trackInfoView.findViewById( R.id.description_text );
               if ( this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0 ) {
                  if ( descriptionHeading == null ) {}
                  else {
                     descriptionHeading.setVisibility( View.GONE );
                  }
                  if ( descriptionLine == null ) {}
                  else {
                     descriptionLine.setVisibility( View.GONE );
                  }
                  if ( descriptionText == null ) {}
                  else {
                     descriptionText.setVisibility( View.GONE );
                  }
               }
               else {
                  if ( descriptionHeading == null ) {}
                  else {
                     descriptionHeading.setVisibility( View.VISIBLE );
                  }
                  if ( descriptionLine == null ) {}
                  else {
                     descriptionLine.setVisibility( View.VISIBLE );
                  }
                  if ( descriptionText == null ) {}
                  else {
                     descriptionText.setText( this.trackInfoDescription );
                     descriptionText.setVisibility( View.VISIBLE );

                     // Restores the scroll position after layout, since scrolling before the text
                     // is laid out would have no room to move; it runs only when a description is
                     // shown.
                     final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
                     if ( scrollView == null ) {}
                     else {
                        scrollView.post( new Runnable() {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo( 0, Radio75591.this.trackInfoScrollY );
                           }
                        } );
                     }
                  }
               }
            }
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
            AudioItem item = this.pendingTrackInfoItem;
            // No pending item means nothing to fetch; an error runnable is posted instead.
            if ( item == null ) {
               if ( this.mainHandler == null ) {}
               else {
                  this.mainHandler.post( new Radio75591TrackInfoErrorRunnable( this ) );
               }
            }
            else {
               if ( item.type.isLiveStream() ) {
                  // A live stream is fetched only when its URL differs from lastBadHtml; otherwise
                  // the dialog opens with an empty result.
                  boolean newBadHtml = this.isNewBadHtml( item.uri );
                  // Fetch the stream info unless this URL is already known to be bad.
                  if ( newBadHtml ) {
                     this.pendingTrackInfoItem = item;
                     Radio75591TrackInfoResultListener callback = new Radio75591TrackInfoResultListener( this, item );
                     StreamInfoTask task = new StreamInfoTask( callback );
                     this.trackInfoTask = task;
                     task.execute( item.uri );
                  }
                  else {
                     // Just set the text views
                     this.showTrackInfo( item, LoadResult.empty() );
                  }
               }
               else {
                  this.pendingTrackInfoItem = item;
                  Radio75591ShowTrackInfoCallback callback = new Radio75591ShowTrackInfoCallback( this, item );

                  // Assets are opened from the app's assets under the playlist folder and read by
                  // AssetInfoTask; any other URI goes to RemoteTrackInfoTask.
                  if ( item.isAsset() ) {
                     AssetInfoTask task = new AssetInfoTask( callback );
                     this.trackInfoTask = task;

                     try {
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI as the path.
                        String filePath = item.uri;
                        String folder = ( this.playlist != null ) ? this.playlist.folder : null;

                        if ( folder == null || "".equals( folder ) ) {}
                        else {
                           filePath = folder + "/" + filePath;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd( filePath );
                        task.execute( descriptor );
                     }
                     catch ( IOException ex ) {
                        // When the asset cannot be opened, the fetch state is cleared and a blank
                        // info dialog is posted instead of waiting.
                        ex.printStackTrace();

                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if ( this.mainHandler == null ) {}
                        else {
                           this.mainHandler.post( new Radio75591ShowBlankTrackInfoRunnable( this, item ) );
                        }
                     }
                  }
                  else {
                     RemoteTrackInfoTask task = new RemoteTrackInfoTask( callback );
                     this.trackInfoTask = task;
                     task.execute( item.uri );
                  }
               }
            }
            break;
      }
   }

   /**
    * A grant of the first result sets the sound for the stored item index; a denial does nothing.
    * The pending request is cleared afterward in every case, including codes passed to the base
    * class.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
   {
      switch ( requestCode ) {
         case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.setRingtoneOfType( this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
         case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.setRingtoneOfType( this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
         case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               this.setRingtoneOfType( this.pendingItemIndex, RingtoneManager.TYPE_ALARM );
            }
            break;
         default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * The info dialog's scroll offset is read only while it is showing; otherwise no offset is
    * saved and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState( outState );

      if ( this.pendingTrackInfoItem == null ) {}
      else {
         outState.putParcelable( "GettingTrackInfo", this.pendingTrackInfoItem );
      }

      outState.putString( "LastBad7Html", this.lastBadHtml );
      outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

      if ( !this.showingTrackInfo || this.trackInfoView == null ) {}
      else {
         View scrollyView = this.trackInfoView.findViewById( R.id.scrollview );
         if ( scrollyView == null ) {}
         else {
            this.trackInfoScrollY = scrollyView.getScrollY();
            outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
         }
      }

      outState.putString( "TrackInfoTitle", this.trackInfoTitle );
      outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
      outState.putString( "TrackInfoArtist", this.trackInfoArtist );
      outState.putString( "TrackInfoYear", this.trackInfoYear );
      outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
      outState.putString( "TrackInfoDescription", this.trackInfoDescription );

      outState.putBoolean( "StartProgressWhenActionReady", this.progressActionPending );
      outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
      outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

      outState.putString( "StatusText", this.statusText );
   }

   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );
   }

   /**
    * Stops a running info fetch and drops the pending item and service reference before the base
    * class tears down.
    */
   @Override
   protected void onDestroy()
   {
      if ( this.trackInfoTask == null ) {}
      else {
         this.trackInfoTask.cancel( true );
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;

      this.audioService = null;
      super.onDestroy();
   }

   /**
    * The list position and player state are written each time the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      // Now make sure the right positions are saved
      this.savePlaylistState();

      this.retainingInstance = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Only expandable playlists are refreshed on return: EXPANDED status expands again, SAVED
    * reloads with a one-day limit, and any other status is left alone.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if ( !this.playlistExpandable ) {
         // All our audio has already been saved and loaded into a playlist
      }
      else {
         AdManager.refresh();

         PlaylistStatus status = Radio75591_PlaylistManager.readStatus( this );

         if ( status == null ) {}
         else if ( status == PlaylistStatus.EXPANDED ) {
            this.expandPlaylist();
         }
         else if ( status == PlaylistStatus.SAVED ) {
            this.loadPlaylist( DateUtils.DAY_IN_MILLIS );
         }
      }
   }

   /**
    * Reads the player type, binds the player service unless a binding is live or on its way, binds
    * the cache service, and registers the three receivers once each. The final updatePlaybackUi
    * has no effect until the service connects, which then calls it again.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType( this );

      if ( this.serviceBound || this.serviceBinding ) {}
      else {
         // Marked before bindService so a second onStart before the connection arrives does not
         // bind again.
         this.serviceBinding = true;

         // Bind to the service
         Intent intent = new Intent( "com.zaldedex.Classic.Country.Music.audio.action.START", null, this,
                                     AudioService.class );
         intent.putExtra( "com.zaldedex.Classic.Country.Music.extra.PLAYER_TYPE", 3 );
         this.bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
      }
      // The return value of bindService shows whether the binding was accepted; onStop uses it to
      // decide whether to unbind.
      if ( !this.cacheServiceBound ) {
         this.cacheServiceBound = this.bindService( new Intent( this, AudioCacheService.class ), this.cacheConnection,
                                                    Context.BIND_AUTO_CREATE );
      }

      if ( this.audioServiceReceiver == null ) {
         IntentFilter filter;
         filter = new IntentFilter( "com.zaldedex.Classic.Country.Music.broadcast.STATE_CHANGED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.broadcast.ERROR" );

         // Adding DEFAULT to the filter still matches broadcasts that carry no category at all.
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         this.audioServiceReceiver = new AudioServiceReceiver();

         if ( this.audioServiceReceiver == null ) {
         }
         else {
            this.localBroadcastManager.registerReceiver( this.audioServiceReceiver, filter );
         }
      }
      // else already registered

      if ( this.setRingtoneReceiver == null ) {
         // The ringtone service's result actions; each receiver field doubles as a registered
         // marker cleared in onStop.
         IntentFilter filter;
         filter = new IntentFilter( "com.zaldedex.Classic.Country.Music.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.SetRingtoneService.ERROR" );

         filter.addCategory( Intent.CATEGORY_DEFAULT );

         this.setRingtoneReceiver = new SetRingtoneReceiver();

         if ( this.setRingtoneReceiver == null ) {
         }
         else {
            this.localBroadcastManager.registerReceiver( this.setRingtoneReceiver, filter );
         }
      }
      // else already registered

      // The activity launches the playlist loading and expanding service
      // intents, so it needs to receive the broadcasts from it.
      if ( this.playlistManagerReceiver == null ) {
         // The five manager actions must match the constants in PlaylistManagerReceiver.
         IntentFilter filter;
         filter = new IntentFilter( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.zaldedex.Classic.Country.Music.Radio75591.PlaylistManager.broadcast.ERROR" );

         filter.addCategory( Intent.CATEGORY_DEFAULT );

         this.playlistManagerReceiver = new PlaylistManagerReceiver();

         if ( this.playlistManagerReceiver == null ) {
         }
         else {
            this.localBroadcastManager.registerReceiver( this.playlistManagerReceiver, filter );
         }
      }
      // else already registered

      this.updatePlaybackUi();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Sets the flag before returning the base class result; onPause clears it.
      this.retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
    * the cache sync, unbinds both services, unregisters all receivers and clears their fields so
    * onStart registers them again. Cached views are dropped and the refresh progress hidden.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if ( !this.playlistExpandable ) {
         // All our audio has already been saved and loaded into a playlist.
      }
      else {
         if ( Radio75591_PlaylistManager.isSavingOrExpanding( this ) ) {
            // All is already being saved
         }
         else {
            // Save the entire playlist to disk in a cache file.
            this.savePlaylist();
         }
      }

      if ( this.cacheSyncTask == null ) {
      }
      else {
         this.cacheSyncTask.cancel( true );
         this.cacheSyncTask = null;
      }

      // Clearing both flags lets the next onStart bind afresh.
      if ( this.serviceBound ) {
         // Detach our existing connection.
         this.unbindService( this.playerConnection );
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      if ( this.cacheServiceBound ) {
         this.unbindService( this.cacheConnection );
         this.cacheServiceBound = false;
         this.audioCacheService = null;
      }

      if ( this.audioServiceReceiver == null ) {
      }
      else {
         this.localBroadcastManager.unregisterReceiver( this.audioServiceReceiver );
         this.audioServiceReceiver = null;
      }

      if ( this.setRingtoneReceiver == null ) {
      }
      else {
         this.localBroadcastManager.unregisterReceiver( this.setRingtoneReceiver );
         this.setRingtoneReceiver = null;
      }

      if ( this.playlistManagerReceiver == null ) {
      }
      else {
         this.localBroadcastManager.unregisterReceiver( this.playlistManagerReceiver );
         this.playlistManagerReceiver = null;
      }

      // Dropping the title view makes the next updatePlaybackUi refill the title from the service;
      // the seek bar is looked up again on the next Stopped broadcast.
      this.trackTitleView = null;

      this.seekBar = null;

      this.hideRefreshAction();
   }

   /**
    * Walks the playlist in the background and brings each cache entry in line with its file and
    * with playback: missing files clear pins or reset downloads, stale playing states become
    * stopped, and the current item gets the live state. radio must be set before execute. A true
    * result makes onPostExecute redraw the list.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object>
   {
      /**
       * Set by cacheConnection before execute; all fields read in the background come through it.
       */
      Radio75591 radio;

      @Override
      protected Object doInBackground( Object... params )
      {
         boolean dataChanged = false;
         Playlist playlist = this.radio.playlist;
         AudioCacheService audioCacheService = this.radio.audioCacheService;
         AudioService audioService = this.radio.audioService;

         // Without both a playlist and a bound cache service there is nothing to reconcile and the
         // result stays false.
         if ( playlist == null || audioCacheService == null ) {
            if ( this.radio.playlist == null ) {}
            else {
               AudioCacheService cache = this.radio.audioCacheService;
            }
         }
         else {
            // Governs only whether queued entries start downloading in the loop below.
            boolean isCellular = NetworkState.isDownloadAllowed();

            if ( audioService != null ) {
               // When another playlist is playing, currentItem is AudioItem.empty(), and the
               // current-item checks below also require isThisPlaylist.
               boolean isThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
               AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

               // The size is read once; a playlist that changes size during the walk is not seen.
               final int LAST_INDEX = playlist.size();

               // Make sure the cache state of each item matches the files on the device
               // and the current playback state.
               for ( int itemIndex = 0; itemIndex < LAST_INDEX; itemIndex++ ) {
                  // Checked per item so a cancel from onStop ends the walk between items.
                  if ( isCancelled() ) {
                     break;
                  }

                  AudioItem item = playlist.getItem( itemIndex );
                  if ( item == null ) {
                  }
                  else {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs( currentItem );

                     // Entries the cache service does not know are left alone; only the playback
                     // state block below may still touch them.
                     if ( !audioCacheService.hasItem( uri ) ) {
                        // Do nothing
                     }
                     else {
                        CacheItem cacheItem = audioCacheService.getItem( uri );

                        if ( cacheItem.cached ) {
                           // A pinned entry keeps its pin only with its file present. Otherwise
                           // the flag is cleared.
                           boolean fileExists = this.radio.isCachedFilePresent( cacheItem.fileName );

                           if ( !fileExists ) {
                              audioCacheService.setItemFlag( uri, false );
                              dataChanged = true;
                           }
                        }
                        else if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                           // Do nothing
                        }
                        else {
                           // A downloaded entry is flagged when its file is present and reset to
                           // NONE otherwise. Either way it counts as changed.
                           boolean fileExists = this.radio.isCachedFilePresent( cacheItem.fileName );

                           if ( fileExists ) {
                              audioCacheService.setItemFlag( uri, true );
                           }
                           else {
                              audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                           }

                           dataChanged = true;
                        }

                        // A queued, downloadable, non-live item starts downloading when allowed. A
                        // PLAYING or STREAMING entry that is not this playlist's current item
                        // becomes STOPPED. Example: track 3 marked PLAYING while track 5 plays
                        // becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued items start downloading only when downloads are allowed and only
                        // when downloadable and not live.
                        if ( isCellular && state == CacheItem.CacheState.QUEUED ) {
                           if ( !item.isDownloadable() || item.type.isLiveStream() ) {}
                           else {
                              audioCacheService.download( item.uri );
                           }
                        }
                        else if ( ( state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING ) && ( !isThisPlaylist || !isCurrentItem ) ) {
                           // This item isn't playing, so mark it as stopped.
                           audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                           dataChanged = true;
                        }
                     }

                     // The current item of this playlist gets STREAMING or PLAYING while playing
                     // and PAUSED while paused; a stopped service leaves its entry unchanged.
                     if ( !isThisPlaylist || !isCurrentItem ) {
                        // Do nothing
                     }
                     else {
                        if ( audioService.isPlaying() ) {
                           if ( audioService.isStreaming() ) {
                              audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                           }
                           else {
                              audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                           }

                           dataChanged = true;
                        }
                        else if ( audioService.isPaused() ) {
                           audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                           dataChanged = true;
                        }
                     }
                  }
               }
            }
            else { // There is no audio service
               // Without a player service only the file checks run; queued downloads and playback
               // states are left as they are.
               final int LAST_INDEX = playlist.size();

               // Make sure the cached list is in sync.
               for ( int itemIndex = 0; itemIndex < LAST_INDEX; itemIndex++ ) {
                  if ( isCancelled() ) {
                     break;
                  }

                  AudioItem item = playlist.getItem( itemIndex );
                  if ( item == null ) {
                  }
                  else {
                     String uri = item.uri;

                     if ( !audioCacheService.hasItem( uri ) ) {
                        // Do nothing
                     }
                     else {
                        CacheItem cacheItem = audioCacheService.getItem( uri );

                        if ( cacheItem.cached ) {
                           boolean fileExists = this.radio.isCachedFilePresent( cacheItem.fileName );

                           if ( fileExists ) {
                           }
                           else {
                              audioCacheService.setItemFlag( uri, false );
                              dataChanged = true;
                           }
                        }
                        else if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                           // Do nothing
                        }
                        else {
                           boolean fileExists = this.radio.isCachedFilePresent( cacheItem.fileName );

                           if ( fileExists ) {
                              audioCacheService.setItemFlag( uri, true );
                           }
                           else {
                              audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                           }

                           dataChanged = true;
                        }
                     }
                  }
               }
            }
         }

         // Use a wrapper to pass the variable back to onPostExecute
         return new Boolean( dataChanged );
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute( Object result )
      {
         // The Boolean from doInBackground is unboxed in the comparison below; a cancelled task
         // does no UI work.
         Boolean isDataChanged = (Boolean) result;

         if ( isCancelled() ) {}
         else if ( isDataChanged == false ) {
            // If the data hasn't changed, don't update the screen
         }
         else {
            if ( this.radio.recyclerView == null ) {}
            else {
               RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
               if ( adapter == null ) {}
               else {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
