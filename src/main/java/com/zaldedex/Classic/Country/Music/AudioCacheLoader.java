/*
 * Reads a saved cache map on the service's worker thread and hands it to AudioCacheService only
 * when the read ended without a cancel. The cancel handle is the one piece of state shared between
 * that worker and onDestroy, so a stopping service can cut a load short.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file named by FILENAME into a new AudioCacheMap, registers
 * it with AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * over local broadcasts that carry the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set only while a load runs, so onDestroy has nothing to cancel between requests.
	 */
	private CancelHandle cancelHandle;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	private void broadcast(String result, Intent intent)
	{
		// The outcome is appended to the action, e.g. "...AudioCacheLoader.broadcast.LOADED", so
		// receivers filter by outcome.
		final Intent broadcast = new Intent("com.zaldedex.Classic.Country.Music.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		if (cancelHandle != null) {
			cancelHandle.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");
		// A missing or empty name is reported as ERROR without opening any file.
		if (filename == null || filename.length() <= 0) {
			broadcast("ERROR", intent);
			return;
		}
		final AudioCacheMap map = new AudioCacheMap();
		cancelHandle = new DownloadMonitor();
		try {
			map.load(this, filename, cancelHandle);
			// A cancelled load may have filled the map only part-way, so it is not registered.
			if (cancelHandle.isCancelled()) {
				broadcast("CANCELLED", intent);
			} else {
				AudioCacheService.putCacheMap(filename, map);
				broadcast("LOADED", intent);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file gets its own result.
			broadcast("FILE_NOT_FOUND", intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", intent);
		}
		cancelHandle = null;
	}
}
