package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under FILENAME to that file and
 * reports SAVED, CANCELLED or ERROR over local broadcasts that carry the request's extras. It is
 * started as a foreground service, so on API 26+ it shows the "saving" notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	private CancelHandle cancelHandle;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The result broadcast carries all extras of the request, FILENAME among them, so a receiver
	 * can tell which save it answers.
	 */
	private void broadcast(String result, Intent intent)
	{
		final Intent broadcast = new Intent("com.zaldedex.Classic.Country.Music.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The "audio_cache" channel is made by AudioCacheService, which starts this service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false).build();
			// Called before super queues the intent, because a service started for the foreground
			// must call startForeground soon after it starts, and onHandleIntent runs later on a
			// worker thread.
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// onHandleIntent runs on the worker thread; cancelling here stops a save still under way
		// when the service is destroyed.
		if (cancelHandle != null) {
			cancelHandle.cancel();
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// No map is registered under that name, so ERROR is reported and nothing is written.
		if (map == null) {
			broadcast("ERROR", intent);
			return;
		}
		cancelHandle = new DownloadMonitor();
		try {
			map.save(this, filename, cancelHandle);
			// A cancelled save returns normally, so only the handle tells CANCELLED from SAVED.
			broadcast(cancelHandle.isCancelled() ? "CANCELLED" : "SAVED", intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", intent);
		}
		cancelHandle = null;
	}
}
