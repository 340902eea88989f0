/*
 * Runs the same user jobs against each station class that stations() lists, with one parameterized
 * instance per station name. A class-wide StreamServer on StreamServer.PORT answers the stations'
 * stream addresses. Each test gets a new StationDriver, which opens the station screen through its
 * launcher intent and waits until the playlist is filled. Tests act through views, the options
 * menu and a built context menu. They call driver.runServices() or driver.waitFor() so that the
 * service intents those actions start are handled before the assertions read AudioService and
 * AudioCacheService.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StreamServer;

/**
 * The jobs of a station screen, run in every station as a user would: open it from the launcher,
 * tap a track, use the controls, the options menu and the track context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest
{
	/**
	 * Each row becomes one run of every test; the runner passes the row's single element to the
	 * constructor, and {0} puts it in the run's display name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations()
	{
		return Arrays.asList(new Object[][]{
				{ "Radio75568" },
				{ "Radio75566" },
				{ "Radio75567" },
				{ "Radio75571" },
				{ "Radio75579" },
				{ "Radio75587" },
				{ "Radio75589" },
				{ "Radio75594" },
				{ "Radio75598" },
				{ "Radio75608" },
				{ "Radio75617" },
				{ "Radio75619" },
				{ "Radio75620" },
				{ "Radio251665" },
				{ "Radio100590" },
				{ "Radio100591" },
				{ "Radio100592" },
				{ "Radio100589" },
				{ "Radio75576" },
				{ "Radio75577" },
				{ "Radio75578" },
				{ "Radio75580" },
				{ "Radio75581" },
				{ "Radio75582" },
				{ "Radio75583" },
				{ "Radio75584" },
				{ "Radio75585" },
				{ "Radio75586" },
				{ "Radio75588" },
				{ "Radio75591" },
				{ "Radio75613" },
				{ "Radio75614" },
				{ "Radio75615" },
				{ "Radio75616" },
				{ "Radio75618" },
				{ "Radio75569" },
				{ "Radio75570" },
				{ "Radio75572" },
				{ "Radio75573" },
				{ "Radio75574" },
				{ "Radio75575" },
				{ "Radio75592" },
				{ "Radio75593" },
				{ "Radio75595" },
				{ "Radio75596" },
				{ "Radio75597" },
				{ "Radio75599" },
				{ "Radio75600" },
				{ "Radio75601" },
				{ "Radio75602" },
				{ "Radio75603" },
				{ "Radio75604" },
				{ "Radio75605" },
				{ "Radio75606" },
				{ "Radio75607" },
				{ "Radio75609" },
				{ "Radio75610" },
				{ "Radio75611" },
				{ "Radio75612" },
		});
	}

	/**
	 * Static so that startServer and stopServer share it; it stays null when the port was already
	 * bound.
	 */
	private static StreamServer server;
	private final String station;
	private StationDriver driver;
	private Activity activity;

	public StationJobsTest(String station)
	{
		// StationDriver.open loads the screen with Class.forName, so the package is prefixed here;
		// screenListsItsPlaylist strips it again to build the title resource name.
		this.station = "com.zaldedex.Classic.Country.Music." + station;
	}

	/**
	 * The parameterized suite runs this once outside Robolectric's sandbox and once inside it; the
	 * second finds the first one's server on the port and uses it.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		try {
			server = new StreamServer();
			server.start(StreamServer.PORT);
		} catch (BindException e) {
			// Leaving the field null keeps stopServer from closing a server this copy never
			// started.
			server = null;
		}
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void open() throws Exception
	{
		// A new driver for each test means new service objects, an empty handled list and start
		// ids counted from zero.
		driver = new StationDriver();
		activity = driver.open(station);
	}

	@Test
	public void screenListsItsPlaylist()
	{
		// For Radio75568 the name looked up is Radio75568_activity_title among the app's strings;
		// getIdentifier gives 0 when there is none, and getString(0) would then throw.
		int titleId = activity.getResources().getIdentifier(station.substring(station.lastIndexOf('.') + 1)
				+ "_activity_title", "string", activity.getPackageName());
		assertEquals(activity.getString(titleId), activity.getTitle().toString());
		// list() measures and lays out the RecyclerView, so child 0 exists to be read.
		View row = driver.list().getChildAt(0);
		assertTrue(((TextView) row.findViewById(R.id.row_title)).getText().length() > 0);
		assertNotNull(activity.findViewById(R.id.play));
	}

	@Test
	public void tapPlaysAndControlsPauseStopAndNext() throws Exception
	{
		// The tap only starts a service intent; waitFor keeps handing intents to AudioService
		// until it reports playing.
		driver.list().getChildAt(0).performClick();
		driver.waitFor(playing());
		assertEquals(0, driver.audio.getPlaylist().getCurrentIndex());
		activity.findViewById(R.id.pause).performClick();
		// Pause is sent as an intent too, so it has to be delivered before isPaused is read.
		driver.runServices();
		assertTrue(driver.audio.isPaused());
		activity.findViewById(R.id.stop).performClick();
		driver.runServices();
		assertTrue(driver.audio.isStopped());
		// Next needs a second track, so a one-item playlist checks only pause and stop.
		if (driver.audio.getPlaylist().size() > 1) {
			activity.findViewById(R.id.play).performClick();
			driver.waitFor(playing());
			activity.findViewById(R.id.next).performClick();
			driver.waitFor(playing());
			assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void shuffleIsKeptAndRepeatAppliesToThePlayingList() throws Exception
	{
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		// The old screen is destroyed and a new driver with new services is built, so the shuffle
		// mode read below must come from state that outlived the first driver.
		driver.controller.pause().stop().destroy();
		driver = new StationDriver();
		activity = driver.open(station);
		driver.list().getChildAt(0).performClick();
		driver.waitFor(playing());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getPlaylist().shuffleMode);
		// No runServices runs between this click and the read of the repeat mode.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getPlaylist().repeatMode);
	}

	/**
	 * The user leaves the screen while a track plays, steps to the next track from outside it (as
	 * the notification does) and opens the screen again.
	 */
	@Test
	public void reopenedScreenKeepsTheTrackTheServicePlays() throws Exception
	{
		driver.list().getChildAt(0).performClick();
		driver.waitFor(playing());
		// Leaving the screen while the track plays; runServices then delivers whatever the screen
		// sent as it closed.
		driver.controller.pause().stop().destroy();
		driver.runServices();
		// The next action goes straight to AudioService, not through the screen, and moves the
		// playlist from index 0 to 1.
		driver.audio.onStartCommand(new Intent(driver.audio.getNextAction()), 0, 100);
		driver.waitFor(playing());
		assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
		// open reuses this driver and its AudioService, so the check below shows that the new
		// screen did not set the track back to index 0.
		activity = driver.open(station);
		driver.runServices();
		assertEquals(1, driver.audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackInfoShowsTheStreamServersStatus() throws Exception
	{
		// This open connection is counted by the server, so its status page reports one listener
		// while it stays open.
		InputStream listener = new URL("http://localhost:8765/stream").openStream();
		try {
			assertTrue(selectContextItem(activity.getString(R.string.audio_context_menu_track_info)));
			driver.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call()
				{
					Dialog dialog = ShadowDialog.getLatestDialog();
					return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null;
				}
			});
			TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
			// The status text is the failure message, so a failing run shows what the dialog held;
			// 64 is StreamServer.BITRATE_KBPS, 8000 * 8 / 1000.
			assertTrue(status.getText().toString(), status.getText().toString().contains("Listeners: 1"));
			assertTrue(status.getText().toString().contains("Bitrate: 64"));
		} finally {
			listener.close();
		}
	}

	@Test
	public void shareSendsListeningToText()
	{
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// A chooser carries the send intent in EXTRA_INTENT; the inner intent is checked either
		// way.
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
	}

	/**
	 * The stations ship with their ringtone entries turned off; the test turns them on as a
	 * station's settings would (each station names its three flags in its own way), and checks
	 * the refusals.
	 */
	@Test
	public void ringtoneRefusesWithoutStorageAndForALiveStream() throws Exception
	{
		for (Field field : activity.getClass().getDeclaredFields()) {
			// Names are lowercased so any casing of the three words matches; boolean fields whose
			// names begin with from are left unchanged.
			String name = field.getName().toLowerCase();
			if (field.getType() == boolean.class && !name.startsWith("from")
					&& (name.contains("ringtone") || name.contains("notification") || name.contains("alarm"))) {
				field.setAccessible(true);
				field.setBoolean(activity, true);
			}
		}
		// With the permission granted, the first refusal can only come from the external storage
		// state.
		shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(selectContextItem(activity.getString(R.string.audio_context_menu_alarm_sound)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No external storage"));
		// Once storage is mounted, the next refusal has to give the live-stream reason instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(selectContextItem(activity.getString(R.string.audio_context_menu_notification_sound)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A live stream"));
	}

	@Test
	public void cacheSyncClearsTheFlagOfAFileThatIsGone() throws Exception
	{
		final String uri = ((AudioItem) ((PlaylistAdapter) driver.list().getAdapter()).getItem(0)).uri;
		// The flag is set for a track whose file was never written.
		driver.cache.setItemFlag(uri, true);
		// Stopping and resuming the screen lets the cache sync run; waitFor polls until the flag
		// is gone.
		driver.controller.pause().stop().start().resume();
		driver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return !driver.cache.isCached(uri);
			}
		});
	}

	/**
	 * A PLAYING mark on a track that is not playing becomes STOPPED in the same pass, which shows
	 * that the pass has been over the track.
	 */
	@Test
	public void cacheSyncKeepsTheFlagOfAFileOnDiskWhileOffline() throws Exception
	{
		final String uri = ((AudioItem) ((PlaylistAdapter) driver.list().getAdapter()).getItem(0)).uri;
		// A track downloaded before: its file is on disk and its entry points at it.
		File file = new File(driver.cache.cache.createPath(uri));
		// The file is created empty, so only its existence counts.
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		driver.cache.cache.setPath(uri, file.getPath());
		driver.cache.setItemFlag(uri, true);
		driver.cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A null active network makes the device offline for the sync pass.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		driver.controller.pause().stop().start().resume();
		driver.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return driver.cache.getItem(uri).state == CacheItem.CacheState.STOPPED;
			}
		});
		assertTrue(driver.cache.isCached(uri));
		// The file is removed so that no later test finds it on disk.
		file.delete();
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		// Cleared so that the first entry afterwards is the first action the refresh sends.
		driver.handled.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		driver.runServices();
		// The message lists every handled action when the first one is not the expand action.
		assertTrue(driver.handled.toString(), driver.handled.get(0).endsWith("EXPAND"));
		assertTrue(driver.list().getAdapter().getItemCount() > 0);
	}

	/**
	 * Builds row 0's context menu as a long press would and hands the item whose title matches to
	 * the activity; | true calls onContextItemSelected and still gives true whenever the item was
	 * found.
	 */
	private boolean selectContextItem(String title)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		driver.list().getChildAt(0).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				return activity.onContextItemSelected(item) | true;
			}
		}
		// No title matched, which makes the callers' assertTrue fail.
		return false;
	}

	/**
	 * Reads the driver field on each call, so after a test replaces the driver it polls the new
	 * one.
	 */
	private Callable<Boolean> playing()
	{
		return new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return driver.audio.isPlaying();
			}
		};
	}
}
