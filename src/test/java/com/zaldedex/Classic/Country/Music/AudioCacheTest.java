/*
 * Two Robolectric tests. The first fills an AudioCacheMap, saves it under a file name, loads it
 * into a fresh map, checks each field, merges an in-memory map, and expects FileNotFoundException
 * for a name never saved. The second serves a small body from a JDK HttpServer on a free port and
 * asks AudioCacheService to download it. It runs FileDownloader by hand on the intent the service
 * started and idles the main looper so broadcasts arrive. It then deletes the item and polls until
 * it is gone.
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache: its map survives a save and load, and the service downloads a track from a
 * local HTTP server into the cache and deletes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of the cache's broadcast actions; the receiver below appends DOWNLOADED and DELETED.
	 */
	private static final String BROADCAST = "com.zaldedex.Classic.Country.Music.AudioCache.broadcast.";

	@Test
	public void mapKeepsItsEntriesThroughSaveAndLoad() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("http://a/1.mp3", "/x/1.mp3");
		map.setCached("http://a/1.mp3", true);
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
		map.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		// Entry 2 is marked cached and then uncached; the later call wins, so the loaded copy must
		// report false while keeping QUEUED.
		map.setCached("http://a/2.mp3", true);
		map.setCached("http://a/2.mp3", false);
		map.save(context, "test_cache.dat", new DownloadMonitor());

		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(context, "test_cache.dat", new DownloadMonitor());
		assertTrue(loaded.isCached("http://a/1.mp3"));
		assertEquals("/x/1.mp3", loaded.getPath("http://a/1.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("http://a/1.mp3"));
		// The item's fileName holds the URL key, not the local path.
		assertEquals("http://a/1.mp3", loaded.getItem("http://a/1.mp3").fileName);
		assertFalse(loaded.isCached("http://a/2.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getItem("http://a/2.mp3").state);
		// A URL never set produces no item at all.
		assertFalse(loaded.hasItem("http://a/3.mp3"));

		// Entries set in memory while the file loaded win, but keep the copy the file knew of.
		AudioCacheMap memory = new AudioCacheMap();
		memory.setStatus("http://a/1.mp3", CacheItem.CacheState.PLAYING);
		loaded.merge(memory);
		assertEquals(CacheItem.CacheState.PLAYING, loaded.getStatus("http://a/1.mp3"));
		// The memory entry set only a status, so the cached flag and path here come from the
		// loaded entry.
		assertTrue(loaded.isCached("http://a/1.mp3"));
		assertEquals("/x/1.mp3", loaded.getPath("http://a/1.mp3"));
		try {
			// If load returns normally, the AssertionError fails the test; the catch lets only
			// FileNotFoundException through.
			new AudioCacheMap().load(context, "missing.dat", new DownloadMonitor());
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void serviceDownloadsIntoTheCacheAndDeletes() throws Exception
	{
		final byte[] audio = "not really mp3 data".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is the exact byte count, which the saved file's length is
			// checked against later.
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
			AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
			final List<String> broadcasts = new ArrayList<>();
			IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
			filter.addAction(BROADCAST + "DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					broadcasts.add(intent.getAction());
				}
			}, filter);

			// The service only starts FileDownloader, and Robolectric does not run started
			// services. The test therefore takes the recorded intent and calls onHandleIntent
			// itself, synchronously on this thread.
			assertTrue(service.download(url));
			Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
			// Local broadcasts and main-thread callbacks queued by the download run only when the
			// main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(service.isCached(url));
			File file = new File(service.getItemPath(url));
			// Downloads land in a "cache" folder under the app's files directory.
			assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache"), file.getParentFile());
			assertEquals(audio.length, file.length());
			assertTrue(broadcasts.contains(BROADCAST + "DOWNLOADED"));

			// Asked again for the cached track, the service leaves the foreground at once.
			assertTrue(service.download(url));
			assertTrue(shadowOf(service).isForegroundStopped());

			assertTrue(service.deleteItem(url));
			// Deletion completes asynchronously. The loop waits at most 100 × 20 ms = 2 s, idling
			// the looper each turn, and stops as soon as the item is no longer cached.
			for (int i = 0; i < 100 && service.isCached(url); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(service.isCached(url));
			assertFalse(file.exists());
			assertTrue(broadcasts.contains(BROADCAST + "DELETED"));
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}
}
