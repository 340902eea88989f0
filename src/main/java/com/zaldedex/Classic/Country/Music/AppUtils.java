package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * App-wide values the screens share: the app's name and accent colour.
 */
public class AppUtils
{
	/**
	 * The accent colour of the app's theme.
	 */
	public static int getAccentColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{ R.attr.colorAccent });
		try {
			// Falls back to 0, transparent black, when the theme sets no accent.
			return a.getColor(0, 0);
		} finally {
			// Recycled in finally, so the TypedArray is released even if getColor throws.
			a.recycle();
		}
	}

	/**
	 * The app's name, as "listening to" texts show it when no track is known.
	 */
	public static String getAppName(Context context, int accentColor)
	{
		return context.getString(R.string.app_name);
	}
}
