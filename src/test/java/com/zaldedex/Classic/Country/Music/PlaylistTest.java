/*
 * Builds playlists with PlaylistExpander from parallel arrays, then walks them with next and
 * previous. Both return the new index, or -1 when the order runs out, and in that case leave the
 * current index where it was. Further tests merge new items after an existing list, and save and
 * reload through PlaylistLoader. The last expands an m3u served by stubs.StreamServer.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubs.StreamServer;

/**
 * The play order under the shuffle and repeat modes, the playlist file, and the expansion of a
 * playlist file into its streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Each file name serves as URI, title and description alike, and no type names are passed.
	 */
	private static Playlist playlist(int count)
	{
		String[] files = new String[count];
		for (int i = 0; i < count; i++) files[i] = "track" + i + ".mp3";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio/list", "List");
		return expander.expand(files, files, files, new String[0]).build();
	}

	@Test
	public void sequentialOrderStopsAtBothEnds()
	{
		Playlist pl = playlist(3);
		pl.setCurrentIndex(0);
		// In sequential order, MANUAL and COMPLETED both step forward by one. The step past index
		// 2 gives -1 and leaves the current index at 2.
		assertEquals(1, pl.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, pl.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(-1, pl.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, pl.getCurrentIndex());
		// previous mirrors next: 2 → 1 → 0, then -1 with the index kept at 0.
		assertEquals(1, pl.previous());
		assertEquals(0, pl.previous());
		assertEquals(-1, pl.previous());
		assertEquals(0, pl.getCurrentIndex());
	}

	@Test
	public void repeatModes()
	{
		Playlist pl = playlist(3);
		pl.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, pl.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, pl.previous());
		pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 2 on COMPLETED, but a MANUAL next from the last item still ends
		// with -1.
		assertEquals(2, pl.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(-1, pl.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
	{
		Playlist pl = playlist(10);
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pl.setCurrentIndex(3);
		List<Integer> played = new ArrayList<Integer>();
		played.add(3);
		// Starting at 3, nine nexts must reach the other nine indexes, giving 10 distinct values.
		// Checking 0 and 9 shows both ends are included.
		for (int i = 0; i < 9; i++) played.add(pl.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(10, new HashSet<Integer>(played).size());
		assertTrue(played.contains(0) && played.contains(9));
		assertEquals(-1, pl.next(Playlist.AdvanceReason.MANUAL));
		// After the failed tenth next, the current index is still played[9]. previous then walks
		// back through played[8] down to played[0], which is 3.
		for (int i = 8; i >= 0; i--) assertEquals((int) played.get(i), pl.previous());
	}

	@Test
	public void shuffleSwitchedOnAgainStartsANewOrderFromTheCurrentTrack()
	{
		Playlist pl = playlist(10);
		pl.setCurrentIndex(0);
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		pl.next(Playlist.AdvanceReason.MANUAL);
		pl.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		pl.next(Playlist.AdvanceReason.MANUAL);
		// Shuffle is switched on again after two tracks were played. Nine more tracks are still
		// expected before -1, so the new order covers every other track from the current one.
		pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		for (int i = 0; i < 9; i++) assertNotEquals(-1, pl.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, pl.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void mergeAddsTheExpandedTracksAfterAPlaylistsOwnAndLeavesItAsItIs()
	{
		Playlist source = playlist(2);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(source.id, source.name);
		// The expander shares source's list. The merged playlist has source's 2 items plus new.mp3
		// at index 2, while source still reports 2.
		expander.items = source.items;
		Playlist merged = expander.merge(new String[]{ "new.mp3" }, new String[0], new String[0], new String[0]).build();
		assertEquals(3, merged.size());
		assertEquals("new.mp3", merged.getItemUri(2));
		assertEquals(2, source.size());
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The folder of the loaded playlist is the part of this path before the slash,
		// "Radio75568".
		expander.path = "Radio75568/radio_playlist";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist pl = expander.fromResources(context, R.array.Radio75568_track_files, R.array.Radio75568_track_titles,
				R.array.Radio75568_track_descriptions, R.array.Radio75568_track_types).build();
		pl.setCurrentIndex(1);
		// Taken before saving, so the stored timestamp must be no earlier.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(pl).save(context, "test.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test.json");
		assertTrue(loader.timestamp >= before);
		Playlist loaded = loader.getPlaylist(context);
		// Besides matching the original, the current index and the repeat mode survive the round
		// trip.
		assertTrue(loaded.matches(pl));
		assertEquals("Radio75568", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The first item in these resource arrays is a live stream.
		assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(0).type);
		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("no file, no load");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void expansionReplacesPlaylistFileByItsStreams() throws Exception
	{
		StreamServer server = new StreamServer();
		// A fixed port, because the URLs are written into the arrays below.
		server.start(18766);
		try {
			String base = "http://localhost:18766/";
			Playlist pl = new Playlist.PlaylistExpander("Radio/list", "List").expand(
					new String[]{ base + "stream.m3u", base + "song.mp3" }, new String[]{ "Live", "Song" },
					new String[]{ "", "" }, new String[]{ "LIVE_STREAM", "AUDIO_FILE" }).build();
			// The m3u item is replaced by the stream it lists, titled by the server, while the mp3
			// item is unchanged; the count stays at 2.
			assertEquals(2, pl.size());
			assertEquals(base + "stream", pl.getItemUri(0));
			assertEquals(StreamServer.TITLE, pl.getItem(0).title);
			assertEquals(base + "song.mp3", pl.getItemUri(1));
		} finally {
			server.stop();
		}
	}
}
