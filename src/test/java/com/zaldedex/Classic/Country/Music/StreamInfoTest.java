/*
 * Checks StreamInfoTask in two ways: parse() on fixed status page bodies, and a full run of the
 * task against a StreamServer on StreamServer.PORT with one /stream connection held open. The
 * second test waits on a latch, for at most 10 seconds, until the task's listener gets a result.
 */
package com.zaldedex.Classic.Country.Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

/**
 * The live stream's track info: the status page line, and StreamInfoTask against the stand-in
 * stream server with one listener connected.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest
{
	@Test
	public void parsesStatusPage()
	{
		// The fields come as current, status, peak, max, unique, bitrate and then the title; the
		// title keeps its own comma, so only the first six commas split it.
		LoadResult online = StreamInfoTask.parse("<html><body>3,1,5,32,2,128,Song, Artist</body></html>");
		assertEquals(3, online.currentListeners);
		assertEquals(1, online.status);
		assertEquals(5, online.peakListeners);
		assertEquals(32, online.maxListeners);
		assertEquals(2, online.uniqueListeners);
		assertEquals(128, online.bitrate);
		assertEquals("Song, Artist", online.getStreamTitle());
		LoadResult offline = StreamInfoTask.parse("<html><body>0,0,4,32,0,0,</body></html>");
		assertEquals(0, offline.status);
		assertEquals("", offline.getStreamTitle());
		// Both null cases: a body that is not the comma line, and a field that is not a number.
		assertNull(StreamInfoTask.parse("<html><body>Server not found</body></html>"));
		assertNull(StreamInfoTask.parse("a,1,2,3,4,5,title"));
	}

	@Test
	public void reportsTheStubServersListenersAndBitrate() throws Exception
	{
		StreamServer server = new StreamServer();
		server.start(StreamServer.PORT);
		InputStream listener = new URL("http://localhost:" + StreamServer.PORT + "/stream").openStream();
		try {
			// Getting at least one byte shows the server has already counted this listener before
			// the status is asked for.
			assertTrue(listener.read(new byte[44]) > 0);
			// The one-element array lets the callback hand the result back to the test thread.
			final LoadResult[] got = new LoadResult[1];
			final CountDownLatch done = new CountDownLatch(1);
			new StreamInfoTask(new StreamInfoTask.ResultListener() {
				@Override
				public void onResult(LoadResult result)
				{
					got[0] = result;
					done.countDown();
				}

				@Override
				public void onError(String html, int code)
				{
				}
			}).execute("http://localhost:" + StreamServer.PORT + "/stream.pls");
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals(1, got[0].currentListeners);
			assertEquals(1, got[0].status);
			assertEquals(StreamServer.BITRATE_KBPS, got[0].bitrate);
			assertEquals(StreamServer.TITLE, got[0].getStreamTitle());
		} finally {
			// Runs even when an assertion fails, so the port is free for the next test.
			listener.close();
			server.stop();
		}
	}
}
