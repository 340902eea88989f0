/*
 * Runs as an IntentService that marks one audio item as downloaded in a persisted cache map, then
 * reports the result through local broadcasts. onStartCommand runs on the main thread for each
 * start. On Android 8+ it moves the service to the foreground with a low-importance notification,
 * and it handles CANCEL at once. onHandleIntent then works through queued intents one at a time on
 * the worker thread, loading the map, updating the entry and saving it. The shared cancelHandle
 * field links the two threads: the worker stores the monitor for the load or save in progress, so
 * a CANCEL start or onDestroy can cancel it.
 */
package com.zaldedex.Classic.Country.Music;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * The same id is passed to startForeground on every start, so each call replaces the one
	 * saving notification.
	 */
	static private int saveNotificationId = R.id.audio_cache_save_notification; 
	static private String channelId = "audio_cache"; // used as notification channel on android 8+
	/**
	 * Set true only after startForeground is called; onHandleIntent and onDestroy check it so
	 * stopForeground runs only while the service is in the foreground.
	 */
	private boolean foreground;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy; null when no load
	 * or save is running.
	 */
	private CancelHandle cancelHandle;

	public AudioCacheUpdater()
	{
		// IntentService uses this name for its worker thread.
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras so receivers can tell which filename and key the cancellation
	 * refers to.
	 */
	private void broadcastCancelled(Intent intent)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent for missing or empty extras and for load or save IOExceptions, with the request's
	 * extras attached.
	 */
	private void broadcastError(Intent intent)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel must exist before onStartCommand builds a notification on channelId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// the saving notice stays quiet.
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here lets a load or save still running stop early when the service is torn
		// down.
		if (cancelHandle != null)
		{
			cancelHandle.cancel();
			cancelHandle = null;
		}
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// SET_DOWNLOADED needs three non-empty extras (filename, key, path); if any is
			// missing, ERROR is sent and nothing is loaded.
			if ("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.AUDIO_CACHE_FILENAME");
				if (filename == null || filename.length() <= 0) broadcastError(intent); else
				{
					final String key = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.KEY");
					if (key == null || key.length() <= 0) broadcastError(intent); else
					{
						final String path = intent.getStringExtra("com.zaldedex.Classic.Country.Music.extra.PATH");
						if (path == null || path.length() <= 0) broadcastError(intent); else
						{
							// The existing map is loaded first so that the new entry is merged
							// into the saved entries rather than replacing them.
							final AudioCacheMap cacheMap = new AudioCacheMap();
							final CancelHandle loadHandle = new DownloadMonitor();
							// Published so that a CANCEL arriving on the main thread can stop this
							// load.
							cancelHandle = loadHandle;
							boolean proceed = true;
							try
							{
								cacheMap.load(this, filename, loadHandle);
								if (loadHandle.isCancelled())
								{
									// user cancelled - nothing left to do
									broadcastCancelled(intent);
									cancelHandle = null;
									proceed = false;
								} else
									cancelHandle = null;
							} catch (final FileNotFoundException e)
							{
								// no cache file yet; carry on regardless
							} catch (final IOException e)
							{
								e.printStackTrace();
								broadcastError(intent);
								cancelHandle = null;
								proceed = false;
							}
							if (proceed)
							{
								// Path, cached flag and DOWNLOADED status are all set before
								// saving, so the written file holds the finished entry.
								cacheMap.setPath(key, path);
								cacheMap.setCached(key, true);
								cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
								if (filename != null && filename.length() > 0)
								{
									final CancelHandle saveHandle = new DownloadMonitor();
									cancelHandle = saveHandle;
									try
									{
										cacheMap.save(this, filename, saveHandle);
										if (saveHandle.isCancelled())
										{
											// user cancelled - nothing left to do
											broadcastCancelled(intent);
										} else
										{
											cancelHandle = null;
											final Intent broadcast = new Intent();
											// SAVED goes out only when the save finished without
											// being cancelled.
											broadcast.setAction("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.broadcast.SAVED");
											broadcast.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null)
												broadcast.putExtras(intent.getExtras());
											broadcastManager.sendBroadcast(broadcast);
										}
									} catch (final IOException e)
									{
										e.printStackTrace();
										broadcastError(intent);
									}
								} else
									broadcastError(intent);
							}
						}
					}
				}
			} else
			{
				// A CANCEL intent has already cancelled the work in onStartCommand, so the worker
				// has nothing further to do.
				if ("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.action.CANCEL".equals(action))
				{
					// nothing to do here - foreground stopped below
				}
			}
		}
		// This runs after every handled intent, so the notification is removed as soon as this
		// request ends.
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// On Android 8+ the service enters the foreground before the intent is queued, so the
			// saving notification shows while the work runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
				builder.setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false);
				final Notification notification = builder.build();
				foreground = true;
				startForeground(saveNotificationId, notification);
			}
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread, because onHandleIntent would reach it
			// only after the current work ends; stopSelf then ends the service.
			if (action != null && action.equals("com.zaldedex.Classic.Country.Music.AudioCacheUpdater.action.CANCEL"))
			{
				if (cancelHandle != null) cancelHandle.cancel();
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, so CANCEL intents also reach the
		// worker.
		return super.onStartCommand(intent, flags, startId);
	}
}
