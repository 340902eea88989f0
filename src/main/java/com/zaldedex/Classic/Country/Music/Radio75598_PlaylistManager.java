package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves a {@link Playlist}
 * in the background and reports the outcome through local broadcasts.
 * <p>
 * The current status is also kept in the shared preferences, so that it can be
 * read with {@link #readStatus(ContextWrapper)} from outside of this service.
 * @see PlaylistStatus
 */
public class Radio75598_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
	 * onHandleIntent runs on the worker, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written to the shared preferences by setStatus; broadcasts read their
	 * STATUS extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so that a playlist loaded or expanded by one intent is still available to later
	 * EXPAND and SAVE intents and to other components.
	 */
	private static Playlist sharedPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy, so a CANCEL can reach
	 * the loader that is currently running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio75598_PlaylistManager() {
		super("Radio75598_PlaylistManager");
	}

	/**
	 * Called to create an {@link Intent} that can be used
	 * to load a {@link Playlist} in the background.  Caller
	 * should call {@link ContextWrapper#startService(Intent)}
	 * with the returned {@link Intent} to actually kick off
	 * the background call.  The loaded playlist is used regardless
	 * of its age.
	 * @param context {@link Context} to use
	 * @param filename Name of the file to load the {@link Playlist} from
	 * @return {@link Intent} which can be used to start the service.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {

		// A max age of 0 turns the age check off, so the file loads however old it is; an intent
		// without this extra gets one day instead.
		final Intent intent = new Intent("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.LOAD",
				null, context, Radio75598_PlaylistManager.class);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return (intent);
	}

	/**
	 * Called to load a {@link Playlist} from the specified <code>filename</code>.
	 * If the passed in <code>maxAgeMillisecs</code> is greater than 0, then check
	 * how old the loaded file is, and if it is older than <code>maxAgeMillisecs</code>
	 * (or its age is negative) then return <code>null</code>.  In addition to loading the
	 * {@link Playlist}, this method will update the status appropriately.
	 * @param filename Name of file to load
	 * @param maxAgeMillisecs Maximum age in milliseconds that we will tolerate the file being.
	 * If 0 or less, then no age limit is considered to be in effect
	 * @return Fully populated {@link Playlist} if successful; <code>null</code> otherwise.
	 * If <code>null</code> is returned <em>and it was due to the file being too old</em>, then
	 * the status will be set to {@link PlaylistStatus#STALE}
	 * @see PlaylistStatus
	 */
	private Playlist loadPlaylist(final String filename,
			long maxAgeMillisecs) {

		Playlist newPlaylist = null;

		final Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older than it was when the request began.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: a timestamp 90000000 ms in the past against the default 86400000 ms
					// is too old and gives STALE. A timestamp in the future gives a negative age
					// and is also treated as stale.
					final long ageMillisecs = (now - loader.timestamp);

					if ((maxAgeMillisecs <= 0) || // Max age is not in effect
							((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {

						newPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before onHandleIntent publishes the playlist to
						// sharedPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
					// Else Stale; return null
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Else cancelled; return null
			}

			catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass and would otherwise be reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (newPlaylist);
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			// A stored value that does not match a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	public static String getActionPrefix() {
		return ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.");
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves the specified <code>playlist</code>.  Updates the status
	 * as needed, and a local broadcast is sent to notify of completion of this
	 * method.
	 * @param playlist Fully populated {@link Playlist} to save
	 * @param filename Name of the file that the <code>playlist</code>
	 * should be written to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, a null file name or an empty file name all fall through to ERROR_SAVING
		// and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);

				localBroadcastManager.sendBroadcast(broadcastIntent);

				// Returning here skips the error status and error broadcast below; only a failed
				// save reaches them.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString("STATUS", status.name());

				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field set by the setStatus call just before, so callers must set the status
		// first.
		broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return (sharedPlaylist);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and in isSaving as saving, because an expand may be
		// followed by a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see #createLoadIntent(Context, String)
	 * @see #loadPlaylist(String, long)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");

				// With no max age extra a one-day limit applies; createLoadIntent passes 0 to
				// disable the limit.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.zaldedex.Classic.Country.Music.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {

					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a CANCEL reports
					// CANCELLED_LOADING even when a playlist was returned.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {

						if (newPlaylist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Shared before the broadcast is sent, so receivers can fetch the
							// playlist with getSharedPlaylist.
							sharedPlaylist = newPlaylist;

							broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

					}
					else {

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the cause.
						broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME", filename);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				return;
			}

			else if ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = sharedPlaylist;

				if (playlist != null) {

					final String playlistId = playlist.id;

					// A missing resource id extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");

					// An empty file name disables saving, but a null one does not; savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding =

							("".equals(filename) ?
									false :
									intent.getBooleanExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist newPlaylist;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {

						final Resources resources = getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlist.description;

								playlistExpander.website = playlist.website;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;

								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}

					if ((playlistExpander != null && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// This receives the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the shared one before
							// PLAYLIST_EXPANDED is sent and before the optional save.
							sharedPlaylist = newPlaylist;

							broadcastIntent.putExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

					return;
				}

				// Reached only when there was no shared playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			else if ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

				return;
			}

			else if ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {

			if ("com.zaldedex.Classic.Country.Music.Radio75598.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

				// Handled here, not in onHandleIntent, because the worker runs intents one at a
				// time and would reach a queued CANCEL only after the running job finished.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// CANCEL is still passed to super, so it is also queued, but onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}
}
