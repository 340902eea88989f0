package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: the launcher lists every station screen that the manifest declares, and a tap opens
 * the station. Run alone it is the README's start command, and prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherListsStationsAndOpensTheTappedOne()
	{
		StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
		RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		int count = list.getAdapter().getItemCount();
		assertTrue(count > 0);
		System.out.println("Launcher: " + launcher.getTitle() + ", " + count + " stations");
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
		}
		TextView first = (TextView) list.getChildAt(0);
		first.performClick();
		Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(launcher.stations.get(0).name, started.getComponent().getClassName());
		assertEquals(launcher.getString(R.string.Radio75568_activity_title), first.getText().toString());
	}
}
