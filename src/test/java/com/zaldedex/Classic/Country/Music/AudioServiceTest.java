/*
 * Drives AudioService by calling onStartCommand directly with its play, pause and stop intents.
 * Each start id is increasing, as the system would send it. The playlist holds one live-stream URL
 * that ShadowMediaPlayer is told about through addMediaInfo. The first test records every
 * EXTRA_STATE broadcast and checks the whole sequence. The second sends a play request that names
 * only a playlist id, then supplies that playlist through the static onPlaylistLoaded.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService plays, pauses and stops a playlist item on Robolectric's MediaPlayer, and reports
 * each state through its STATE_CHANGED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	@Test
	public void playsPausesAndStopsAnItem()
	{
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		final List<String> states = new ArrayList<String>();
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
		// expand takes parallel arrays of URIs, titles, descriptions and type names, one element
		// per item.
		Playlist pl = new Playlist.PlaylistExpander("Radio/list", "List").expand(
				new String[]{ "http://localhost:8765/stream" }, new String[]{ "Live" }, new String[]{ "" },
				new String[]{ "LIVE_STREAM" }).build();
		// Registers the URL with the shadow player as a 60000 ms track with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		service.setPlaylist(pl);

		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		// Preparation completes through the main looper, so idling is what moves the service from
		// Preparing to Playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("Live", service.getNowPlayingText());
		assertTrue(service.isStreaming());

		service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
		assertTrue(service.isPaused());
		// Playing the same index after a pause resumes it. The recorded states show Playing again
		// rather than a second Preparing.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 3);
		assertTrue(service.isPlaying());
		service.onStartCommand(new Intent(service.getStopAction()), 0, 4);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop there is no track, and the position reads -1.
		assertEquals(-1, service.getPosition());
		// State broadcasts are delivered on the main looper, so it is idled before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
	}

	@Test
	public void playRequestWithoutIndexPlaysTheFirstTrackOnceItsPlaylistLoads()
	{
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist pl = new Playlist.PlaylistExpander("Radio/list", "List").expand(
				new String[]{ "http://localhost:8765/stream" }, new String[]{ "Live" }, new String[]{ "" },
				new String[]{ "LIVE_STREAM" }).build();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/stream"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));

		// No EXTRA_TRACK_INDEX and no playlist set yet; play waits until onPlaylistLoaded supplies
		// the playlist, then starts its first item.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, pl.id), 0, 1);
		AudioService.onPlaylistLoaded(pl);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("Live", service.getNowPlayingText());
	}
}
