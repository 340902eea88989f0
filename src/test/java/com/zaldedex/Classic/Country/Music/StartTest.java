/*
 * Starts stubs.StreamServer on its fixed port and creates the launcher. It lays out the launcher's
 * list so rows get bound, prints them, taps the first, and checks that the started intent names
 * stations.get(0). StationDriver then opens that station and prints its tracks. The test taps the
 * first track, waits until the driver's audio is playing, and reads the shown title.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import stubs.StreamServer;

/**
 * The start: the launcher lists every station screen that the manifest declares, and a tap opens
 * the station, which lists and plays its tracks. Run alone it is the README's start command, and
 * prints what the launcher and the station show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherListsStationsAndOpensTheTappedOne() throws Exception
	{
		StreamServer server = new StreamServer();
		server.start(StreamServer.PORT);
		try {
			StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
			RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
			list.measure(0, 0);
			// Without a layout the RecyclerView creates no children. The phone-sized rectangle
			// gives rows to read and tap.
			list.layout(0, 0, 1080, 1920);
			int count = list.getAdapter().getItemCount();
			System.out.println("Launcher \"" + launcher.getTitle() + "\": " + count + " stations");
			// Only laid-out children are printed, which may be fewer than the adapter's count.
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
			}
			TextView first = (TextView) list.getChildAt(0);
			first.performClick();
			// Robolectric does not launch the activity; its shadow records the intent for the test
			// to inspect.
			Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
			assertEquals(launcher.stations.get(0).name, started.getComponent().getClassName());

			final StationDriver driver = new StationDriver();
			Activity station = driver.open(started.getComponent().getClassName());
			// The station's title must equal the label the launcher row showed.
			assertEquals(first.getText(), station.getTitle());
			RecyclerView tracks = driver.list();
			System.out.println("Station \"" + station.getTitle() + "\": " + tracks.getAdapter().getItemCount() + " tracks");
			for (int i = 0; i < tracks.getChildCount(); i++) {
				System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.row_title)).getText());
			}
			tracks.getChildAt(0).performClick();
			// Playback starts asynchronously, so the check is handed to driver.waitFor as a
			// Callable instead of being asserted once.
			driver.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call()
				{
					return driver.audio.isPlaying();
				}
			});
			TextView title = (TextView) station.findViewById(R.id.track_title);
			System.out.println("Playing: " + title.getText());
			// A nonempty title shows the station displayed what it is playing.
			assertTrue(title.getText().length() > 0);
		} finally {
			server.stop();
		}
	}
}
