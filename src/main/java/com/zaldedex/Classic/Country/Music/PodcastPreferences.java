package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings kept in the app's default preferences.
 */
public class PodcastPreferences {

	private PodcastPreferences()
	{
	}

	/**
	 * The player type set under "player_type", STREAM until one is set.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		// A stored string that is not a PlayerType name makes valueOf throw
		// IllegalArgumentException here.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
