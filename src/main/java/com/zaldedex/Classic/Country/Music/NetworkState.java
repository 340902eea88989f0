package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network as the audio cache sees it. AudioCacheService.onCreate hands it the app
 * context before any cache work asks.
 */
public class NetworkState
{
	/**
	 * The application context, so no activity is held. Until init sets it, every check here throws
	 * NullPointerException.
	 */
	private static Context context;

	static void init(Context context)
	{
		NetworkState.context = context.getApplicationContext();
	}

	private static ConnectivityManager getManager()
	{
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isConnected()
	{
		NetworkInfo info = getManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is Wi-Fi.
	 */
	public static boolean isWifiConnected()
	{
		NetworkInfo info = getManager().getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True when the device's external storage is mounted.
	 */
	public static boolean isExternalStorageReady()
	{
		// Mounted means readable and writable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when a network is connected that is not metered (Wi-Fi), so queued downloads may start.
	 */
	public static boolean isDownloadAllowed()
	{
		// Goes by the system's metered flag rather than by network type. A metered Wi-Fi network
		// blocks downloads, and an unmetered network of another type allows them.
		return isConnected() && !getManager().isActiveNetworkMetered();
	}
}
